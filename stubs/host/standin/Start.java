package standin;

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
 * came up. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		Robolectric.buildActivity(GameActivity.class).setup();
		GameInstance game = GameInstance.getSharedInstance();
		System.out.println("package " + game.getPackageName() + ", version " + game.getVersionName());
		System.out.println("device id " + game.getDeviceUUID());
		System.out.println("web overlay: " + shown(GameActivity.mWebLayout.getIsVisible()));
		System.out.println("purchase overlay: " + shown(GameActivity.mPurchaseLayout.getIsVisible()));
		CountDownLatch ran = new CountDownLatch(1);
		game.runOnGLThread(ran::countDown);
		System.out.println("GL thread ran a queued runnable: " + ran.await(5, TimeUnit.SECONDS));
	}

	private static String shown(boolean visible) {
		return visible ? "shown" : "hidden";
	}
}
