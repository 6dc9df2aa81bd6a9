/*
 * Declares one static native method taking a local id and a string value.
 */
package com.zentefen.texas.Data;

public class FriendData {
	public static native void processKeyValue(int localId, String value);
}
