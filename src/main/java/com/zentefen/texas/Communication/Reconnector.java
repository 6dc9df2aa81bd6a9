package com.zentefen.texas.Communication;

import com.zentefen.texas.GameInstance;

/**
 * Reconnects after the connection was dropped. Each reconnect raises the sequence number that the
 * pings carry.
 */
public class Reconnector {
	private volatile int reconnectSequence = 0;

	public int getReconnectSequence() {
		return reconnectSequence;
	}

	/**
	 * With proxy reconnect the kept servers are connected again and the session key is sent on
	 * connect_info; otherwise the login starts over with a fresh host lookup.
	 */
	public synchronized void reconnect() {
		// Raised before the new connection is made, so every ping sent on it already carries the
		// new number.
		++reconnectSequence;
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				GetHost getHost = GameInstance.getSharedInstance().getGetHost();
				if (getHost.getIsProxyReconnectEnabled()) {
					// Set before initConnection, so it holds by the time the new connection's
					// lines come in.
					getHost.setNeedSendSessionKey(true);
					GameInstance.getSharedInstance().getDataProcess().initConnection();
				} else {
					getHost.reLogin();
				}
			}
		});
	}
}
