package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server (a game's server, not rebuilt here), on this machine's loopback. It
 * speaks the client's line protocol: text lines in UTF-8 ending in '\n', "<key> <value>" from the
 * server. On each connection it sends connect_info first and keeps every line it receives; it
 * answers "_ping ..." with a _ping line (while answerPings is on), online_num with the number of
 * open connections, and each login command with a line under the command's own name.
 */
public class GameServer implements AutoCloseable {
	private static final String[] LOGIN_COMMANDS = { "login", "trial_login", "fb_connect", "twitter_connect", "set_session", "register" };
	private final ServerSocket serverSocket;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	/** Every line received, in order. */
	public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	public volatile boolean answerPings = true;

	public GameServer() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept, "GameServer").start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	/** The first line received that starts with prefix, waiting for it up to timeoutMS; else null. */
	public String awaitLine(String prefix, long timeoutMS) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMS;
		synchronized (lines) {
			for (int i = 0; ; ) {
				for (; i < lines.size(); ++i) {
					if (lines.get(i).startsWith(prefix)) {
						return lines.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				lines.wait(left);
			}
		}
	}

	/** Sends a line to every open connection. */
	public void send(String line) {
		for (Socket connection : connections) {
			send(connection, line);
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket connection = serverSocket.accept();
				connections.add(connection);
				new Thread(() -> serve(connection), "GameServerConnection").start();
			}
		} catch (IOException closed) {}
	}

	private void serve(Socket connection) {
		send(connection, "connect_info");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null; ) {
				synchronized (lines) {
					lines.add(line);
					lines.notifyAll();
				}
				String command = line.split(" ", 2)[0];
				if (command.equals("_ping") && answerPings) {
					send(connection, "_ping");
				} else if (command.equals("online_num")) {
					send(connection, "online_num " + connections.size());
				} else if (List.of(LOGIN_COMMANDS).contains(command)) {
					send(connection, command + " ok");
				}
			}
		} catch (IOException closed) {}
		connections.remove(connection);
	}

	private static void send(Socket connection, String line) {
		try {
			OutputStream output = connection.getOutputStream();
			synchronized (output) {
				output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				output.flush();
			}
		} catch (IOException closed) {}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket connection : connections) {
			connection.close();
		}
	}
}
