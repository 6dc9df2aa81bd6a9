/*
 * Two device queries: the wlan0 hardware address as lowercase hex pairs joined by colons, and
 * whether the screen's size class is large or bigger.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Configuration;

import java.net.NetworkInterface;
import java.net.SocketException;

public class CodeUtility {
	/**
	 * The MAC address of wlan0 as "aa:bb:cc:dd:ee:ff", or null when there is no such interface.
	 */
	public static String getWifiMacAddress() {
		try {
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] mac = (wlan == null) ? null : wlan.getHardwareAddress();
			if (mac == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				// %02x on a byte prints two digits even when the byte is negative, so (byte)-1
				// gives "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (SocketException e) {
			return null;
		}
	}

	public static boolean isPad(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size constants rise with screen size, so large and extra-large both count as a pad.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
