/*
 * Runs GameActivity and the connection code end to end against a local GameServer and HostServer.
 * Robolectric shadows replace GetHost's login-result callback and the static processKeyValue of
 * ProfileData, LobbyInfo and AchieveData, so each call is appended to natives. Each test makes a
 * call the way the game library would, on the GL thread through onGL, then waits for a line at
 * GameServer or an entry in natives. setUp points GetHost's lookup at HostServer, which answers
 * with GameServer's port.
 */
package com.zentefen.texas.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentefen.texas.Communication.DataProcess.SocketKey;
import com.zentefen.texas.Data.AchieveData;
import com.zentefen.texas.Data.LobbyInfo;
import com.zentefen.texas.Data.PingData;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.GameActivity;
import com.zentefen.texas.GameInstance;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.GameLibrary;
import standin.GameServer;
import standin.HostServer;

/** Jobs J2 to J6: logging in, server data, latency, reconnect, online count. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ConnectionTest.GetHostResults.class, ConnectionTest.ProfileDataValues.class, ConnectionTest.LobbyInfoValues.class, ConnectionTest.AchieveDataValues.class })
public class ConnectionTest {
	/** What reached the game library's natives, as "<receiver> <localId or result> <value>". */
	static final List<String> natives = new CopyOnWriteArrayList<String>();
	// A fresh pair of servers per test; HostServer is built with GameServer's port so its answers
	// lead there.
	private GameServer gameServer;
	private HostServer hostServer;

	@Implements(GetHost.class)
	public static class GetHostResults extends GameLibrary.GetHostNatives {
		@Implementation
		protected void notifyTargetLoginResult(String msg) {
			natives.add("login " + msg);
		}
	}

	@Implements(ProfileData.class)
	public static class ProfileDataValues extends GameLibrary.ProfileDataNatives {
		@Implementation
		public static void processKeyValue(int localId, String value) {
			natives.add("ProfileData " + localId + " " + value);
		}
	}

	@Implements(LobbyInfo.class)
	public static class LobbyInfoValues {
		@Implementation
		public static void processKeyValue(int localId, String value) {
			natives.add("LobbyInfo " + localId + " " + value);
		}
	}

	@Implements(AchieveData.class)
	public static class AchieveDataValues {
		@Implementation
		public static void processKeyValue(int localId, String value) {
			natives.add("AchieveData " + localId + " " + value);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Creating the activity registers the GL view with GameInstance, which onGL needs in order
		// to run code on the GL thread.
		Robolectric.buildActivity(GameActivity.class).setup();
		gameServer = new GameServer();
		hostServer = new HostServer(gameServer.port());
		// Every host lookup in these tests goes to HostServer.
		getHost().baseUrlString = hostServer.url();
		// Cleared last so that entries made during setup are never asserted on.
		natives.clear();
	}

	@After
	public void tearDown() throws Exception {
		// The ping and online-count timers are stopped on the GL thread, as they were started, so
		// none fires into the next test.
		onGL(PingData::end_);
		onGL(LobbyInfo::stopGetOnlineNumber_);
		gameServer.close();
		hostServer.close();
	}

	@Test
	public void eachWayOfLoggingInSendsItsCommandOnConnectInfo() throws Exception {
		// The session key and the "tatt"/"tats" tokens feed the set_session and twitter_connect
		// expectations below.
		ProfileData.setSessionKey("sk");
		GameInstance.getSharedInstance().getSharedPreferences().edit().putString("tatt", "at").putString("tats", "ats").commit();
		assertLogin(() -> GetHost.loginByAccountAndPassword_("a", "b"), "login [\"a\", \"b\", \"AndroidPhone\"]");
		// A quote or backslash inside a credential arrives escaped with a backslash.
		assertLogin(() -> GetHost.loginByAccountAndPassword_("a\"", "b\\"), "login [\"a\\\"\", \"b\\\\\", \"AndroidPhone\"]");
		assertLogin(GetHost::loginByTrial_, "trial_login [\"AndroidPhone\"]");
		// With AndroidFakeMacAddress at 1, trial_login carries a second element; it is set back to
		// 0 before the next case.
		Cocos2dxHelper.setIntegerForKey("AndroidFakeMacAddress", 1);
		assertLogin(GetHost::loginByTrial_, "trial_login [\"AndroidPhone\", \"2821290998\"]");
		Cocos2dxHelper.setIntegerForKey("AndroidFakeMacAddress", 0);
		// The expected text ends after the token and platform, so the rest of that line is not
		// checked.
		assertLogin(() -> getHost().loginByFacebookToken("fb"), "fb_connect [\"fb\", \"AndroidPhone\", ");
		assertLogin(GetHost::loginByTwitter_, "twitter_connect [\"at\", \"ats\"]");
		assertLogin(GetHost::reLoginInit_, "twitter_connect [\"at\", \"ats\"]");
		assertLogin(GetHost::loginByYahoo_, "set_session [\"sk\"]");
		assertLogin(() -> GetHost.regisiterByString_("r"), "register r");
		// reLogin_ ends on set_session with the session key, like loginByYahoo_.
		assertLogin(GetHost::reLogin_, "set_session [\"sk\"]");
	}

	@Test
	public void failedLookupsAreReportedAndLoginsWithoutAnAccountSendNothing() throws Exception {
		// Each bad lookup is reported to the library as a login result: HTTP 500 and the next two
		// malformed answers give "fixed", while the HTML body gives "unknow".
		hostServer.status = 500;
		assertLoginResult("fixed");
		hostServer.status = 200;
		hostServer.body = "{\"country\":\"TW\",\"PHostX\":\"127.0.0.1\"}";
		assertLoginResult("fixed");
		hostServer.body = HostServer.json(",", gameServer.port(), gameServer.port(), 0, 1);
		assertLoginResult("fixed");
		hostServer.body = "<html></html>";
		assertLoginResult("unknow");

		hostServer.body = HostServer.json("127.0.0.1", gameServer.port(), gameServer.port(), 0, 1);
		// Counted from here: the null account and null token calls send nothing and do no lookup,
		// so only the trial login adds one.
		int lookups = hostServer.requests.get();
		onGL(() -> getHost().loginByAccountAndPassword(null, "b"));
		onGL(() -> getHost().loginByFacebookToken(null));
		assertLogin(GetHost::loginByTrial_, "trial_login");
		assertEquals(lookups + 1, hostServer.requests.get());

		// With HostServer closed the lookup cannot connect at all, and this is reported as "fixed"
		// too.
		hostServer.close();
		assertLoginResult("fixed");
	}

	@Test
	public void serverLinesReachTheirReceiversAndARefusingServerIsSkipped() throws Exception {
		int refusingPort;
		// A port that was opened and then closed has no listener, so connecting to it is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			refusingPort = closed.getLocalPort();
		}
		// The refusing port is listed first, so DataProcess must skip it to reach GameServer; the
		// fourth argument is what getNeedDrt_ then reports.
		hostServer.body = HostServer.json("127.0.0.1", refusingPort, gameServer.port(), 3, 1);
		assertLogin(GetHost::loginByTrial_, "trial_login");
		assertEquals(3, GetHost.getNeedDrt_());
		// Expected entries are built from SocketKey ordinals, since that is the localId a receiver
		// gets.
		awaitNative("ProfileData " + SocketKey.trial_login.ordinal() + " ok");
		// An unknown key must leave no entry, which the exact list at the end proves.
		gameServer.send("unknown 1");
		gameServer.send("achieve 5");
		DataProcess.sendString("online_num");
		awaitNative("LobbyInfo " + SocketKey.online_num.ordinal() + " 1");
		// Checks the order too: GSLoadingNotifyHttpDone with an empty value comes first, then
		// trial_login's reply.
		assertEquals(List.of("ProfileData " + SocketKey.GSLoadingNotifyHttpDone.ordinal() + " ",
				"ProfileData " + SocketKey.trial_login.ordinal() + " ok",
				"AchieveData " + SocketKey.achieve.ordinal() + " 5",
				"LobbyInfo " + SocketKey.online_num.ordinal() + " 1"), natives);
	}

	@Test
	public void aPingReplyIsTimed() throws Exception {
		assertLogin(GetHost::loginByTrial_, "trial_login");
		onGL(PingData::start_);
		// awaitLine returns the whole line for the shorter text given; only its shape is checked,
		// a number and then 0.
		assertTrue(gameServer.awaitLine("_PONG", 5000).matches("_PONG \\d+ 0"));
	}

	@Test
	public void withNoPingReplyTheTimeoutReconnectsByLookupThenByProxy() throws Exception {
		// Read first so that the sequence checks below are relative to whatever value the counter
		// starts at.
		int sequence = GameInstance.getSharedInstance().getReconnector().getReconnectSequence();
		// The login lookup answers with last argument 0 and later lookups with 1. The first
		// timeout reconnects through a fresh lookup and the second by proxy, as the request counts
		// show.
		hostServer.body = HostServer.json("127.0.0.1", gameServer.port(), gameServer.port(), 0, 0);
		assertLogin(GetHost::loginByTrial_, "trial_login");
		// With no ping replies, PingData's timeout is what sets off each reconnect.
		gameServer.answerPings = false;
		hostServer.body = HostServer.json("127.0.0.1", gameServer.port(), gameServer.port(), 0, 1);
		onGL(PingData::start_);

		assertNotNull(gameServer.awaitLine("set_session", 15000));
		// Two lookups so far: the first login and the re-login.
		assertEquals(2, hostServer.requests.get());
		// Pings after a reconnect carry the raised sequence as their last field.
		assertNotNull(gameServer.awaitLine("_ping 0 " + (sequence + 1), 5000));

		// Cleared so that the next set_session comes from the second reconnect.
		gameServer.lines.clear();
		assertNotNull(gameServer.awaitLine("set_session", 15000));
		// Still two, because the proxy reconnect reuses the kept servers and sends the session key
		// without a lookup.
		assertEquals(2, hostServer.requests.get());
		assertNotNull(gameServer.awaitLine("_ping 0 " + (sequence + 2), 5000));
	}

	@Test
	public void theOnlineCountIsAskedFromOneTimerUntilStopped() throws Exception {
		assertLogin(GetHost::loginByTrial_, "trial_login");
		onGL(LobbyInfo::startGetOnlineNumber_);
		assertNotNull(gameServer.awaitLine("online_num", 5000));
		onGL(LobbyInfo::startGetOnlineNumber_);
		Thread.sleep(7000);
		// Starting twice must not add a second timer: exactly three requests in 7 seconds, and a
		// second timer would add more.
		assertEquals(3, onlineNumberRequests());
		onGL(LobbyInfo::stopGetOnlineNumber_);
		Thread.sleep(5500);
		// No further request within 5.5 seconds after stopping.
		assertEquals(3, onlineNumberRequests());
	}

	private int onlineNumberRequests() {
		synchronized (gameServer.lines) {
			// Counts only lines that equal "online_num" exactly.
			return (int) gameServer.lines.stream().filter("online_num"::equals).count();
		}
	}

	private static GetHost getHost() {
		return GameInstance.getSharedInstance().getGetHost();
	}

	/** Logs in as the game library does, on the GL thread, and waits for the command at the server. */
	private void assertLogin(Runnable login, String command) throws Exception {
		// Cleared so that an older line cannot satisfy the wait.
		gameServer.lines.clear();
		onGL(login);
		// The expected command also serves as the failure message.
		assertNotNull(command, gameServer.awaitLine(command, 10000));
	}

	private void assertLoginResult(String result) throws Exception {
		// Cleared so that an earlier result with the same text cannot satisfy the wait.
		natives.clear();
		onGL(GetHost::loginByTrial_);
		awaitNative("login " + result);
	}

	private static void awaitNative(String call) throws InterruptedException {
		// Polls every 20 ms up to 500 times, roughly 10 seconds in all.
		for (int i = 0; i < 500 && !natives.contains(call); ++i) {
			Thread.sleep(20);
		}
		assertTrue(call + " in " + natives, natives.contains(call));
	}

	private static void onGL(Runnable runnable) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// If the runnable throws or the GL thread is stuck, the latch is never counted down and
		// the 5-second await fails the test.
		GameInstance.getSharedInstance().runOnGLThread(() -> {
			runnable.run();
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}
}
