/*
 * Declares static native methods through which Java passes profile values, session keys, money,
 * date and country changes, notifications, SMS verification requests and photo bytes into native
 * code. A few getters return strings such as the session key and account.
 */
package com.zentefen.texas.Data;

public class ProfileData {
	public static native void processKeyValue(int localId, String value);
	
	public static native String getSessionKey();
	public static native void   setSessionKey(String sessionkey);
	public static native String getAccount();
	public static native void   goQuickPlay();
	public static native void   setTMoney(long money);
	
	public static native void   datePickerChange(String str);
	public static native void   countryChange(String str);
	public static native String getFaceBookOldSessionKey();
	public static native void   postNotificationMessageWithValue(String strMsg,String strValue);
	public static native void   getVerifySMS(String phone);
	
	public static native void postNotificationMessage(String strMsg);
	
	public static native void setPlayerPhotoImageData(byte[] data,int type);
}
