/*
 * Keeps one TCP connection to the game server, picked from a list of candidate hosts, and turns
 * incoming lines into receiver calls. initConnection starts a thread that tries the candidates in
 * order. open installs a socket only if no newer initConnection has run since; the connectionCount
 * generation number decides this. The thread then reads until the stream ends. Outgoing text goes
 * from the static sendString to whatever socket is current.
 */
package com.zentefen.texas.Communication;

import com.zentefen.texas.Data.AchieveData;
import com.zentefen.texas.Data.CompeteData;
import com.zentefen.texas.Data.DesktopData;
import com.zentefen.texas.Data.FriendData;
import com.zentefen.texas.Data.GameData;
import com.zentefen.texas.Data.InviteData;
import com.zentefen.texas.Data.LobbyAction;
import com.zentefen.texas.Data.LobbyInfo;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.Data.PurchaseData;
import com.zentefen.texas.Data.SettingData;
import com.zentefen.texas.Data.ShopData;
import com.zentefen.texas.GameInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The connection to the game server. Both ways it carries text lines in UTF-8 ending in '\n'; the
 * server's lines are "<key> <value>" and each goes to the receiver of its key.
 */
public class DataProcess {
	/**
	 * The timeout applies to each candidate, so three hosts that all stall can take 15000 ms
	 * before the thread gives up.
	 */
	private static final int CONNECT_TIMEOUT = 5000;	// 5s

	public static class ConnectionParam {
		public final String host;
		public final int port;

