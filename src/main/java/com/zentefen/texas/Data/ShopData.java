package com.zentefen.texas.Data;

public class ShopData {
	public static native void processKeyValue(int localId, String value);
}
