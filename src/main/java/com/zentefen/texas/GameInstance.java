/*
 * Process-wide singleton that links the Android side of the game to its native engine: it keeps
 * the application context, the GL surface view and a Handler that passes every message on to a
 * pluggable processor. It stores a device id, an encrypted remembered login, purchase data and the
 * Facebook token in the package's private shared preferences, and encrypts the login and purchase
 * data with a key derived from that device id. Background threads download URLs to memory or to
 * files, unpack zip archives, and report back to native callbacks queued on the GL thread.
 * setGLSurfaceView must be called before any method that touches the context or preferences,
 * because it sets the context and loads the stored player data.
 */
package com.zentefen.texas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.facebook.Session;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.zentefen.ToolBox.ZenteFenTwitterHelper;
import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Communication.Reconnector;
import com.zentefen.texas.Data.ZenteFenStore;
import com.zentefen.texas.Data.LobbyInfo;
import com.zentefen.texas.Data.PingData;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameInstance implements Handler.Callback {

	private static final String TAG = GameInstance.class.getSimpleName();
	public static final boolean DEBUG_LOG = false;
	public static final boolean DEBUG = false;
	/**
	 * DEBUG_LOG is a compile-time false, so nothing is printed, but callers still build their
	 * String.format arguments.
	 */
	public static void Log(int level, String message) {
		if (DEBUG_LOG) {
			Log.println(level, TAG, message);
		}
	}
	
	public static final int ACTIVITY_GAMECENTER_REQUEST_CODE = 0x1010101;
	public static final int ACTIVITY_IAB_REQUEST_CODE = 0x3312002;
	public static final int ACTIVITY_FACEBOOK_REQUEST_CODE = 0xfacebc0;
	public static final int ACTIVITY_MEASY_REQUEST_CODE = 0xdaa0;
	public static final int ACTIVITY_PHOTO_ALBUM_CODE = 0x3312000;
	public static final int ACTIVITY_PHOTO_CAMERA_CODE = 0x3312001;
	public static final AtomicBoolean LOGIN_MUTEX_LOCK = new AtomicBoolean(false);
	public static String DEVICE_STRING = "AndroidPhone";
	/**
	 * Built once at class load as "MANUFACTURER MODEL RELEASE" and URL-encoded, so spaces become
	 * '+', e.g. "maker model 10" becomes "maker+model+10"; it is inserted into web query strings
	 * as is.
	 */
	public static final String DeviceInfo = URLEncoder.encode(String.format("%s %s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE));
	public static String NOTIFY_ID_STRING = "";
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String OAUTH_CALLBACK_SCHEME = "com.zentefen.texasholdem.en.android";
	public static final String OAUTH_CALLBACK_HOST = "twitter";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	public static final String SP_KEY_TWITTER_GAME_CENTER_ACCESS_TOKEN = "gcatt";
	public static final String SP_KEY_TWITTER_GAME_CENTER_ACCESS_TOKEN_SECRET = "gcats";
	public static final String SP_KEY_VOICE = "voice";
	public static final String SP_KEY_MUSIC = "music";
	public static final String SP_KEY_EFFECT = "effect";
	public static final String SP_KEY_TWITTER_ACCESS_TOKEN = "tatt";
	public static final String SP_KEY_TWITTER_ACCESS_TOKEN_SECRET = "tats";
	public static final String SP_KEY_SAMSUNG_SOUND = "ss";
	
	/**
	 * Created lazily by getSharedInstance and never replaced afterwards.
	 */
	private static GameInstance sharedInstance = null;
	/**
	 * Short keys in the preferences file named after the package: "u" holds the Base64 device id,
	 * and "c" holds the encrypted remembered account and password.
	 */
	private static final String SP_KEY_UUID = "u";
	private static final String SP_KEY_CIPHER = "c";
	private static final String SP_KEY_FACEBOOK_TOKEN = "facebookToken";
	private static final String SP_KEY_FACEBOOK_EXPIRE = "facebookExpire";
	private static final String SP_KEY_HTML = "h";
	private static final String SP_KEY_REMEMBER = "r";
	public static final String SP_KEY_PURCHASE = "p";
	
	/**
	 * Created while the singleton is built, so it is bound to the looper of the thread that first
	 * calls getSharedInstance; handleMessage below runs on that thread.
	 */
	private Handler handler = new Handler(this);
	private Handler.Callback messageProcessor = null;
	private Context appContext;
	private GLSurfaceView glSurfaceView;
	private String packageName;
	private String packageVersionName;

	/**
	 * The Base64 device id, kept encoded in memory and decoded on demand; it is also the seed of
	 * the encryption key, so changing it makes earlier ciphertext unreadable.
	 */
	private String deviceUUIDBase64;
	private String accountBase64;
	private String passwordBase64;
	/**
	 * Set to true on every load in getPlayerInfo and not changed in this class, so
	 * getRememberedPassword returns the stored password whenever there is one.
	 */
	private boolean isRememberPassword;
	private String facebookToken;
	private long facebookExpireTime;
	
	private GetHost getHost = new GetHost();
	private DataProcess dataProcess = new DataProcess();
	private Reconnector reconnector = new Reconnector();
	private PingData pingData = new PingData();
	private LobbyInfo lobbyInfo = new LobbyInfo();
	private ZenteFenStore zenteFenStore = new ZenteFenStore();
	private ZenteFenTwitterHelper twitterHelper = new ZenteFenTwitterHelper();

	public final Handler getHandler() {
		return handler;
	}
	
	/**
	 * Static entry point: it builds a Message on the shared handler, which later delivers it
	 * through handleMessage to the installed processor on the handler's thread.
	 */
	public static void postMessage( int what, int arg1, int arg2, Object obj)
	{
		getSharedInstance().handler.obtainMessage( what, arg1, arg2, obj ).sendToTarget();
	}	
	
	private static boolean getNetworkStatus_() {
		return GameInstance.getSharedInstance().getNetworkStatus();
	}
	
	private static void updateRememberedAccountPassword_(String account, String password) {
		GameInstance.getSharedInstance().updateRememberedAccountPassword(account, password);
	}

	/**
	 * Copies the active Facebook session's token and expiry (epoch milliseconds) into preferences;
	 * with no active session it stores "" and 0 instead.
	 */
	private static void updateFacebook_() {
		if (Session.getActiveSession() != null) {
			String token = Session.getActiveSession().getAccessToken();
			long expire = Session.getActiveSession().getExpirationDate().getTime();
			GameInstance.getSharedInstance().updateFacebookTokenAndExpire(token, expire);
		} else {
			GameInstance.getSharedInstance().updateFacebookTokenAndExpire("", 0);
		}
	}
	
	private static String getVersionName_() {
		return GameInstance.getSharedInstance().getVersionName();
	}

	private static String getPackageName_() {
		return GameInstance.getSharedInstance().getPackageName();
	}

	private static String getFacebookToken_() {
		return GameInstance.getSharedInstance().getFacebookToken();
	}

	private static String getRememberedAccount_() {
		return GameInstance.getSharedInstance().getRememberedAccount();
	}

	private static String getRememberedPassword_() {
		return GameInstance.getSharedInstance().getRememberedPassword();
	}

	private static boolean getIsRememberPassword_() {
		return GameInstance.getSharedInstance().isRememberPassword;
	}

	private static String getGameVersion_() {
		return GameInstance.getSharedInstance().getVersionName();
	}

	private static String getUUID_() {
		return GameInstance.getSharedInstance().getDeviceUUID();
	}

	/**
	 * Produces e.g.
	 * "bundleID=<pkg>&appid=<pkg>&client_ver=<version>&os=Android&device=maker+model+10&lang=en_US";
	 * the package name fills both bundleID and appid, and lang comes from the system locale, not
	 * the app's.
	 */
	private static String getWebUrlParam_() {
		return String.format("bundleID=%s&appid=%s&client_ver=%s&os=Android&device=%s&lang=%s", 
				GameInstance.getSharedInstance().getPackageName(),
				GameInstance.getSharedInstance().getPackageName(),
				GameInstance.getSharedInstance().getVersionName(),
				DeviceInfo,
				Resources.getSystem().getConfiguration().locale.toString());
	}
	
	/**
	 * True while either the general web layout or the purchase web layout is visible.
	 */
	private static boolean getWebViewIsShowing_() {
		return GameActivity.mWebLayout.getIsVisible() || GameActivity.mPurchaseLayout.getIsVisible();
	}

	/**
	 * Downloads a URL into memory on a new thread, then hands the bytes and the two opaque native
	 * handles to the native callback on the GL thread. The callback always fires: after a
	 * malformed URL or once every attempt has failed, it receives an empty array.
	 */
	private static void readFileFromHttpURL_(final String urlString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject) {
		Thread readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int httpRetryCount = retryCount;
				byte buffer[] = new byte[16384];
				HttpURLConnection httpURLConnection;
				InputStream input;
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();

				URL url;

				// The labelled block lets a malformed URL skip the download and go straight to the
				// notification below.
				download: {
					try {
						url = new URL(urlString);
					} catch (MalformedURLException e) { break download; }


					// A do-while with a pre-decrement: retryCount 3 gives up to 3 attempts
					// (3→2→1→0 stops), while 0 or 1 gives a single attempt. A success sets the
					// counter to 0, so the next decrement ends the loop.
					do {
						try {
							httpURLConnection = (HttpURLConnection)url.openConnection();
							httpURLConnection.setDoInput(true);
							httpURLConnection.setRequestMethod("GET");
							httpURLConnection.setConnectTimeout(readTimeout);
							httpURLConnection.setReadTimeout(readTimeout);
							httpURLConnection.connect();
							input = httpURLConnection.getInputStream();
						} catch (IOException e1) {
							continue;
						}

						try {
							for (;;) {
								final int readBytes = input.read(buffer, 0, buffer.length);
								if (readBytes < 0) { break; }
								baos.write(buffer, 0, readBytes);
							}
						} catch (IOException e1) {
							// Drops the partial bytes from the failed attempt so the next attempt
							// does not append to them.
							baos.reset();
							httpURLConnection.disconnect();
							continue;
						}

						httpURLConnection.disconnect();
						httpRetryCount = 0;

					} while (--httpRetryCount > 0);
				}

				// The callback runs on the GL thread through runOnGLThread; if no surface view is
				// set, the task is not queued.
				getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeNotifyReadFileFromHttpURL(baos.toByteArray(), baos.toByteArray().length, nativeTarget, nativeObject);
						try {
							baos.close();
						} catch (IOException e) {}
					}
				});
			}

		}, "HttpReadThread");
		readThread.start();
	}
	   
	/**
	 * Streams a URL into the file at fileString, retrying as readFileFromHttpURL_ does, and
	 * reports success 1 or 0 to the native callback on the GL thread.
	 */
	private static void writeFileFromHttpURL_(final String urlString, final String fileString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject) {
		Thread readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int httpRetryCount = retryCount;
				int success = 0;
				byte buffer[] = new byte[16384];
				HttpURLConnection httpURLConnection;
				FileOutputStream fos;
				InputStream input;

				URL url;
				File tmpFile;

				download: {
					try {
						url = new URL(urlString);
						tmpFile = new File(fileString);
					} catch (MalformedURLException e) { break download; }

					do {
						try {
							httpURLConnection = (HttpURLConnection)url.openConnection();
							httpURLConnection.setDoInput(true);
							httpURLConnection.setRequestMethod("GET");
							httpURLConnection.setConnectTimeout(readTimeout);
							httpURLConnection.setReadTimeout(readTimeout);
							httpURLConnection.connect();
							input = httpURLConnection.getInputStream();
							// Opening a new FileOutputStream truncates the file, so each retry
							// starts the file from scratch.
							fos = new FileOutputStream(tmpFile);
						} catch (IOException e1) {
							continue;
						}

						try {
							for (;;) {
								final int readBytes = input.read(buffer, 0, buffer.length);
								if (readBytes < 0) { break; }
								fos.write(buffer, 0, readBytes);
							}
							fos.close();
						} catch (IOException e1) {
							try { fos.close(); } catch (IOException e2) {}
							httpURLConnection.disconnect();
							continue;
						}

						httpURLConnection.disconnect();
						httpRetryCount = 0;
						// Set only when the whole body was written and the file closed without
						// error.
						success = 1;

					} while (--httpRetryCount > 0);
				}

				final int successValue = success;
				getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeNotifyWriteFileFromHttpURL(successValue, nativeTarget, nativeObject);
					}
				});
			}

		}, "HttpReadThread");
		readThread.start();
	}

	/**
	 * Downloads a zip to fileString, unpacks it into the directory that contains fileString, and
	 * reports success 1 or 0 on the GL thread. Download and extraction count as one attempt, so a
	 * failure in either one starts the next retry.
	 */
	private static void writeZipFileFromHttpURL_(final String urlString, final String fileString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject) {
		Thread readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int httpRetryCount = retryCount;
				int success = 0;
				byte buffer[] = new byte[8192];
				HttpURLConnection httpURLConnection;
				FileOutputStream fos;
				InputStream input;

				URL url;
				File tmpFile;
				
				download: {
					try {
						url = new URL(urlString);
						tmpFile = new File(fileString);
						Log(Log.DEBUG, String.format("zip urlString : %s", urlString));
						Log(Log.DEBUG, String.format("fileString : %s", fileString));

					} catch (MalformedURLException e) { break download; }

					do {
						try {
							httpURLConnection = (HttpURLConnection)url.openConnection();
							httpURLConnection.setDoInput(true);
							httpURLConnection.setRequestMethod("GET");
							httpURLConnection.setConnectTimeout(readTimeout);
							httpURLConnection.setReadTimeout(readTimeout);
							httpURLConnection.connect();
							input = httpURLConnection.getInputStream();
							fos = new FileOutputStream(tmpFile);
						} catch (IOException e1) {
							// Unlike the Log helper, Log.println writes regardless of DEBUG_LOG.
							Log.println(Log.DEBUG, "", "error is " + e1.toString());
							continue;
						}

						try {
							for (;;) {
								final int readBytes = input.read(buffer, 0, buffer.length);
								if (readBytes < 0) { break; }
								fos.write(buffer, 0, readBytes);
								// Pauses 100 ms after each 8 KB chunk, so a 1 MB body (128 chunks)
								// takes at least about 12.8 s.
								try { Thread.sleep(100); } catch (InterruptedException e) { }
							}

							// The file is closed and the connection dropped before the file is
							// read back as a zip.
							fos.close();
							httpURLConnection.disconnect();
							FileInputStream fis = new FileInputStream(tmpFile);
							ZipInputStream zis = new ZipInputStream(fis);
							ZipEntry ze;
							
							// Everything up to the last '/' of fileString, e.g.
							// "/data/x/motion.zip" unpacks into "/data/x".
							File MotionZipDir = new File(fileString.substring(0, fileString.lastIndexOf("/")));
							Log(Log.DEBUG, String.format("MotionZipDir : %s", MotionZipDir));

							while ( null != (ze = zis.getNextEntry()) ) {
								if ( ze.isDirectory() ) {
									File dirCreate = new File( MotionZipDir , ze.getName() );
									// Entries whose canonical path falls outside the target
									// directory are skipped, both for directories and for files.
									if (isInsideDirectory(MotionZipDir, dirCreate)) {
										dirCreate.mkdirs();
									}
								} 
								else {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									byte bufferZip[] = new byte[1024];

									int count;
									while ((count = zis.read(bufferZip)) != -1) {
										baos.write(bufferZip, 0, count);
									}
									byte[] bytes = baos.toByteArray();

									// Entries ending in ".DS_Store" are read, so the stream moves
									// past them, but never written.
									if (!ze.getName().endsWith(".DS_Store"))
									{
										File entryFile = new File( MotionZipDir , ze.getName() );
										if (isInsideDirectory(MotionZipDir, entryFile)) {
											FileOutputStream fosZip = new FileOutputStream( entryFile );
											Log(Log.DEBUG, String.format("FileOutputStream : %s", entryFile));
											fosZip.write(bytes);
											fosZip.close();
										}
									}
								}
							}
							zis.closeEntry();
							zis.close();
						} catch (IOException e1) {
							Log.println(Log.DEBUG, "", "error is " + e1.toString());
							continue;
						}

						// Reached only when the download and every entry of the extraction have
						// finished without an IOException.
						httpRetryCount = 0;
						success = 1;
						Log(Log.DEBUG, String.format("FileOutputStream : %s success", fileString));

					} while (--httpRetryCount > 0);
				}

				final int successValue = success;
				getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeNotifyWriteFileFromHttpURL(successValue, nativeTarget, nativeObject);
					}
				});
			}

		}, "HttpReadThread");
		readThread.start();
	}	


	private static boolean getLBSEnable_() {
		return GameActivity.mGamesofaLBS.getLocationServicesEnabled();
	}
	
	private static double getLBSLatitude_() {
		return GameActivity.mGamesofaLBS.getLatitude();
	}
	
	private static double getLBSLongitude_() {
		return GameActivity.mGamesofaLBS.getLongitude();
	}	
	
	/**
	 * Private so that getSharedInstance is the only way to build it; the OAuth consumer key and
	 * secret are given to the Twitter helper here.
	 */
	private GameInstance() {
		twitterHelper.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}
	
	/**
	 * Lazily creates the singleton, checking null once before and once inside the class lock so
	 * that only the first caller constructs it.
	 */
	public static GameInstance getSharedInstance() {
		if (sharedInstance == null) {
			synchronized (GameInstance.class) {
				if (sharedInstance == null) {
					sharedInstance = new GameInstance();
				}
			}
		}
		return sharedInstance;
	}
	
	/**
	 * Queues r on the GL surface view's render thread; any exception, including the one thrown
	 * when no view has been set, is swallowed, and the task then does not run.
	 */
	public void runOnGLThread(Runnable r) {
		try {
			glSurfaceView.queueEvent(r);
		} catch (Exception e) {}
	}

	/**
	 * One private preferences file, named after the package name, holds every key this class uses.
	 */
	public SharedPreferences getSharedPreferences() {
		return appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}
	
	public String getGCMRegistrationId() {
		return GCMRegistrar.getRegistrationId(appContext);
	}

	public String getPackageName() {
		return packageName;
	}

	public String getVersionName() {
		return packageVersionName;
	}

	public ZenteFenTwitterHelper getTwitterHelper() {
		return twitterHelper;
	}
	
	/**
	 * The key is derived on every call: SHA-1 of the Base64 device id seeds a SHA1PRNG from the
	 * "Crypto" provider, and that PRNG drives the AES KeyGenerator, so the same id yields the same
	 * key in decryptString. The plaintext is Base64-encoded before AES and the ciphertext
	 * Base64-encoded after it. Returns null when there is no device id yet.
	 */
	private String encryptString(String clearText) throws Exception {
		if (deviceUUIDBase64 == null || deviceUUIDBase64.length() == 0) {
			return null;
		}
		byte[] keySeed = deviceUUIDBase64.getBytes();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(keySeed);
		keySeed = md.digest();
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		sr.setSeed(keySeed);
		kg.init(sr);
		SecretKey skey = kg.generateKey();
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skey);
		// The Base64 step before encryption is undone by decodeString at the end of decryptString.
		byte[] encryptedData = cipher.doFinal(Base64Coder.encodeString(clearText).getBytes());
		return new String(Base64Coder.encode(encryptedData));
	}

	/**
	 * Mirror of encryptString: Base64-decode, AES-decrypt with the key rebuilt from the same
	 * device id, then Base64-decode the plaintext. Returns null without a device id; a wrong key
	 * or bad input throws.
	 */
	private String decryptString(String cipherText) throws Exception {
		if (deviceUUIDBase64 == null || deviceUUIDBase64.length() == 0) {
			return null;
		}
		byte[] keySeed = deviceUUIDBase64.getBytes();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(keySeed);
		keySeed = md.digest();
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		sr.setSeed(keySeed);
		kg.init(sr);
		SecretKey skey = kg.generateKey();
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skey);
		byte[] decryptedData = Base64Coder.decode(cipherText);
		decryptedData = cipher.doFinal(decryptedData);
		return Base64Coder.decodeString(new String(decryptedData));
	}

	/**
	 * Picks a raw identifier in this order: the Wi-Fi MAC, CodeUtility's MAC lookup, the telephony
	 * device id, and finally a random UUID. It then turns the result into a name-based UUID, so
	 * the output always parses as a UUID.
	 */
	private String getUniqueString() {
		String u = null;
		WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			try {
				u = wm.getConnectionInfo().getMacAddress();
			} catch (Exception e) {}
		}
		// When the Wi-Fi manager reports this fixed address, the MAC is looked up through
		// CodeUtility instead.
		if (u != null && u.equals("02:00:00:00:00:00")) {
			u = CodeUtility.getWifiMacAddress();
		}
		// Falls through to telephony when the MAC is still null or empty; a SecurityException or a
		// missing service leads to a random UUID, which changes on every regeneration.
		if (u == null || u.length() <= 0) {
			TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				try {
					u = tm.getDeviceId();
				} catch (SecurityException e) {
					u = null;
				}
				if (u == null) {
					u = UUID.randomUUID().toString();
				}
			} else {
				u = UUID.randomUUID().toString();
			}
		}
		// UUID.nameUUIDFromBytes gives a version-3 (MD5) UUID, so the same raw id always maps to
		// the same UUID string.
		return UUID.nameUUIDFromBytes(u.getBytes()).toString();
	}
	
	public void setMessageProcessor(Handler.Callback processor) {
		this.messageProcessor = processor;
	}
		
	/**
	 * Passing null keeps the previous context; a non-null view also triggers loading of the
	 * context, package info and stored player data.
	 */
	public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
		this.glSurfaceView = glSurfaceView;
		if (this.glSurfaceView != null) {
			setApplicationContext(this.glSurfaceView.getContext());
		}
	}

	/**
	 * Reverses savePurchaseData: decryptString strips the outer Base64 layer, and decodeString
	 * then removes the inner one. Any exception, including a missing or unreadable stored value,
	 * yields null, and the Base64 mapping is reset in finally.
	 */
	public String loadPurchaseData() {
		String base64Data = getSharedPreferences().getString(SP_KEY_PURCHASE, null);
		String data = null;
		try {
			Base64Coder.setMapType(true);
			data = decryptString(base64Data);
			if (data != null) {
				data = Base64Coder.decodeString(data);
			}
		} catch (Exception e) {
			data = null;
		} finally {
			Base64Coder.setMapType(false);
		}
		Log(Log.DEBUG, String.format("loadPurchaseData : %s", data));
		return data;
	}
	
	/**
	 * Stores data Base64-encoded twice (once here, once inside encryptString) and then
	 * AES-encrypted, all with the Base64 mapping set to true.
	 */
	public void savePurchaseData(String data) {
		SharedPreferences sp = getSharedPreferences();
		// Null or empty data is stored as "", which loadPurchaseData turns into null.
		if (data == null || data.length() == 0) {
			sp.edit()
				.putString(SP_KEY_PURCHASE, "")
				.commit();
		} else {
			Base64Coder.setMapType(true);
			String base64Data = Base64Coder.encodeString(data);
			try {
				base64Data = encryptString(base64Data);
			} catch (Exception e) {
				// If encryption fails, null is written under the key, so the stored purchase data
				// is lost.
				base64Data = null;
			}
			Base64Coder.setMapType(false);
			sp.edit()
				.putString(SP_KEY_PURCHASE, base64Data)
				.commit();
			Log(Log.DEBUG, String.format("savePurchaseData : %s", data));
		}
	}
	
	/**
	 * Uses the application context, not the view's, so the singleton does not hold on to an
	 * activity. The version name stays null when the package lookup fails.
	 */
	private void setApplicationContext(Context context) {
		appContext = context.getApplicationContext();
		packageName = appContext.getPackageName();
		try {
			packageVersionName = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		getPlayerInfo();
		// Regenerate the device UUID when it matches this known shared value
		if (getDeviceUUID().equalsIgnoreCase("0f607264-fc63-38a9-ab9e-13c65db7cd3c")) {
			// Clearing the id sends the second getPlayerInfo down its regenerate path, which also
			// clears the stored cipher, so any remembered login is dropped. The Cocos2d-x integer
			// key records that this happened.
			SharedPreferences sp = getSharedPreferences();
			sp.edit()
				.putString(SP_KEY_UUID, "")
				.commit();
			getPlayerInfo();
			Cocos2dxHelper.setIntegerForKey("AndroidFakeMacAddress", 1);
		}
		// Tablets change DEVICE_STRING to "AndroidPad"; otherwise it stays "AndroidPhone".
		if (CodeUtility.isPad(context)) {
			DEVICE_STRING = "AndroidPad";
		}
	}
	
	/**
	 * Loads the device id, the remembered login and the Facebook token from preferences into
	 * fields, repairing whatever cannot be read. It must run after appContext is set, and the
	 * Base64 mapping stays set to true until the end.
	 */
	private void getPlayerInfo() {
		SharedPreferences sp = getSharedPreferences();
		String u = sp.getString(SP_KEY_UUID, null);
		Base64Coder.setMapType(true);
		try {
			// A missing value and one that does not decode to a valid UUID both take the catch
			// path and regenerate the id.
			if (u == null || u.length() == 0) {
				throw new Exception();
			}
			UUID.fromString(Base64Coder.decodeString(u));
		} catch (Exception e) {
			// A new id makes the old cipher undecryptable, so the cipher is cleared in the same
			// step.
			u = Base64Coder.encodeString(getUniqueString());
			sp.edit()
				.putString(SP_KEY_UUID, u)
				.commit();
			sp.edit()
				.putString(SP_KEY_CIPHER, "")
				.commit();
		}
		deviceUUIDBase64 = u;

		isRememberPassword = true;
		String c = sp.getString(SP_KEY_CIPHER, null);
		if (c != null && c.length() > 0) {
			try {
				c = decryptString(c);
				// The plaintext is id + account + "\t" + password, as written by
				// updateRememberedAccountPassword; with id "I", account "A" and password "P" it is
				// "IA\tP", and splitting the part after "I" gives ["A", "P"]. If it is shorter
				// than the id, or the prefix differs, the catch clears the cipher.
				String d = c.substring(0, deviceUUIDBase64.length());
				if (d.compareTo(deviceUUIDBase64) != 0) {
					throw new Exception();
				}
				String[] ap = c.substring(deviceUUIDBase64.length()).split("\t");
				if (ap != null) {
					if (ap.length > 0) {
						accountBase64 = ap[0];
					}
					if (ap.length > 1) {
						passwordBase64 = ap[1];
					}
				}
			} catch (Exception e) {
				sp.edit()
					.putString(SP_KEY_CIPHER, "")
					.commit();
			}
		}
		
		facebookToken = sp.getString(SP_KEY_FACEBOOK_TOKEN, null);
		facebookExpireTime = sp.getLong(SP_KEY_FACEBOOK_EXPIRE, 0);

		// When a token is stored but no Facebook session is active yet, a new session is created
		// and made active, so later session lookups find one.
		if (facebookToken != null && facebookToken.length() > 0) {
			if (Session.getActiveSession() == null) {
				Session fbSession = new Session(appContext);
				Session.setActiveSession(fbSession);
			}
		}
		Base64Coder.setMapType(false);
	}

	/**
	 * Looks for "<shop dir>/shop/<itemName>.png" and returns null when the file does not exist.
	 */
	public File getShopFile(String itemName) {
		File shopDir = getShopDir();
		File shopFile = new File(shopDir, String.format("/shop/%s.png", itemName));
		if (!shopFile.exists()) {
			shopFile = null;
		}
		return shopFile;
	}
	
	public File getShopDir() {
		return appContext.getDir("shop", Context.MODE_PRIVATE);
	}
	
	/**
	 * The account is trimmed but the password is not; both must be non-null. The in-memory fields
	 * are updated even when encryption fails, and in that case "" is stored, which getPlayerInfo
	 * treats as nothing remembered.
	 */
	public void updateRememberedAccountPassword(String account, String password) {
		SharedPreferences sp = getSharedPreferences();
		Base64Coder.setMapType(true);
		accountBase64 = Base64Coder.encodeString(account.trim());
		passwordBase64 = Base64Coder.encodeString(password);
		String cipherText = "";
		try {
			// Prefixing the device id lets getPlayerInfo confirm that the decrypted text belongs
			// to this device before it splits it.
			cipherText = encryptString(String.format("%s%s\t%s", deviceUUIDBase64, accountBase64, passwordBase64));
		} catch (Exception e) {}
		sp.edit()
			.putString(SP_KEY_CIPHER, cipherText)
			.commit();
		Base64Coder.setMapType(false);
	}

	/**
	 * Updates the fields and writes both values in a single commit.
	 */
	public void updateFacebookTokenAndExpire(String token, long expireTime) {
		SharedPreferences sp = getSharedPreferences();
		facebookToken = token;
		facebookExpireTime = expireTime;
		sp.edit()
			.putString(SP_KEY_FACEBOOK_TOKEN, facebookToken)
			.putLong(SP_KEY_FACEBOOK_EXPIRE, facebookExpireTime)
			.commit();
	}
	
	/**
	 * Returns "" before any device id has been loaded.
	 */
	public String getDeviceUUID() {
		String uuid = "";
		if (deviceUUIDBase64 != null) {
			Base64Coder.setMapType(true);
			uuid = Base64Coder.decodeString(deviceUUIDBase64);
			Base64Coder.setMapType(false);
		}
		return uuid;
	}
	
	public String getRememberedAccount() {
		String account = "";
		if (accountBase64 != null) {
			Base64Coder.setMapType(true);
			account = Base64Coder.decodeString(accountBase64);
			Base64Coder.setMapType(false);
		}
		return account;
	}

	/**
	 * Returns "" unless a password is stored and isRememberPassword is set.
	 */
	public String getRememberedPassword() {
		String password = "";
		if (passwordBase64 != null && isRememberPassword) {
			Base64Coder.setMapType(true);
			password = Base64Coder.decodeString(passwordBase64);
			Base64Coder.setMapType(false);
		}
		return password;
	}
	
	public String getFacebookToken() {
		return facebookToken;
	}
	
	public long getFacebookExpireTime() {
		return facebookExpireTime;
	}
	
	/**
	 * True as soon as any network reports connected or connecting; any exception, such as a
	 * missing service, leaves it false.
	 */
	public boolean getNetworkStatus() {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo[] activeNetworks = cm.getAllNetworkInfo();
			for (NetworkInfo ni : activeNetworks) {
				if (ni != null && ni.isConnectedOrConnecting()) {
					connected = true;
					break;
				}
			}
		} catch (Exception e) {}
		return connected;
	}

	public final GetHost getGetHost() {
		return getHost;
	}
	
	public final DataProcess getDataProcess() {
		return dataProcess;
	}
	
	public final ZenteFenStore getZenteFenStore_() {
		return zenteFenStore;
	}
	
	public final PingData getPingData() {
		return pingData;
	}
	
	public final Reconnector getReconnector() {
		return reconnector;
	}
	
	public final LobbyInfo getLobbyInfo() {
		return lobbyInfo;
	}

	/**
	 * Implemented in native code. The two notify callbacks receive the nativeTarget and
	 * nativeObject handles unchanged from the download helpers.
	 */
	static native void nativeNotifyReadFileFromHttpURL(byte [] data, long length, long nativeTarget, long nativeObject);
	public static native void notifyReadFileFromHttpURLDone(byte [] data, int length, long nativeTarget);
	static native void nativeTwitterDidLogin();
	public static native void setIsEnableAutoLogin(boolean isAutoLogin);
	public static native void nativeSwitchToLobbyScene();
	public static native void facebookDidLogin();
	public static native void nativeExitGame();
	public static native void setProfileDataStatusFlagToThree();
	public static native void updateProfilePicItem();
	public static native void setNeedRefreshLobby(int t);
	static native void nativeNotifyWriteFileFromHttpURL(int success, long nativeTarget, long nativeObject);

	/**
	 * Found by reflection and called only on Honeycomb or later; with a null Paint. Any failure is
	 * ignored, and the view keeps its layer type.
	 */
	public static void setViewLayerTypeHardwareAccelerated(View view, boolean hardwareAccelerated) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				final Class<?>[] params = { int.class, Paint.class };
				final Object[] arguments = { hardwareAccelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null };
				final Method m = Class.forName("android.view.View").getMethod("setLayerType", params);
				m.invoke(view, arguments);
			} catch (Exception e) {}
		}
	}	
		
	/**
	 * Returns null when decoding fails; a malformed escape also sends a debug log containing the
	 * input and the error message.
	 */
	public static String URLDecode(String str) {
		String res = null;
		try {
			res = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
			DebugLog.sendDebugLog(
					GameInstance.getSharedInstance().getPackageName(),
					GameInstance.getSharedInstance().getVersionName(),
					String.format(
							"%s\n%s",
							str,
							e.getLocalizedMessage()));			
		}
		return res;
	}

	/**
	 * The "\A" delimiter makes Scanner return the whole stream as one token. An empty stream or
	 * any error gives null, and the stream is not closed here.
	 */
	public static String getStringFromInputStream(InputStream is) {
		String result = null;
		try {
			result = new Scanner(is).useDelimiter("\\A").next();
		} catch (Exception e) {}
		return result;
	}

	public static boolean checkIsVaildEmail(String emailString) {
		final String EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(emailString);
		return matcher.matches();
	}

	/**
	 * One or more ASCII digits only, so "+886" and "" both fail.
	 */
	public static boolean checkIsValidPhone(String phoneNumber) {
		final String phonePattern = "[0-9]+";
		Pattern pattern = Pattern.compile(phonePattern);
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}

	/**
	 * One or more uppercase ASCII letters only, so "AbC" fails.
	 */
	public static boolean checkIsValidVerifyCode(String verifyCode) {
		final String verifyCodePattern = "[A-Z]+";
		Pattern pattern = Pattern.compile(verifyCodePattern);
		Matcher matcher = pattern.matcher(verifyCode);
		return matcher.matches();
	}
	
	/**
	 * Messages are looked up by ordinal through valueOf(int), so moving or inserting constants
	 * changes which int value means which message.
	 */
	public enum ZenteFenMessages {
		GAME_LOGIN_FACEBOOK,
		GAME_LOGOUT_FACEBOOK,
		GAME_LOGIN_YAHOO,
		GAME_LOGOUT_YAHOO,
		GAME_LOGIN_YAHOO_RESULT,
		GAME_LOGIN_TWITTER,
		GAME_LOGOUT_TWITTER,
		GAME_SHOW_UPDATE_DIALOG,
		GAME_SHOW_LOGIN_FAIL_DIALOG,
		GAME_SHOW_LOGOUT_DIALOG,
		GAME_SHOW_EXITGAME_DIALOG,
		GAME_SHOW_RATING_DIALOG,
		GAME_SHOW_LOADING_WINDOW1,
		GAME_SHOW_DATE_PICKER,
		GAME_LOGOUT_CONFIRM,
		GAME_LOGOUT_CONFIRM2,
		GAME_EXIT_CONFIRM,
		GAME_START_CENTER,
		GAME_START_CENTER_MOREGAME,
		GAME_LAUNCH_WEB_BROWSER,
		COCOS2D_MESSAGE_WEBVIEW_REFRESH,
		COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY,
		COCOS2D_MESSAGE_WEBVIEW_SET_MARGINS,
		COCOS2D_MESSAGE_WEBVIEW_SET_FRAMES,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY,
		COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME,
		VERIFY_OPEN_COUNTRY,
		OPTION_UPLOAD_PHOTO_START,
		OPTION_UPLOAD_PHOTO_FINISH,
		LOADING_TIMEOUT,
		PURCHASE_PROGRESS_SHOW,
		PURCHASE_GOOGLE_IAB_SETUP,
		PURCHASE_GOOGLE_IAB_RESULT,
		PURCHASE_TRY_TO_CONSUME,
		PURCHASE_MEASY_RESULT,
		PURCHASE_JSCMD_BROWSER,
		// JS command set coin
		PURCHASE_JSCMD_SET_MONEY,
		PURCHASE_JSCMD_SMSAPP,
		PURCHASE_JSCMD_GOOGLE_IAB,
		PURCHASE_JSCMD_MEASY,
		PURCHASE_JSCMD_DEL_PURCHASE,
		PURCHASE_JSCMD_CONSUME_PURCHASE,
		PURCHASE_JSCMD_GO_PLAY,
		PURCHASE_JSCMD_REQUEST_DRT,
		PURCHASE_JSCMD_AUTO_FETSMS,
		PURCHASE_CLOSE_POPWINDOW,
		PURCHASE_OPEN_TEACHWINDOW,
		// 邀請好友 WhatsApp
		INVITE_USE_WHATSAPP,
		// 邀請好友 Line
		INVITE_USE_LINE,
		// 邀請好友 Facebook
		INVITE_USE_FACEBOOK,
		// Appier 相關訊息
		APPIER_ADD_EVENT,
		APPIER_ADD_PURCHASE_VALUE,
		// Google 再行銷
		GOOGLE_REMARKETING,
		LOCAL_PUSH_NOTIFICATION_ADD,
		LOCAL_PUSH_NOTIFICATION_REMOVE,
		LOCAL_PUSH_NOTIFICATION_REMOVEALL,
		ZENTEFEN_MESSAGES_NULL;

		/**
		 * Any index outside 0..values().length-1, including a negative one, maps to
		 * ZENTEFEN_MESSAGES_NULL instead of throwing.
		 */
		public static ZenteFenMessages valueOf(int index) {
			ZenteFenMessages tm = null;
			try {
				tm = values()[index];
			} catch (ArrayIndexOutOfBoundsException e) {
				tm = ZENTEFEN_MESSAGES_NULL;
			}
			return tm;
		}
	}

	/**
	 * Unpacks the HelpPages.zip asset into the files directory on a background thread, at most
	 * once per app version. The stored version marker is written only after a full extraction, so
	 * a failed extraction is retried on the next call.
	 */
	public void extractHtmlPack() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = getSharedPreferences();
				String helpPagesVersion = sp.getString(SP_KEY_HTML, "0.0");
				String helpPagesDir = appContext.getFilesDir().getAbsolutePath() + "/html";
				String filesDir = appContext.getFilesDir().getAbsolutePath();
				File htmlDir = new File(helpPagesDir);
				// Skips the work when the html directory exists and the stored version equals the
				// current one; it then rewrites the same version.
				if (htmlDir.isDirectory() && htmlDir.exists() && helpPagesVersion.compareTo(packageVersionName) == 0) {
					sp.edit()
						.putString(SP_KEY_HTML, packageVersionName)
						.commit();
					return;
				} else {
					// Otherwise any old html directory is deleted first, so files removed from the
					// pack do not linger.
					deleteRecursive(htmlDir);
				}

				try {
					// Entries are unpacked relative to the files directory; any entry whose path
					// resolves outside it is skipped.
					ZipInputStream zis = new ZipInputStream(appContext.getAssets().open("HelpPages.zip"));
					ZipEntry ze;

					while ( null != (ze = zis.getNextEntry()) ) {
						if ( ze.isDirectory() ) {
							File dirCreate = new File( filesDir , ze.getName() );
							if (isInsideDirectory(new File(filesDir), dirCreate)) {
								dirCreate.mkdirs();
							}
						} 
						else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte buffer[] = new byte[1024];

							int count;
							while ((count = zis.read(buffer)) != -1) {
								baos.write(buffer, 0, count);
							}
							File entryFile = new File( filesDir , ze.getName() );
							byte[] bytes = baos.toByteArray();
							if (isInsideDirectory(new File(filesDir), entryFile)) {
								FileOutputStream fos = new FileOutputStream(entryFile);

								fos.write(bytes);
								fos.close();
							}
						}
					}
					zis.closeEntry();
					zis.close();
				} catch (IOException e) {
					return;
				}
				// Reached only when every entry was written without an IOException.
				sp.edit()
					.putString(SP_KEY_HTML, packageVersionName)
					.commit();
			}
			
		}, "HtmlThread").start();
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first: with base
	 * "/d/files", the entry "../x" becomes "/d/x" and is rejected.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The appended separator keeps a sibling such as "/d/files2" from passing the prefix test.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Deletes children before their parent, because File.delete removes only empty directories. A
	 * path that does not exist is simply skipped.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}
	
	/**
	 * Returns a file: URI string for fileName inside the named private app directory, creating
	 * that directory if needed.
	 */
	public String getUserSpacePath(String pathName, String fileName) {
		return new File(appContext.getDir(pathName, Context.MODE_PRIVATE), fileName).toURI().toString();
	}

	public static HashMap<String, String> getInstallReferrerValues() {
		return ZenteFenInstallReferrer.getInstallReferrerValues(getSharedInstance().appContext);
		
	}
	
	/**
	 * Returns "" when the install referrer has no "enc" value.
	 */
	public String getInstallReferrerEnc() {
		String encString = getInstallReferrerValues().get("enc");
		if (encString == null) {
			encString = "";
		}
		return encString;
	}

	/**
	 * Passes every handler message to the installed processor. With no processor set, or when it
	 * throws, the message counts as not handled and false is returned.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		try {
			handled = messageProcessor.handleMessage(msg);
		} catch (Exception e) {}
		return handled;
	}
	
}
