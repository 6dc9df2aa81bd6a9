/*
 * Hosts one WebView in a RelativeLayout overlay for the game, with a progress bar driven by page
 * load events; the overlay starts hidden. Each loadURL or loadContent call destroys and rebuilds
 * the WebView, so settings that must survive a reload, such as the swallow flag, live in fields
 * and are reapplied by recreateWebView. The inner WebViewClient turns alert, confirm, update and
 * open_purchase links into native dialogs, game messages or notifications instead of navigations.
 * It can also hand other links to an external app. Callers set size, margins and visibility after
 * construction.
 */
package com.zentefen.texas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texasholdem.en.android.R;

import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class GamesofaCocos2dWebLayout extends RelativeLayout {
	private Context mContext;
	private GSWebView mWebView;
	private ProgressBar mProgressBar;
	private ZenteFenUnityWebChromeClient mWebChromeClient;
	private ZenteFenUnityWebViewClient mWebViewClient;
	/**
	 * Shared, non-cancelable builder; each alert or confirm link creates a fresh dialog from it.
	 */
	private AlertDialog.Builder mAlertDialogBuilder;
	/**
	 * When true, ordinary links open in an external app via ACTION_VIEW instead of inside this
	 * view; starts false.
	 */
	private boolean mIsLaunchURLWithBrowser;
	private Boolean mSwallowKey = true;

	private static void Log(String msg) {
		android.util.Log.println(android.util.Log.DEBUG, "ZenteFenUnityWebLayout", msg);
	}

	public GamesofaCocos2dWebLayout(Context context) {
		super(context);
		initialize(context);
	}

	public GamesofaCocos2dWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public GamesofaCocos2dWebLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.gamesofa_cocos2d_web_layout, this);
		// mContext must be set before recreateWebView, which builds the GSWebView from it; the
		// clients are created first so the new view can attach them.
		mContext = context;
		mProgressBar = findViewById(R.id.gamesofa_cocos2d_web_layout_progressbar);
		mAlertDialogBuilder = new AlertDialog.Builder(this.getContext());
		mAlertDialogBuilder.setCancelable(false);
		mWebChromeClient = new ZenteFenUnityWebChromeClient();
		mWebViewClient = new ZenteFenUnityWebViewClient();
		this.recreateWebView();
		this.setVisibility(View.GONE);
		mIsLaunchURLWithBrowser = false;
	}

	private void recreateWebView() {
		// Tears the previous view down fully before replacing it, so repeated loads don't leave
		// old WebViews attached to this layout.
		if (mWebView != null) {
			this.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		mWebView = new GSWebView(mContext);
		// Reapplies the stored flag, since a fresh GSWebView otherwise starts with its own
		// default.
		mWebView.setSwallowKey(mSwallowKey);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
		this.addView(mWebView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		GameInstance.setViewLayerTypeHardwareAccelerated(mWebView,false);
	}

	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	public void loadURL(String url, boolean isScaleToFill) {
		// Each load starts in a brand-new WebView, so history and page state from earlier loads
		// are dropped.
		this.recreateWebView();
		this.setUseWideViewPort(isScaleToFill);
		mWebView.clearView();
		// Absolute paths become file URLs, e.g. /sdcard/page.html loads as file:/sdcard/page.html;
		// any other string passes through unchanged.
		if (url.startsWith("/")) {
			url = "file:" + url;
		}
		mWebView.loadUrl(url);
	}

	public void loadContent(String content, boolean isScaleToFill) {
		this.recreateWebView();
		this.setUseWideViewPort(isScaleToFill);

		mWebView.clearView();
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	/**
	 * Passed to each web view made: with it off, Back closes the purchase popup.
	 */
	public void setSwallowKey(Boolean swallowKey) {
		// Also updates the live view at once, not only the next one built.
		mSwallowKey = swallowKey;
		mWebView.setSwallowKey(swallowKey);
	}

	public void setIsLaunchURLWithBrowser(boolean launchURLWithBrowser) {
		mIsLaunchURLWithBrowser = launchURLWithBrowser;
	}

	public void setWebViewMargins(float left, float top, float right, float bottom) {
		// The cast holds because addView inside this RelativeLayout gave the web view
		// RelativeLayout params; float margins are truncated, so 12.9 becomes 12.
		RelativeLayout.LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
		params.setMargins((int) left, (int) top, (int) right, (int) bottom);
		mWebView.setLayoutParams(params);
	}

	/**
	 * Places the view by its top-left margins and sets its size in pixels, e.g. (20, 40, 300, 200)
	 * puts a 300x200 view 20 px from the left and 40 px from the top.
	 */
	public void setWebViewFrames(int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
		params.width = width;
		params.height = height;
		params.leftMargin = x;
		params.topMargin = y;
		mWebView.setLayoutParams(params);
	}

	public void setIsVisible(int value) {
		// Inverted sense: any positive value hides the overlay, zero or negative shows it; the
		// same value then sets up or clears the focus-on-touch handling.
		if (value > 0) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
		}
		this.checkCustomerKeyboard(value);
	}
    public void checkCustomerKeyboard(int value){
    	if(value > 0){
    		// Hidden: the focus listener is removed.
    		mWebView.setOnTouchListener(null);
    	}else{
        	// take focus on touch so the soft keyboard can appear
        	mWebView.requestFocus(View.FOCUS_DOWN);
        	mWebView.setOnTouchListener(new OnTouchListener() {
        	    @Override
        	    public boolean onTouch(View v, MotionEvent event) {
        	        switch (event.getAction()) {
        	            case MotionEvent.ACTION_DOWN:
        	            case MotionEvent.ACTION_UP:
        	                if (!v.hasFocus()) {
        	                    v.requestFocus();
        	                }
        	                break;
        	        }
        	        // Returning false lets the WebView still process the touch itself after focus
        	        // is requested.
        	        return false;
        	    }
        	});    		    		
    		
    	}
    }
	public boolean getIsVisible() {
		return (this.getVisibility() == View.VISIBLE);
	}

	public void setUseWideViewPort(boolean isScaleToFill) {
		// Both settings follow one flag: true makes the page load zoomed out to fit its wide
		// viewport.
		mWebView.getSettings().setLoadWithOverviewMode(isScaleToFill);
		mWebView.getSettings().setUseWideViewPort(isScaleToFill);
	}

	private class ZenteFenUnityWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100 as reported by the WebView.
			mProgressBar.setProgress(newProgress);
		}
	}

	private class ZenteFenUnityWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The bar is shown only between page start and page finish.
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error aborts the load.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Starts true: every matched marker and the external-app case keep the WebView from
			// loading the URL itself; only the last branch defers to the default.
			boolean ret = true;
			Resources r = GamesofaCocos2dWebLayout.this.getContext().getResources();
			// Markers are found anywhere in the URL, not only as a prefix, and checked in this
			// order, so a URL holding both alert and confirm markers is treated as an alert.
			if (url.indexOf("alert://,") >= 0) {
				String[] splitString = url.split(",");
				if (splitString.length == 2) {
					String message = URLDecoder.decode(url.replace("alert://,", ""));
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(android.R.string.ok), (Message) null);
					ad.show();
				} else if (splitString.length == 3) {
					String message = URLDecoder.decode(splitString[2]);
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(android.R.string.ok), (Message) null);
					ad.show();
                    DataProcess.sendString("session_status [1]");
				}
			} else if (url.indexOf("confirm://,") >= 0) {
				final String[] splitString = url.split(",");
				if (splitString.length > 2) {
					String message = URLDecoder.decode(splitString[1]);
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(message);
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(android.R.string.cancel), (Message) null);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}
					});
					ad.show();
				}
			} else if( url.indexOf("update://,") >=0) {
                DataProcess.sendString("session_status [1]");
                // This notification is posted on the GL thread, while the purchase notification
                // below is posted directly from this callback.
                GameInstance.getSharedInstance().runOnGLThread(new Runnable(){
                public void run(){
                    ProfileData.postNotificationMessage("NotifyWebViewGetUpdateURL");
                }
              });

            }
            else if (url.indexOf("open_purchase://") >= 0) {
                ProfileData.postNotificationMessage("NotifyEventOpenPurchase");
            }
            else if (mIsLaunchURLWithBrowser) {
				// Opens the link with whatever app handles ACTION_VIEW; the WebView stays on its
				// current page.
				GamesofaCocos2dWebLayout.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				// The default WebViewClient returns false, so this WebView loads the URL itself.
				ret = super.shouldOverrideUrlLoading(view, url);
			}

			return ret;
		}
	}
}
