package com.zentefen.texas.Data;

public class SettingData {
	public static native void processKeyValue(int localId, String value);
}
