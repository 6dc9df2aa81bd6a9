/*
 * Measures round-trip latency. Every 2 s a daemon timer adds a PingParam, stamps its start time
 * and sends "_ping" with the reconnect sequence. Each reply ends the oldest unfinished entry and
 * sends its elapsed ms back as "_PONG". If no reply arrives within 1 s, native code gets a lag
 * notice and a timeout task is armed for the remaining 8 s; when it fires, the connection is
 * dropped with reconnect. All state is guarded by the PingData monitor, and native callbacks are
 * posted to the GL thread.
 */
package com.zentefen.texas.Data;

import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.GameInstance;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PingData {
	/**
	 * This is the total wait before disconnecting: the lag task fires at 1000 ms and then arms the
	 * timeout for PING_TIMEOUT - PING_LAG = 8000 ms more.
	 */
	private static final int PING_TIMEOUT = 9000;	// 9s
	private static final int PING_LAG = 1000;
	private static final int PING_PER_TIME = 2000;	// 2s
	
	/**
	 * Pings are kept in send order, so index 0 is the oldest.
	 */
	private Vector<PingParam> pingArray = new Vector<PingParam>();
	private Timer netTimer;
	private LagTimerTask lagTimerTask;
	private TimeoutTimerTask timeoutTimerTask;
	/**
	 * Once set, no further timeout is armed until start or forceNotifyNetworkAlive clears it.
	 */
	private boolean hasTimeout = false;
	/*
	 * Local interface
	 */
	public static int getNewestPingMS_() {
		return GameInstance.getSharedInstance().getPingData().getNewestPingMS();
	}
	
	public static void start_() {
		GameInstance.getSharedInstance().getPingData().start();
	}
	
	public static void end_() {
		GameInstance.getSharedInstance().getPingData().end();
	}
	
	/**
	 * Cancelling the old timer also discards its pending lag and timeout tasks, and resetting the
	 * fields starts the new session with no stale pings.
	 */
	public synchronized void start() {
		if (netTimer != null) {
			netTimer.cancel();
			netTimer.purge();
			netTimer = null;
		}
		hasTimeout = false;
		timeoutTimerTask = null;
		pingArray.clear();

		netTimer = new Timer("PingPong", true);
		// The first ping is sent at once, then one every 2000 ms at a fixed rate.
		netTimer.scheduleAtFixedRate(
				new TimerTask() {
					public void run() {
						synchronized (PingData.this) {
							PingParam pingParam = new PingParam();
							pingArray.addElement(pingParam);
							// remove the old lag Timer
							if (lagTimerTask != null) {
								lagTimerTask.cancel();
								lagTimerTask = null;
							}
							// create a new Timer
							try {
								// If end ran while this task waited for the lock, netTimer is null
								// or cancelled. Those exceptions are swallowed, and the command
								// below is still sent.
								lagTimerTask = new LagTimerTask();
								netTimer.schedule(lagTimerTask, PING_LAG);
							} catch (NullPointerException ignoreException) {
							} catch (IllegalStateException ignoreException) {
							}

							// build & send command
							pingParam.start();
							// Example: with reconnect sequence 3 this sends "_ping 0 3".
							String sCommand = String.format("_ping 0 %d", GameInstance.getSharedInstance().getReconnector().getReconnectSequence());
							DataProcess.sendString(sCommand);
						}
					}
				}, 0, PING_PER_TIME
		);
	}
	
	/**
	 * Stops pinging and discards all samples, then runs the native network-update callback on the
	 * GL thread.
	 */
	public synchronized void end() {
		if (netTimer != null) {
			netTimer.cancel();
			netTimer.purge();
			netTimer = null;
		}
		pingArray.removeAllElements();
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			public void run() {
				notifyTargetUpdateNetwork();
			}
		});
	}
	
	/**
	 * Clears a pending or already fired timeout so a later lag can arm a fresh one. The ping list
	 * and the lag task are left unchanged.
	 */
	public synchronized void forceNotifyNetworkAlive() {
		if (timeoutTimerTask != null) {
			timeoutTimerTask.cancel();
			timeoutTimerTask = null;
		}
		hasTimeout = false;
	}
	
	/*
	 * Receive Data Interface
	 */
	public synchronized void processKeyValue(int localId, String value) {
		// A reply completes only the oldest unfinished ping, which matches replies to requests in
		// send order. The lag task is cancelled, but a timeout that is already armed stays armed.
		for (PingParam param : pingArray) {
			if (!param.hasEnded()) {
				param.end();
				break;
			}
		}
		
		if (lagTimerTask != null) {
			lagTimerTask.cancel();
			lagTimerTask = null;
		}
		
		// This runs later on the GL thread, so the lock is taken again before the oldest entry is
		// removed whenever the native callback returns false.
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			public void run() {
				if (!notifyTargetUpdateNetwork()) {
					synchronized (PingData.this) {
						if (pingArray.size() > 0) {
							pingArray.removeElementAt(0);
						}
					}
				}
			}
		});
	}
	
	/*
	 * Native Interface
	 */
	public synchronized int getNewestPingMS() {
		int iRet = 0;
		if (pingArray.size() > 0) {
			PingParam param = pingArray.get(0);
			iRet = param.getNetMS();
			pingArray.remove(0);
		}
		return iRet;
	}
	
	public String getNewestPingMSString()
	{
		return Integer.toString(getNewestPingMS());
	}

	private native boolean notifyTargetUpdateNetwork();
	private native void notifyTargetUpdateLag();
	private native void notifyTargetUpdateTimeout();
	
	
	/*
	 * Utils Object
	 */
	private class PingParam {
		/**
		 * A value of -1 means the time is not set yet; hasEnded tests endMS >= 0.
		 */
		private long beginMS = -1;
		private long endMS = -1;
		
		public PingParam() {}
		
		public void start() {
			beginMS = System.currentTimeMillis();
		}
		public void end() {
			endMS = System.currentTimeMillis();
			// Example: begin 1000 and end 1150 sends "_PONG 150 0".
			String sCommand = String.format("_PONG %d 0", (endMS - beginMS));
			DataProcess.sendString(sCommand);
		}
		public boolean hasEnded() {
			return (endMS >= 0 );
		}
		public int getNetMS() {
			// The long difference is narrowed to int by the cast.
			return (int)((endMS < 0) ? Integer.MAX_VALUE : (endMS - beginMS));
		}
		public String getNetMSString()
		{
			return Long.toString(getNetMS());
		}
	}
	
	/**
	 * Fires PING_LAG ms after the latest ping if processKeyValue did not cancel it first.
	 */
	private class LagTimerTask extends TimerTask {
		public void run() {
			synchronized (PingData.this) {
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						notifyTargetUpdateLag();
					}
				});
				
				try {
					// Arms at most one timeout per episode: none while one is pending or after one
					// has fired.
					if ((timeoutTimerTask == null) && !hasTimeout) {
						timeoutTimerTask = new TimeoutTimerTask();
						netTimer.schedule(timeoutTimerTask, PING_TIMEOUT - PING_LAG);
					}
				} catch (NullPointerException ignoreException) {
				} catch (IllegalStateException ignoreException) {
				}
				
			}
		}
	}
	
	/**
	 * Marks the timeout, disconnects with reconnect, and then notifies native code on the GL
	 * thread.
	 */
	private class TimeoutTimerTask extends TimerTask {
		public void run() {
			synchronized (PingData.this) {
				hasTimeout = true;
				DataProcess.disconnectWithReconnect_();
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						notifyTargetUpdateTimeout();
					}
				});
			}
		}
	}
}
