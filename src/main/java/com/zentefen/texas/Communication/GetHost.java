/*
 * Runs the first stage of a login. It builds a host-lookup URL, fetches it over https with
 * AsyncHttpClient, parses the JSON reply into host/port pairs and passes that list to the
 * DataProcess socket layer. Each login entry point records which method is in use in reLoginFlag
 * and which message is still owed in the needSend flags. When processKeyValue later gets a
 * "connect_info" tag, it sends at most one of those messages and clears its flag. The static
 * methods ending in an underscore forward to the GetHost held by GameInstance, and outcomes reach
 * native code through notifyTargetLoginResult on the GL thread.
 */
package com.zentefen.texas.Communication;

import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Session;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.GameInstance;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GetHost 
{
	/**
	 * Static entry points like this one let callers without a GetHost reference reach the instance
	 * owned by GameInstance.
	 */
	public static void reLoginInit_() {
        GameInstance.getSharedInstance().getGetHost().reLoginInit();
    }

	public static void reLogin_() {
        GameInstance.getSharedInstance().getGetHost().reLogin();
    }

	public static void loginByTrial_() {
        GameInstance.getSharedInstance().getGetHost().loginByTrial();
    }

	public static void regisiterByString_(String string) {
        GameInstance.getSharedInstance().getGetHost().regisiterByString(string);
    }

	public static void loginByAccountAndPassword_(String account, String password) {
        GameInstance.getSharedInstance().getGetHost().loginByAccountAndPassword(account, password);
    }

	public static int getNeedDrt_() {
        return GameInstance.getSharedInstance().getGetHost().getNeedDrt();
    }

	/**
	 * Does nothing when no Facebook session is active. Otherwise the session's access token is
	 * passed on and also kept as reLoginAccount, so reLoginInit can repeat this login.
	 */
	public static void loginByFacebook_() {
    	if (Session.getActiveSession() != null)
    		GameInstance.getSharedInstance().getGetHost().loginByFacebookToken(Session.getActiveSession().getAccessToken());
    }

	/**
	 * The ProfileData session key becomes the psKey, so this path sends set_session on connect,
	 * not a login message.
	 */
	public static void loginByYahoo_() {
        GameInstance.getSharedInstance().getGetHost().loginByPSKey(ProfileData.getSessionKey());
    }

	/**
	 * Reads the two stored tokens under "tatt" and "tats", each defaulting to an empty string. An
	 * empty first token still passes the null check in loginByTwitterToken.
	 */
	public static void loginByTwitter_() {
    	SharedPreferences preference = GameInstance.getSharedInstance().getSharedPreferences();
		String at = preference.getString("tatt", "");
		String ats = preference.getString("tats", "");
    	
		GameInstance.getSharedInstance().getGetHost().loginByTwitterToken(at, ats);
    }
	
	/**
	 * The constructor selects index 0. Before use, the URL goes through the native getChangeUrl,
	 * gets the query appended, and its scheme is switched to https.
	 */
	private static final String LOGIN_URL[] = {"http://www.host.example/big/mobile_3.0_host.php?struct&enableRC&",
										 	   "http://test.host.example/big/mobile_3.0_host.php?struct&enableRC&test=tester&"};
	/**
	 * Values for reLoginFlag. reLoginInit switches on them to pick which login to repeat, and
	 * processKeyValue switches on them to pick which message to send.
	 */
	public static final int RELOGIN_FLAG_ZENTEFEN    = 0;
	public static final int RELOGIN_FLAG_FACEBOOK   = 1;
	public static final int RELOGIN_FLAG_REGISTER   = 2;
	public static final int RELOGIN_FLAG_TRIAL      = 3;
	public static final int RELOGIN_FLAG_YAHOO      = 4;
	public static final int RELOGIN_FLAG_TWITTER    = 5;
	
	/**
	 * Clients of requests still in flight. A reply is processed only while its client is in this
	 * list and not canceled, so clearing the list makes older replies be ignored.
	 */
	private final ArrayList<AsyncHttpClient> requestHttpArray = new ArrayList<AsyncHttpClient>();
	private StringBuilder	receivedData;
	
	private String  sKey;
	private String  pKey;
	/**
	 * bigKey and enc2 are reset to empty strings each time a host reply with enough fields is
	 * parsed.
	 */
	private String  bigKey;
	private String  enc2;
	
	/**
	 * needDrt and enableProxyReconnect are copied from the reply's need_drt and
	 * enable_proxy_reconnect fields. They become 0 when those fields are missing, because optInt
	 * returns 0 then.
	 */
	private int     needDrt;
	private int     reLoginFlag;
	/**
	 * processKeyValue checks these flags in this order and acts only on the first one that is set.
	 */
	private boolean needSendLogin;
	private boolean needSendRegister;
	private boolean needSendSessionKey;
	/**
	 * Every login entry point resets this to false. While it is true, reLogin does nothing.
	 */
	private boolean isMultipleLogin;
	private String  registerString;
	private int		enableProxyReconnect;
	public  String  baseUrlString;
	private String  reLoginAccount;
	private String  reLoginPassword;
	
	public GetHost() {
        receivedData = new StringBuilder();
        baseUrlString = LOGIN_URL[0];
	}

	public int getNeedDrt() {
		return needDrt;
	}
	
	protected String getPKey() {
		return pKey;
	}
	
	protected String getSKey() {
		return sKey;
	}
	
	protected String getBigKey() {
		return bigKey;
	}
	
	protected String getEnc2() {
		return enc2;
	}
	
	public boolean getIsMultipleLogin() {
		return isMultipleLogin;
	}
	
	public void setIsMultipleLogin(boolean v) {
		isMultipleLogin = v;
	}

	public int getReloginFlag() {
		return reLoginFlag;
	}

	public void setRegloginFlag(int v) {
		reLoginFlag = v;
	}

	public void setNeedSendSessionKey(boolean v) {
		needSendSessionKey = v;
	}

	/**
	 * Any nonzero enable_proxy_reconnect from the last parsed reply counts as enabled.
	 */
	public boolean getIsProxyReconnectEnabled() {
		return (enableProxyReconnect != 0);
	}
	
	/**
	 * Cancels every earlier request first, so only the newest lookup can report back.
	 */
	private void sendUrlRequestByUrlString(String tmpUrlString) {
		cancelURLConnect();
		
		// Request the address over https
		String urlString = tmpUrlString.replace("http://",
												"https://");
		
		// Each request gets an 8000 ms timeout and up to two retries.
		AsyncHttpClient requestClient = new AsyncHttpClient();
		requestClient.setTimeout(8000);
		requestClient.setMaxRetries(2);
		requestHttpArray.add(requestClient);
		requestClient.get(urlString, 
						  new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// Both callbacks move to the GL thread before they check or change
				// requestHttpArray.
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// A reply from a client that was canceled or replaced by a newer request
						// is dropped. After one reply is processed, the list is cleared so no
						// other reply is handled.
						if (requestHttpArray.contains(requestClient) && !requestClient.getIsCanceled()) {
							processHttpData(content);
							cancelURLConnect();
						}
					}
				});
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// A canceled client's failure is ignored. Otherwise the client is removed,
						// and "fixed" is reported only once no request remains in the list.
						if (requestHttpArray.size() > 0 && !requestClient.getIsCanceled()) {
							requestHttpArray.remove(requestClient);
							if (requestHttpArray.size() == 0)
								notifyTargetLoginResult("fixed");
						}
					}
				});
			}
		});
		
		GameInstance.Log(Log.DEBUG, String.format("網址連到:%s", urlString));
	}

	/**
	 * Repeats only the host lookup and leaves reLoginFlag unchanged. On connect this sends
	 * set_session, not a full login.
	 */
	public void reLogin() {
		if (!isMultipleLogin) {
			needSendLogin = false;
			needSendSessionKey = true;
			receivedData.setLength(0);
			
			String preUrlString = getChangeUrl(baseUrlString);
			// Appends bundleid, version and rand to whatever getChangeUrl returns, for example
			// "...bundleid=<package>&version=<name>&rand=417", where rand comes from
			// GameRandom.getIntRandomZeroTo(1000).
			String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", 
											 preUrlString,
											 GameInstance.getSharedInstance().getPackageName(),
											 GameInstance.getSharedInstance().getVersionName(),
											 GameRandom.getIntRandomZeroTo(1000));
			
			sendUrlRequestByUrlString(urlString);	
		}
	}

	/**
	 * Sends a lookup, then calls the login method that matches reLoginFlag. That method cancels
	 * this first request and sends its own. If the method returns early on a null argument, or no
	 * case matches, the first request stays active.
	 */
	public void reLoginInit() {
		receivedData.setLength(0);
		
		String preUrlString = getChangeUrl(baseUrlString);
		String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", 
				 					     preUrlString,
				 					     GameInstance.getSharedInstance().getPackageName(),
										 GameInstance.getSharedInstance().getVersionName(),
				 					     GameRandom.getIntRandomZeroTo(1000));
		sendUrlRequestByUrlString(urlString);	
		
		switch (reLoginFlag) {
		case RELOGIN_FLAG_ZENTEFEN:
			loginByAccountAndPassword(reLoginAccount, reLoginPassword);
			break;

		case RELOGIN_FLAG_FACEBOOK:
			loginByFacebookToken(reLoginAccount);
			break;

		// Repeats the registration with the stored registerString.
		case RELOGIN_FLAG_REGISTER:
			regisiterByString(registerString);
			break;

		case RELOGIN_FLAG_TRIAL:
			loginByTrial();
			break;

		// Passes the current pKey, which processHttpData replaces on every parsed reply.
		case RELOGIN_FLAG_YAHOO:
        	loginByPSKey(pKey);
			break;

		case RELOGIN_FLAG_TWITTER:
			loginByTwitterToken(reLoginAccount, reLoginPassword);
			break;

		default:
			break;
		}
	}

	/**
	 * Sets needSendLogin, so the next connect_info sends trial_login.
	 */
	public void loginByTrial() {
		isMultipleLogin = false;
		needSendLogin = true;
		needSendSessionKey = false;
		reLoginFlag = RELOGIN_FLAG_TRIAL;
		
		String preUrlString = getChangeUrl(baseUrlString);
		String urlString = String.format(Locale.ENGLISH, "%sbundleid=%s&version=%s&rand=%d", 
										 preUrlString,
									     GameInstance.getSharedInstance().getPackageName(),
									     GameInstance.getSharedInstance().getVersionName(),
										 GameRandom.getIntRandomZeroTo(1000));
		
		sendUrlRequestByUrlString(urlString);
	}

	/**
	 * Sets only needSendRegister. On connect the stored string is sent after "register " as is,
	 * with no quoting or escaping.
	 */
	public void regisiterByString(String string) {
		isMultipleLogin = false;
		needSendLogin = false;
		needSendSessionKey = false;
		needSendRegister = true;
		reLoginFlag = RELOGIN_FLAG_REGISTER;
		registerString = string;
		
		receivedData.setLength(0);
			
		String preUrlString = getChangeUrl(baseUrlString);
		String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", 
				 						 preUrlString,
									     GameInstance.getSharedInstance().getPackageName(),
									     GameInstance.getSharedInstance().getVersionName(),
				 						 GameRandom.getIntRandomZeroTo(1000));
			
		sendUrlRequestByUrlString(urlString);
	}

	public void loginByAccountAndPassword(String account, String password) 
	{
		// A null account or password returns before any state changes, leaving any request in
		// flight as it is.
		if (account == null || password == null)
			return;
		
		isMultipleLogin = false;
		needSendLogin = true;
		needSendSessionKey = false;
		reLoginFlag = RELOGIN_FLAG_ZENTEFEN;
		reLoginAccount = account;
		reLoginPassword = password;
		receivedData.setLength(0);
		
		String preUrlString = getChangeUrl(baseUrlString);
		String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", 
										 preUrlString,
									     GameInstance.getSharedInstance().getPackageName(),
									     GameInstance.getSharedInstance().getVersionName(),
										 GameRandom.getIntRandomZeroTo(1000));
		
		sendUrlRequestByUrlString(urlString);
	}

	public void loginByFacebookToken(String facebookToken) 
	{
		// A null token returns before any state changes.
		if (facebookToken == null)
			return;
		
		isMultipleLogin = false;
		needSendLogin = true;
		needSendSessionKey = false;
		reLoginFlag = RELOGIN_FLAG_FACEBOOK;
		reLoginAccount = facebookToken;
		reLoginPassword = null;
		receivedData.setLength(0);
		
		String preUrlString = getChangeUrl(baseUrlString);
		String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", 
										 preUrlString,
									     GameInstance.getSharedInstance().getPackageName(),
									     GameInstance.getSharedInstance().getVersionName(),
										 GameRandom.getIntRandomZeroTo(1000));
		
		sendUrlRequestByUrlString(urlString);
	}

	public void loginByPSKey(String psKey) 
	{
		// A null key returns before any state changes.
		if (psKey == null)
			return;
		
		isMultipleLogin = false;
		needSendLogin = false;
		// On connect this sends set_session, with the key read from ProfileData and not from
		// psKey.
		needSendSessionKey = true;
		reLoginFlag = RELOGIN_FLAG_YAHOO;
		pKey = psKey;
		reLoginAccount = null;
		reLoginPassword = null;
		receivedData.setLength(0);
	
		String preUrlString = getChangeUrl(baseUrlString);
		String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", 
										 preUrlString,
									     GameInstance.getSharedInstance().getPackageName(),
									     GameInstance.getSharedInstance().getVersionName(),
				 						 GameRandom.getIntRandomZeroTo(1000));	
		sendUrlRequestByUrlString(urlString);
	}

	public void loginByTwitterToken(String at, String ats) 
	{
		// A null at returns before any state changes.
		if (at == null)
			return;
		
		isMultipleLogin = false;
		needSendLogin = true;
		needSendSessionKey = false;
		reLoginFlag = RELOGIN_FLAG_TWITTER;
		reLoginAccount = at;
		reLoginPassword = ats;
		receivedData.setLength(0);
		
		String preUrlString = getChangeUrl(baseUrlString);
		String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", 
										 preUrlString,
									     GameInstance.getSharedInstance().getPackageName(),
									     GameInstance.getSharedInstance().getVersionName(),
										 GameRandom.getIntRandomZeroTo(1000));

		sendUrlRequestByUrlString(urlString);
	}

	/**
	 * Only the "connect_info" tag is handled. compareTo == 0 is an exact string match.
	 */
	public void processKeyValue(String tag, String data)
	{	
		if (tag.compareTo("connect_info") == 0) 
		{   
			// needSendLogin is cleared before the switch. For RELOGIN_FLAG_REGISTER and
			// RELOGIN_FLAG_YAHOO, which have no case here, nothing is sent and the other flags are
			// not checked on this call.
			if (needSendLogin) {
				needSendLogin = false;
	
				switch (reLoginFlag) 
				{
				case RELOGIN_FLAG_ZENTEFEN:
					// Backslashes must be escaped before quotes. The input a\b"c becomes a\\b"c,
					// then a\\b\"c. In the reverse order the backslash added for the quote would
					// be doubled again.
					DataProcess.sendString(String.format("login [\"%s\", \"%s\", \"%s\"]", reLoginAccount.replace("\\", "\\\\").replace("\"", "\\\""), reLoginPassword.replace("\\", "\\\\").replace("\"", "\\\""), GameInstance.DEVICE_STRING));
					break;
	
				case RELOGIN_FLAG_FACEBOOK:
					DataProcess.sendString(String.format("fb_connect [\"%s\", \"%s\", \"%s\"]", reLoginAccount, GameInstance.DEVICE_STRING, ProfileData.getFaceBookOldSessionKey()));
					break;
	
				case RELOGIN_FLAG_TRIAL:
					// When the Cocos2dx stored integer AndroidFakeMacAddress is 1, trial_login
					// gets a second, fixed argument. Any other value, including the default 0 when
					// the key is unset, sends the device string alone.
					if (Cocos2dxHelper.getIntegerForKey("AndroidFakeMacAddress", 0) == 1)
					{
						DataProcess.sendString(String.format(Locale.ENGLISH, "trial_login [\"%s\", \"2821290998\"]", GameInstance.DEVICE_STRING));
					}
					else
						DataProcess.sendString(String.format(Locale.ENGLISH, "trial_login [\"%s\"]", GameInstance.DEVICE_STRING));
					
					break;
	
				case RELOGIN_FLAG_TWITTER:
					DataProcess.sendString(String.format("twitter_connect [\"%s\", \"%s\"]", reLoginAccount, reLoginPassword));
					break;
				}
			} 
			else if (needSendSessionKey) {
				// Reached when no login message is owed. reLogin, loginByPSKey and
				// setNeedSendSessionKey set this flag.
				needSendSessionKey = false;
				DataProcess.sendString(String.format("set_session [\"%s\"]", ProfileData.getSessionKey()));
			} 
			else if (needSendRegister) {
				needSendRegister = false;
				DataProcess.sendString(String.format("register %s", registerString));
				registerString = null;
			}
		}
	}

	/**
	 * Marks each client canceled before dropping it, so callbacks that already captured a client
	 * see getIsCanceled and skip their work.
	 */
	public void cancelURLConnect() {
		for (int i = 0; i < requestHttpArray.size(); ++i)
			requestHttpArray.get(i).setIsCanceled(true);
		
		requestHttpArray.clear();
	}
	
	/**
	 * Called from the success callback on the GL thread. Every outcome, including a parse failure,
	 * reports through notifyTargetLoginResult or starts a connection.
	 */
	private void processHttpData(final String data) {	
	    try {
	    	JSONObject jsonObject = new JSONObject(data);
            // pKey is emptied only after the text parses as a JSON object, so a reply with too few
            // fields leaves it empty.
            pKey = "";
            
            // A reply needs at least 7 top-level fields to count as a host list. With fewer,
            // "fixed" is reported. Text that is not a JSON object reports "unknow".
            if (jsonObject.length() >= 7) {
            	// optString with a null default gives null for a missing country. Both null and an
            	// empty string become "Other".
            	String country = jsonObject.optString("country", null);
            	if (country == null || country.length() == 0)
            		country = "Other";
            	
                final String postCountry = country;
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.postNotificationMessageWithValue("NotifyGetHostGetCountry", postCountry);
                        ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", data);
                    }
                });

                // A missing PHostX gives "", and splitting "" on commas yields one empty host
                // name, not zero hosts.
                String[] PHostX = jsonObject.optString("PHostX").split(",");
	        	// A missing port field gives 0.
	        	int[] ports = {jsonObject.optInt("PPort"),
	        			       jsonObject.optInt("PPort2")};
	        	
                pKey = jsonObject.optString("PKey");
                bigKey = "";
                enc2   = "";
                
                needDrt = jsonObject.optInt("need_drt");
                enableProxyReconnect = jsonObject.optInt("enable_proxy_reconnect");
                
                Vector<DataProcess.ConnectionParam> connectionList = new Vector<DataProcess.ConnectionParam>();
                
	        	// Pairs every host with both ports, host first. Hosts a,b with ports 80,81 give
	        	// (a,80), (a,81), (b,80), (b,81).
	        	for (String host : PHostX) {
	        		for (int port : ports) {
	        			connectionList.add(new DataProcess.ConnectionParam(host, port));
	        		}
	        	}
                
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.processKeyValue(DataProcess.SocketKey.GSLoadingNotifyHttpDone.ordinal(), "");
                    }
                });
                
                // The list is handed to DataProcess before the size check. initConnection runs
                // only when at least one pair exists.
                GameInstance.getSharedInstance().getDataProcess().setConnectionParamArray(connectionList);
	        	if (connectionList.size() > 0) {
                	GameInstance.getSharedInstance().getDataProcess().initConnection();
	        	} else {
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                        	notifyTargetLoginResult("fixed");
                        }
                    });
	        	}
                
	        	connectionList.clear();
            } else {
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                    	notifyTargetLoginResult("fixed");
                    }
                });
        	}
        } catch (JSONException e) {
			GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
	            @Override
	            public void run() {
	            	notifyTargetLoginResult("unknow");
	            }
	        });
		}
	}

	/**
	 * Native. Its result is the prefix to which each login appends bundleid, version and rand.
	 */
	public static native String getChangeUrl(String baseUrl);
	/**
	 * Native. It gets "fixed" for a failed lookup or a short or empty host list, and "unknow" when
	 * the reply is not a JSON object. Every call in this class runs on the GL thread.
	 */
	private native void notifyTargetLoginResult(String msg);
}
