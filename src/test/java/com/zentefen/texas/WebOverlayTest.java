/*
 * Drives GameActivity's main and purchase web overlays by posting game messages, then checks
 * loaded URLs, visibility, layout, link handling and the Back key. Every message goes through
 * post, which idles the main looper so the handler has run before the assertions. The link test
 * connects DataProcess to a loopback GameServer so that lines sent by link handlers can be awaited
 * there. Notifications posted to ProfileData are recorded in the static list, which is shared by
 * all tests in the class.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.GameInstance.ZenteFenMessages;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GameLibrary;
import standin.GameServer;

/** Jobs J15 and J16: the web overlays driven by the game's messages, their links, the Back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebOverlayTest.Notifications.class)
public class WebOverlayTest {
	/**
	 * The test polls this list's size in a sleep loop, so its adds need not happen on the test
	 * thread.
	 */
	static final List<String> notifications = new CopyOnWriteArrayList<String>();
	/**
	 * setup() runs the activity's lifecycle, after which the tests read the overlays from
	 * GameActivity's static layout fields.
	 */
	private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

	/**
	 * Extends ProfileDataNatives to keep its session-key methods alongside the recorded
	 * notifications.
	 */
	@Implements(ProfileData.class)
	public static class Notifications extends GameLibrary.ProfileDataNatives {
		@Implementation
		public static void postNotificationMessage(String message) {
			notifications.add(message);
		}
	}

	@Test
	public void messagesLoadShowAndPlaceTheOverlays() throws Exception {
		// A path is loaded as a file URL, so "/help/index.html" becomes "file:/help/index.html".
		post(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_REFRESH, 0, 0, "/help/index.html");
		assertEquals("file:/help/index.html", shadowOf(webView(GameActivity.mWebLayout)).getLastLoadedUrl());
		// arg1 0 shows the overlay and 1 hides it, as the two showing() checks prove.
		post(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY, 0, 0, null);
		assertTrue(GameActivity.mWebLayout.getIsVisible());
		assertTrue(showing());
		post(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY, 1, 0, null);
		assertFalse(showing());

		// Float margins {1, 2, 3, 4} land as int left, top, right and bottom margins.
		post(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_MARGINS, 0, 0, new float[] { 1, 2, 3, 4 });
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView(GameActivity.mWebLayout).getLayoutParams();
		assertEquals(List.of(1, 2, 3, 4), List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
		// Frames {5, 6, 70, 80} are read as left, top, width and height from the same params
		// object that was fetched before.
		post(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_FRAMES, 0, 0, new int[] { 5, 6, 70, 80 });
		assertEquals(List.of(5, 6, 70, 80), List.of(params.leftMargin, params.topMargin, params.width, params.height));

		post(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL, 1, 0, "http://127.0.0.1/shop");
		WebView first = webView(GameActivity.mPurchaseLayout);
		// Going home swaps in a new web view, which reloads the URL given by the earlier load
		// message.
		post(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME, 0, 0, null);
		assertNotSame(first, webView(GameActivity.mPurchaseLayout));
		assertEquals("http://127.0.0.1/shop", shadowOf(webView(GameActivity.mPurchaseLayout)).getLastLoadedUrl());
		post(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY, 0, 0, null);
		assertTrue(showing());
	}

	@Test
	public void linkSchemesAreHandledByTheOverlay() throws Exception {
		try (GameServer server = new GameServer()) {
			DataProcess dataProcess = GameInstance.getSharedInstance().getDataProcess();
			dataProcess.setConnectionParamArray(new Vector<>(List.of(new DataProcess.ConnectionParam("127.0.0.1", server.port()))));
			dataProcess.initConnection();
			// The line is resent up to 50 times, with a 100 ms wait each, until the server logs
			// it, so the connection is known to be up before later lines are awaited.
			for (int i = 0; i < 50 && server.awaitLine("probe", 100) == null; ++i) {
				DataProcess.sendString("probe");
			}
			WebView view = webView(GameActivity.mWebLayout);
			WebViewClient client = shadowOf(view).getWebViewClient();

			// The message is the last comma-separated part, URL-decoded: "Hello%20there" gives
			// "Hello there", and "x,Bye" gives "Bye".
			assertTrue(client.shouldOverrideUrlLoading(view, "alert://,Hello%20there"));
			assertEquals("Hello there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertTrue(client.shouldOverrideUrlLoading(view, "alert://,x,Bye"));
			assertEquals("Bye", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertNotNull(server.awaitLine("session_status [1]", 5000));

			// Clicking the positive button loads "javascript:" plus the last part, so "go()" gives
			// "javascript:go()". The idle runs that load.
			assertTrue(client.shouldOverrideUrlLoading(view, "confirm://,Sure%3F,go()"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());

			// awaitLine scans from the first stored line, so clearing keeps the earlier
			// session_status line from matching.
			server.lines.clear();
			assertTrue(client.shouldOverrideUrlLoading(view, "update://,"));
			assertNotNull(server.awaitLine("session_status [1]", 5000));
			assertTrue(client.shouldOverrideUrlLoading(view, "open_purchase://"));
			// Waits up to 100 × 50 ms = 5 s for both notifications. They are sorted because their
			// order is not fixed.
			for (int i = 0; i < 100 && notifications.size() < 2; ++i) {
				Thread.sleep(50);
			}
			assertEquals(List.of("NotifyEventOpenPurchase", "NotifyWebViewGetUpdateURL"), notifications.stream().sorted().toList());
		}
		WebView view = webView(GameActivity.mWebLayout);
		// Before a refresh with arg2 1, http links stay in the overlay. After it, the new view's
		// client sends them out as an ACTION_VIEW intent.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/page"));
		post(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_REFRESH, 0, 1, "http://127.0.0.1/");
		view = webView(GameActivity.mWebLayout);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/page"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/page", intent.getDataString());
	}

	@Test
	public void backClosesThePurchaseOverlayAndInTheMainOverlayReachesTheGame() {
		List<Integer> gameKeys = new CopyOnWriteArrayList<Integer>();
		// The constructor makes this view the GL view instance, so Back keys passed to the game
		// are recorded in gameKeys.
		new Cocos2dxGLSurfaceView(activity) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				gameKeys.add(keyCode);
				return true;
			}
		};
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		post(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY, 0, 0, null);
		// Back in the purchase overlay hides it once the looper idles, and nothing reaches the
		// game.
		assertTrue(webView(GameActivity.mPurchaseLayout).onKeyDown(KeyEvent.KEYCODE_BACK, back));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameActivity.mPurchaseLayout.getIsVisible());
		assertTrue(gameKeys.isEmpty());

		post(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY, 0, 0, null);
		// Back in the main overlay leaves it visible and passes KEYCODE_BACK on to the game view.
		assertTrue(webView(GameActivity.mWebLayout).onKeyDown(KeyEvent.KEYCODE_BACK, back));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameActivity.mWebLayout.getIsVisible());
		assertEquals(List.of(KeyEvent.KEYCODE_BACK), gameKeys);
	}

	private static boolean showing() throws Exception {
		// Reads the showing state through GameInstanceTest.call, by the method's name.
		return (Boolean) GameInstanceTest.call("getWebViewIsShowing_");
	}

	private static void post(ZenteFenMessages message, int arg1, int arg2, Object obj) {
		// The enum's ordinal is the message code. Idling right after makes the handler's effects
		// visible to the caller.
		GameInstance.postMessage(message.ordinal(), arg1, arg2, obj);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looked up anew on each call, because refresh and go-home messages can replace the child
	 * view. Throws AssertionError when no GSWebView child exists.
	 */
	private static GSWebView webView(GamesofaCocos2dWebLayout layout) {
		for (int i = 0; i < layout.getChildCount(); ++i) {
			if (layout.getChildAt(i) instanceof GSWebView) {
				return (GSWebView) layout.getChildAt(i);
			}
		}
		throw new AssertionError("no web view");
	}
}
