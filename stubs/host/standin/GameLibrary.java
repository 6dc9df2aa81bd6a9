package standin;

import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Data.ProfileData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "game" (the game itself, which is not in the project), as
 * Robolectric shadows. Under Robolectric every native method of com.zentefen.texas returns its
 * type's default; these are the natives whose results the Java side uses.
 */
public class GameLibrary {
	@Implements(GetHost.class)
	public static class GetHostNatives {
		/** The game may rewrite the host lookup address; here it stays as it is. */
		@Implementation
		public static String getChangeUrl(String baseUrl) {
			return baseUrl;
		}
	}

	@Implements(ProfileData.class)
	public static class ProfileDataNatives {
		private static String sessionKey;

		@Implementation
		public static String getSessionKey() {
			return sessionKey;
		}

		@Implementation
		public static void setSessionKey(String key) {
			sessionKey = key;
		}
	}
}
