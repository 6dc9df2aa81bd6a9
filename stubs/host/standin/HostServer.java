package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's host lookup server (a game's server, not rebuilt here): HTTPS on this
 * machine's loopback, answering any GET with the JSON of the game servers. Its certificate is the
 * one that the build makes with keytool (system property standin.keyStore), and the tests and the
 * start trust it through javax.net.ssl.trustStore.
 */
public class HostServer implements AutoCloseable {
	private final HttpsServer server;
	/** Each GET that the server answered. */
	public final AtomicInteger requests = new AtomicInteger();
	public volatile int status = 200;
	public volatile String body;

	/** Serves the game server at 127.0.0.1:gamePort, with proxy reconnect on. */
	public HostServer(int gamePort) throws IOException, GeneralSecurityException {
		body = json("127.0.0.1", gamePort, gamePort, 0, 1);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (InputStream input = new FileInputStream(System.getProperty("standin.keyStore"))) {
			keyStore.load(input, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(bytes);
			}
		});
		server.start();
	}

	/** The lookup address as GetHost takes it: it turns http into https and adds the query. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/big/mobile_3.0_host.php?struct&enableRC&";
	}

	public static String json(String hosts, int port, int port2, int needDrt, int enableProxyReconnect) {
		return String.format("{\"country\":\"TW\",\"PHostX\":\"%s\",\"PPort\":%d,\"PPort2\":%d,\"PKey\":\"\","
				+ "\"need_drt\":%d,\"enable_proxy_reconnect\":%d}", hosts, port, port2, needDrt, enableProxyReconnect);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
