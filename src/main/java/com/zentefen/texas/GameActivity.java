/*
 * Builds the screen as a FrameLayout stacking the GL view, the main web overlay and the purchase
 * overlay; the later-added purchase overlay sits on top. onCreate registers the GL view and this
 * activity with the shared GameInstance, then starts the HTML pack extraction. After that, overlay
 * commands arrive as Messages in handleMessage. The overlays and the location helper are static
 * fields, so other code reaches the ones made by the most recently created activity.
 */
package com.zentefen.texas;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's activity: the engine's GL view under the two web overlays. It handles the overlay
 * messages that GameInstance posts.
 */
public class GameActivity extends Activity implements Handler.Callback {
	public static GamesofaCocos2dWebLayout mWebLayout;
	public static GamesofaCocos2dWebLayout mPurchaseLayout;
	public static GamesofaLBS mGamesofaLBS;
	/**
	 * The URL and scale flag from the last load-by-URL message, kept so that go-home can reload
	 * the same page the same way.
	 */
	private String mPurchaseURL;
	private boolean mPurchaseScaleToFill;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		mWebLayout = new GamesofaCocos2dWebLayout(this);
		mPurchaseLayout = new GamesofaCocos2dWebLayout(this);
		mPurchaseLayout.setSwallowKey(false);
		frameLayout.addView(glSurfaceView);
		frameLayout.addView(mWebLayout);
		frameLayout.addView(mPurchaseLayout);
		setContentView(frameLayout);

		// These registrations follow setContentView, so any message GameInstance posts finds both
		// overlays already created.
		GameInstance.getSharedInstance().setGLSurfaceView(glSurfaceView);
		GameInstance.getSharedInstance().setMessageProcessor(this);
		mGamesofaLBS = new GamesofaLBS(this);
		GameInstance.getSharedInstance().extractHtmlPack();
	}

	@Override
	protected void onDestroy() {
		mWebLayout.onDestroy();
		mPurchaseLayout.onDestroy();
		super.onDestroy();
	}

	/**
	 * Arguments as GameInstance.postMessage carries them. Margins come as float[]{left, top, right,
	 * bottom}, frames as int[]{x, y, width, height}.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Cases not handled here return false, which tells the Handler the message was not
		// consumed.
		switch (GameInstance.ZenteFenMessages.valueOf(msg.what)) {
		case COCOS2D_MESSAGE_WEBVIEW_REFRESH:
			// A nonzero arg2 turns on launching with a browser; arg1 becomes loadURL's flag, the
			// same one the purchase load keeps as mPurchaseScaleToFill.
			mWebLayout.setIsLaunchURLWithBrowser(msg.arg2 != 0);
			mWebLayout.loadURL((String) msg.obj, msg.arg1 != 0);
			break;
		case COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY:
			mWebLayout.setIsVisible(msg.arg1);
			break;
		case COCOS2D_MESSAGE_WEBVIEW_SET_MARGINS:
			setMargins(mWebLayout, (float[]) msg.obj);
			break;
		case COCOS2D_MESSAGE_WEBVIEW_SET_FRAMES:
			int[] frames = (int[]) msg.obj;
			mWebLayout.setWebViewFrames(frames[0], frames[1], frames[2], frames[3]);
			break;
		case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS:
			setMargins(mPurchaseLayout, (float[]) msg.obj);
			break;
		case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY:
			mPurchaseLayout.setIsVisible(msg.arg1);
			break;
		case COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL:
			mPurchaseURL = (String) msg.obj;
			mPurchaseScaleToFill = msg.arg1 != 0;
			mPurchaseLayout.loadURL(mPurchaseURL, mPurchaseScaleToFill);
			break;
		case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME:
			// Depends on an earlier load-by-URL message, since only that case sets the URL
			// reloaded here.
			mPurchaseLayout.loadURL(mPurchaseURL, mPurchaseScaleToFill);
			break;
		case PURCHASE_CLOSE_POPWINDOW:
			mPurchaseLayout.setIsVisible(1);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Reads the float[] as left, top, right, bottom; an array shorter than four throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void setMargins(GamesofaCocos2dWebLayout layout, float[] margins) {
		layout.setWebViewMargins(margins[0], margins[1], margins[2], margins[3]);
	}
}
