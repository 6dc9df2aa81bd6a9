/*
 * Calls GameInstance's static entry points by reflection, as the game library would, against a
 * local HttpServer whose status, body and number of broken replies each test sets. restart() lets
 * persistence be checked by writing, restarting and reading the same SharedPreferences back. The
 * two native download callbacks are shadowed to push their arguments into results, which the
 * download tests poll with a timeout.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs J7 to J14 and J17: device data, downloads and the small queries, through GameInstance. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameInstanceTest.HttpResults.class)
public class GameInstanceTest {
	/**
	 * Capacity 10; each download call adds one line, and lines are polled in order.
	 */
	static final BlockingQueue<String> results = new ArrayBlockingQueue<String>(10);
	/**
	 * Counts every request, broken ones included, so tests can count retries.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer http;
	/**
	 * The server thread reads status, body and cutShort on every request, so a test can change
	 * them between calls.
	 */
	private volatile int status = 200;
	private volatile byte[] body;
	private volatile int cutShort;

	@Implements(GameInstance.class)
	public static class HttpResults {
		@Implementation
		protected static void nativeNotifyReadFileFromHttpURL(byte[] data, long length, long nativeTarget, long nativeObject) {
			results.add(new String(data, StandardCharsets.UTF_8) + " " + length + " " + nativeTarget);
		}

		@Implementation
		protected static void nativeNotifyWriteFileFromHttpURL(int success, long nativeTarget, long nativeObject) {
			results.add(success + " " + nativeTarget);
		}
	}

	@Before
	public void setUp() throws Exception {
		restart();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// The first cutShort requests are cut: with cutShort 1, request 1 breaks and request 2
			// is served whole.
			boolean cut = requests.incrementAndGet() <= cutShort;
			// Length 0 makes HttpServer use chunked encoding; two bytes are sent, then the
			// exception aborts the exchange partway through.
			exchange.sendResponseHeaders(status, cut ? 0 : body.length);
			OutputStream output = exchange.getResponseBody();
			output.write(body, 0, cut ? 2 : body.length);
			output.flush();
			if (cut) {
				throw new IOException("the connection breaks partway through the body");
			}
			output.close();
		});
		http.start();
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	@Test
	public void theDeviceIdStaysAndTheKnownSharedIdIsReplaced() throws Exception {
		// The same ID must come back after a restart.
		String id = (String) call("getUUID_");
		restart();
		assertEquals(id, call("getUUID_"));

		String shared = "0f607264-fc63-38a9-ab9e-13c65db7cd3c";
		// The ID is stored under "u" as URL-safe Base64 without wrapping. With this value stored,
		// a restart gives a different ID and sets AndroidFakeMacAddress to 1.
		prefs().edit().putString("u", Base64.encodeToString(shared.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)).commit();
		restart();
		assertNotEquals(shared, call("getUUID_"));
		assertEquals(1, Cocos2dxHelper.getIntegerForKey("AndroidFakeMacAddress", 0));

		// With no Wi-Fi MAC, no phone-state permission and "u" emptied, the new ID differs from
		// the first one.
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress("");
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		prefs().edit().putString("u", "").commit();
		restart();
		assertNotEquals(id, call("getUUID_"));
	}

	@Test
	public void aRememberedAccountSurvivesARestartUnderItsOwnDeviceIdOnly() throws Exception {
		// Spaces around the account are trimmed when saving; the password is kept as given.
		call("updateRememberedAccountPassword_", " acc ", "pw");
		restart();
		assertEquals("acc", call("getRememberedAccount_"));
		assertEquals("pw", call("getRememberedPassword_"));

		String cipher = prefs().getString("c", "");
		// The saved cipher "c" is put back under a different device ID. After the restart it is
		// cleared to "" and no account is returned.
		prefs().edit().putString("u", Base64.encodeToString("00000000-0000-3000-8000-000000000000".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP))
				.putString("c", cipher).commit();
		restart();
		assertEquals("", prefs().getString("c", null));
		assertEquals("", call("getRememberedAccount_"));
	}

	@Test
	public void theFacebookTokenIsStored() throws Exception {
		Session.setActiveSession(null);
		// With no active session, updateFacebook_ stores an empty token.
		call("updateFacebook_");
		assertEquals("", prefs().getString("facebookToken", null));
		GameInstance.getSharedInstance().updateFacebookTokenAndExpire("token", 5);
		restart();
		assertEquals("token", call("getFacebookToken_"));
		// The expire time also survives the restart.
		assertEquals(5, GameInstance.getSharedInstance().getFacebookExpireTime());
	}

	@Test
	public void purchaseDataComesBackAsSavedAndAnEmptyValueClearsIt() throws Exception {
		GameInstance.getSharedInstance().savePurchaseData("{\"order\":1}");
		restart();
		assertEquals("{\"order\":1}", GameInstance.getSharedInstance().loadPurchaseData());
		GameInstance.getSharedInstance().savePurchaseData("");
		// Saving "" stores an empty string under "p" rather than removing the key.
		assertEquals("", prefs().getString("p", null));
		assertEquals("", GameInstance.getSharedInstance().loadPurchaseData());
	}

	@Test
	public void filesAreReadAndWrittenOverHttpAndFailuresAreRetriedThenReported() throws Exception {
		body = "hello".getBytes();
		// The 3 is the attempt count, as the failure case's request count confirms. The result
		// reads data, length, then target: "hello 5 7".
		call("readFileFromHttpURL_", url(), 2000, 3, 7L, 0L);
		assertEquals("hello 5 7", results.poll(10, TimeUnit.SECONDS));
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.txt");
		call("writeFileFromHttpURL_", url(), file.getPath(), 2000, 3, 8L, 0L);
		// A write reports a success flag and then the target: "1 8".
		assertEquals("1 8", results.poll(10, TimeUnit.SECONDS));
		assertEquals("hello", new String(Files.readAllBytes(file.toPath())));

		status = 500;
		requests.set(0);
		call("readFileFromHttpURL_", url(), 2000, 3, 7L, 0L);
		// After three failed attempts the read reports empty data with length 0.
		assertEquals(" 0 7", results.poll(10, TimeUnit.SECONDS));
		assertEquals(3, requests.get());
		call("writeFileFromHttpURL_", url(), file.getPath(), 2000, 3, 8L, 0L);
		assertEquals("0 8", results.poll(10, TimeUnit.SECONDS));

		status = 200;
		requests.set(0);
		cutShort = 1;
		// One broken reply, then a whole one: the retry delivers the full body, and no partial
		// result is reported.
		call("readFileFromHttpURL_", url(), 2000, 3, 7L, 0L);
		assertEquals("hello 5 7", results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aZipIsUnpackedBesideTheFileWithoutDsStoreOrEntriesLeavingTheFolder() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// A directory, a file inside it, a .DS_Store, and an entry whose path climbs out of
			// the target folder.
			for (String name : new String[] { "a/", "a/b.txt", ".DS_Store", "../out.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				// Each file's content is its own name, which the read below checks.
				out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
			}
		}
		body = zip.toByteArray();
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zip");
		dir.mkdirs();
		// The zip is unpacked into the folder holding m.zip, with a single attempt.
		call("writeZipFileFromHttpURL_", url(), dir + "/m.zip", 2000, 1, 9L, 0L);
		assertEquals("1 9", results.poll(10, TimeUnit.SECONDS));
		assertEquals("a/b.txt", new String(Files.readAllBytes(new File(dir, "a/b.txt").toPath())));
		assertFalse(new File(dir, ".DS_Store").exists());
		assertFalse(new File(dir.getParentFile(), "out.txt").exists());
	}

	@Test
	public void helpPagesAreUnpackedOncePerVersion() throws Exception {
		File index = new File(RuntimeEnvironment.getApplication().getFilesDir(), "html/index.html");
		// Extraction started in the background when the activity was created; this waits up to 5
		// seconds for "h" to record version 1.0.
		for (int i = 0; i < 100 && !"1.0".equals(prefs().getString("h", null)); ++i) {
			Thread.sleep(50);
		}
		assertTrue(index.exists());
		// A marker file that survives a second extraction at the same version shows nothing was
		// redone.
		File marker = new File(index.getParentFile(), "marker");
		marker.createNewFile();
		GameInstance.getSharedInstance().extractHtmlPack();
		Thread.sleep(500);
		assertTrue(marker.exists());

		// Recording an older version makes the next extraction run again, and that run removes the
		// marker.
		prefs().edit().putString("h", "0.9").commit();
		GameInstance.getSharedInstance().extractHtmlPack();
		for (int i = 0; i < 100 && marker.exists(); ++i) {
			Thread.sleep(50);
		}
		assertFalse(marker.exists());
	}

	@Test
	public void smallQueries() throws Exception {
		assertTrue(((String) call("getWebUrlParam_")).startsWith(
				"bundleID=com.zentefen.texasholdem.en.android&appid=com.zentefen.texasholdem.en.android&client_ver=1.0&os=Android&device="));

		// Empty before any referrer arrives; afterwards the enc value comes back URL-decoded, with
		// %2B as '+'.
		assertEquals("", GameInstance.getSharedInstance().getInstallReferrerEnc());
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
				.putExtra("referrer", "utm_source=x&enc=a%2Bb"));
		// The broadcast is delivered only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a+b", GameInstance.getSharedInstance().getInstallReferrerEnc());

		assertTrue(GameInstance.checkIsVaildEmail("a.b@example.com"));
		assertFalse(GameInstance.checkIsVaildEmail("a.b@example"));
		assertTrue(GameInstance.checkIsValidPhone("0912345678"));
		assertFalse(GameInstance.checkIsValidPhone("0912-345"));
		assertTrue(GameInstance.checkIsValidVerifyCode("ABC"));
		assertFalse(GameInstance.checkIsValidVerifyCode("abc"));
		// URLDecode turns '+' into a space and returns null for a malformed escape.
		assertEquals("a b", GameInstance.URLDecode("a+b"));
		assertNull(GameInstance.URLDecode("%zz"));
		assertFalse(ShadowLog.getLogsForTag("DebugLog").isEmpty());

		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse((Boolean) call("getLBSEnable_"));
		// Turning on the network provider alone is enough.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue((Boolean) call("getLBSEnable_"));
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(1, 10, 20));
		// The network fix at time 2 is newer than the GPS fix at time 1, so 30 and 40 are
		// returned.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(2, 30, 40));
		assertEquals(30, (Double) call("getLBSLatitude_"), 0);
		assertEquals(40, (Double) call("getLBSLongitude_"), 0);

		assertTrue((Boolean) call("getNetworkStatus_"));
		// Once every NetworkInfo is disconnected, the status reads false.
		for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		assertFalse((Boolean) call("getNetworkStatus_"));
	}

	private static Location location(long time, double latitude, double longitude) {
		Location location = new Location("test");
		location.setTime(time);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/file";
	}

	private static SharedPreferences prefs() {
		return GameInstance.getSharedInstance().getSharedPreferences();
	}

	/** A new process: a new GameInstance, which GameActivity hands the GL view to. */
	private static void restart() throws Exception {
		// Clearing the private static sharedInstance field makes the next use build a new
		// GameInstance.
		Field shared = GameInstance.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		Robolectric.buildActivity(GameActivity.class).setup();
	}

	/** The game library calls these statics through JNI; here, by reflection. */
	static Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with a matching name and invokes it with a null target,
		// so it works only for static methods.
		for (Method method : GameInstance.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