		public ConnectionParam(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	/**
	 * An ordinal is the localId handed to a receiver's processKeyValue. The first key is local;
	 * each of the others is named as the server's key.
	 */
	public enum SocketKey {
		/**
		 * Receivers get ordinals, so inserting or reordering constants changes every localId. A
		 * server line with this first key parses, but no case in processKeyValue's switch handles
		 * it.
		 */
		GSLoadingNotifyHttpDone,
		connect_info,
		_ping,
		login,
		trial_login,
		fb_connect,
		twitter_connect,
		set_session,
		register,
		online_num,
		achieve,
		compete,
		desktop,
		friend,
		game,
		invite,
		lobby_action,
		purchase,
		setting,
		shop
	}

	/**
	 * initConnection works on a copy of this list, so replacing it later does not affect a connect
	 * already in progress.
	 */
	private final Vector<ConnectionParam> connectionParamArray = new Vector<ConnectionParam>();
	/**
	 * The live connection, or null; open and close change it only while holding this object's
	 * lock.
	 */
	private Socket socket = null;
	/**
	 * Counts initConnection calls. A connecting thread whose number is no longer current throws
	 * its socket away.
	 */
	private int connectionCount = 0;

	public static void sendString(String string) {
		GameInstance.getSharedInstance().getDataProcess().send(string);
	}

	public static void disconnectWithReconnect_() {
		// Closing first means send drops lines until a new socket is installed; reconnect then
		// does its work on the GL thread.
		GameInstance.getSharedInstance().getDataProcess().close();
		GameInstance.getSharedInstance().getReconnector().reconnect();
	}

	public void setConnectionParamArray(Vector<ConnectionParam> array) {
		// After this the list holds a copy of array's elements, not array itself.
		connectionParamArray.clear();
		connectionParamArray.addAll(array);
	}

	/**
	 * Closes any open connection, then connects on a background thread to the first kept server
	 * that answers and reads its lines until the connection ends.
	 */
	public synchronized void initConnection() {
		// Closing the old socket makes the previous reader's readLine fail, so that thread ends.
		close();
		// The number is taken under the lock. After two quick calls the first thread holds 1 while
		// connectionCount is 2, so its open fails.
		final int connection = ++connectionCount;
		final Vector<ConnectionParam> servers = new Vector<ConnectionParam>(connectionParamArray);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A candidate that refuses the connection or times out is skipped in favour of the
				// next one.
				for (ConnectionParam server : servers) {
					Socket s = new Socket();
					try {
						s.connect(new InetSocketAddress(server.host, server.port), CONNECT_TIMEOUT);
					} catch (IOException e) {
						continue;
					}
					if (open(connection, s)) {
						// Reported only after the socket is installed, before reading starts.
						GameInstance.getSharedInstance().getPingData().forceNotifyNetworkAlive();
						read(s);
					}
					// The thread stops after the first host that accepts, whether or not open kept
					// the socket. If every host fails, the thread simply ends.
					return;
				}
			}
		}, "DataProcess").start();
	}

	private synchronized boolean open(int connection, Socket s) {
		if (connection != connectionCount) {
			closeQuietly(s);
			return false;
		}
		socket = s;
		return true;
	}

	private synchronized void close() {
		closeQuietly(socket);
		socket = null;
	}

	private synchronized void send(String string) {
		// With no socket (after close, before a new open) the text is dropped.
		if (socket != null) {
			try {
				OutputStream output = socket.getOutputStream();
				// Callers pass the line without a terminator; '\n' is added here.
				output.write((string + "\n").getBytes(StandardCharsets.UTF_8));
				output.flush();
			} catch (IOException e) {}
		}
	}

	private void read(Socket s) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// The loop ends when the server closes the stream (null) or when close() shuts the
			// socket (IOException).
			for (String line; (line = reader.readLine()) != null; ) {
				int space = line.indexOf(' ');
				// A line without a space is a key with an empty value: "online_num" gives
				// online_num and "", while "achieve 5" gives achieve and "5".
				String key = (space < 0) ? line : line.substring(0, space);
				String value = (space < 0) ? "" : line.substring(space + 1);
				try {
					// valueOf needs the exact constant name, so an unknown key throws and its line
					// is skipped.
					processKeyValue(SocketKey.valueOf(key), value);
				} catch (IllegalArgumentException unknownKey) {}
			}
		} catch (IOException e) {}
	}

	/**
	 * A ping reply is handed on at once, since it is timed; every other line goes on the GL thread.
	 */
	private static void processKeyValue(final SocketKey key, final String value) {
		if (key == SocketKey._ping) {
			GameInstance.getSharedInstance().getPingData().processKeyValue(key.ordinal(), value);
			return;
		}
		// Posted so that every receiver below runs on the GL thread, not on the reading thread.
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// The ordinal becomes the localId; for example, trial_login gives 4.
				int localId = key.ordinal();
				switch (key) {
				// GetHost gets the key's name, not its ordinal.
				case connect_info:		GameInstance.getSharedInstance().getGetHost().processKeyValue(key.name(), value); break;
				case login:
				case trial_login:
				case fb_connect:
				case twitter_connect:
				case set_session:
				// Six login-type keys share one receiver, which tells them apart by localId.
				case register:			ProfileData.processKeyValue(localId, value); break;
				case online_num:		LobbyInfo.processKeyValue(localId, value); break;
				case achieve:			AchieveData.processKeyValue(localId, value); break;
				case compete:			CompeteData.processKeyValue(localId, value); break;
				case desktop:			DesktopData.processKeyValue(localId, value); break;
				case friend:			FriendData.processKeyValue(localId, value); break;
				case game:				GameData.processKeyValue(localId, value); break;
				case invite:			InviteData.processKeyValue(localId, value); break;
				case lobby_action:		LobbyAction.processKeyValue(localId, value); break;
				case purchase:			PurchaseData.processKeyValue(localId, value); break;
				case setting:			SettingData.processKeyValue(localId, value); break;
				case shop:				ShopData.processKeyValue(localId, value); break;
				// Only GSLoadingNotifyHttpDone lands here, because _ping returned earlier.
				default:				break;
				}
			}
		});
	}

	/**
	 * Accepts null, so close() works when no connection is open.
	 */
	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {}
		}
	}
}
