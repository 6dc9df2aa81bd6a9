package com.zentefen.texas.Data;

public class PurchaseData {
	public static native void processKeyValue(int localId, String value);
}
