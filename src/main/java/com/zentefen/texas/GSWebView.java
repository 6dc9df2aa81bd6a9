/*
 * WebView whose Back key is routed by a swallow flag, either to the Cocos2d-x GL surface view or
 * as a popup-close message to the game handler; other keys keep normal WebView handling.
 */
package com.zentefen.texas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GSWebView extends WebView{

    public void setSwallowKey(Boolean mSwallowKey) {
		this.mSwallowKey = mSwallowKey;
	}

	/**
	 * Defaults to true, so Back goes to the GL view until set otherwise.
	 */
	private Boolean mSwallowKey = true;

	public GSWebView(Context context) {
        super(context);

    }

    public GSWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public GSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
    	// Back always reports handled, whichever branch runs, so the WebView's own Back handling
    	// is never reached.
    	boolean ret = true;
        switch (pKeyCode) {

            case KeyEvent.KEYCODE_BACK:
            {
            	if(!mSwallowKey){
            		GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0, null).sendToTarget();
            	}else{
                	Cocos2dxGLSurfaceView.getInstance().onKeyDown(pKeyCode,pKeyEvent);
            	}
                break;
            }
            default:
                ret = super.onKeyDown(pKeyCode,pKeyEvent);
                break;
        }
        return ret;
    }
   
}
