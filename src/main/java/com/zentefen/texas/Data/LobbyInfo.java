/*
 * Polls the server for the online player count by sending "online_num" on a daemon timer, once
 * right away and then every five seconds. The static wrappers forward start and stop to the shared
 * game instance's LobbyInfo so native code can control polling, and replies come back through the
 * native processKeyValue.
 */
package com.zentefen.texas.Data;

import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.GameInstance;

import java.util.Timer;
import java.util.TimerTask;

public class LobbyInfo {
	public static void startGetOnlineNumber_() {
		GameInstance.getSharedInstance().getLobbyInfo().startGetOnlineNumber();
	}
	public static void stopGetOnlineNumber_() {
		GameInstance.getSharedInstance().getLobbyInfo().stopGetOnlineNumber();
	}
	public static native void processKeyValue(int localId, String value);
	
	private static final int ONLINE_NUMBER_UPDATE_INTERVAL = 5 * 1000;	// 5s
	private Timer updateOnlineNumberTimer = null;
	
	public void startGetOnlineNumber() {
		// first clear
		if (updateOnlineNumberTimer != null) {
			// Any running timer is cancelled first, so a second start call never leaves two timers
			// polling at once.
			updateOnlineNumberTimer.cancel();
			updateOnlineNumberTimer = null;
		}
		// start the timer
		updateOnlineNumberTimer = new Timer("OnlineNumber", true);
		updateOnlineNumberTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				DataProcess.sendString("online_num");
			}
		}, 0, ONLINE_NUMBER_UPDATE_INTERVAL);
	}
	
	/**
	 * Safe to call when nothing is running, because it only acts on a non-null timer.
	 */
	public void stopGetOnlineNumber() {
		if (updateOnlineNumberTimer != null) {
			updateOnlineNumberTimer.cancel();
			updateOnlineNumberTimer = null;
		}
	}
}
