package standin;

import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Data.LobbyInfo;
import com.zentefen.texas.Data.PingData;
import com.zentefen.texas.GameActivity;
import com.zentefen.texas.GameInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the device's part, launching GameActivity under Robolectric, and prints what
 * came up; then starts the stand-in servers and does what the game library does after its login
 * screen: a trial login, pings and the online count for a few seconds. It prints each line that the
 * game server received. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(GameActivity.class).setup();
		GameInstance game = GameInstance.getSharedInstance();
		System.out.println("package " + game.getPackageName() + ", version " + game.getVersionName());
		System.out.println("device id " + game.getDeviceUUID());
		System.out.println("web overlay: " + shown(GameActivity.mWebLayout.getIsVisible()));
		System.out.println("purchase overlay: " + shown(GameActivity.mPurchaseLayout.getIsVisible()));
		CountDownLatch ran = new CountDownLatch(1);
		game.runOnGLThread(ran::countDown);
		System.out.println("GL thread ran a queued runnable: " + ran.await(5, TimeUnit.SECONDS));

		try (GameServer gameServer = new GameServer(); HostServer hostServer = new HostServer(gameServer.port())) {
			game.getGetHost().baseUrlString = hostServer.url();
			GetHost.loginByTrial_();
			if (gameServer.awaitLine("trial_login", 10000) != null) {
				PingData.start_();
				LobbyInfo.startGetOnlineNumber_();
				Thread.sleep(3000);
				PingData.end_();
				LobbyInfo.stopGetOnlineNumber_();
			}
			System.out.println("the game server received:");
			synchronized (gameServer.lines) {
				for (String line : gameServer.lines) {
					System.out.println("  " + line);
				}
			}
		}
	}

	private static String shown(boolean visible) {
		return visible ? "shown" : "hidden";
	}
}
