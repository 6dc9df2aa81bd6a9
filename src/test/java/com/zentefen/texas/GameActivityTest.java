/*
 * Checks that creating GameActivity leaves both web overlays hidden and gives GameInstance a GL
 * thread that runs posted work. It also checks that a posted visibility message reaches the main
 * overlay once the main looper runs.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void startHandsTheGLViewAndMessagesToGameInstanceWithOverlaysHidden() throws InterruptedException {
		Robolectric.buildActivity(GameActivity.class).setup();
		assertFalse(GameActivity.mWebLayout.getIsVisible());
		assertFalse(GameActivity.mPurchaseLayout.getIsVisible());

		CountDownLatch ran = new CountDownLatch(1);
		GameInstance.getSharedInstance().runOnGLThread(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));

		GameInstance.postMessage(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY.ordinal(), 0, 0, null);
		// The posted message waits in the main looper until idle() runs it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameActivity.mWebLayout.getIsVisible());
	}
}
