package standin;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

import org.junit.runner.notification.RunListener;

/**
 * Stand-in for the platform's "Crypto" security provider, which SDK 35 no longer has (a host
 * piece, not the project's): its SHA1PRNG hands on to the JDK's own, which is repeatable once seeded
 * before use. Register installs it for every run under Robolectric (surefire's listener), the
 * start's and the tests' alike.
 */
public class CryptoProvider extends Provider {
	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG handed on to the JDK's SUN provider");
		putService(new Service(this, "SecureRandom", "SHA1PRNG", Sha1Prng.class.getName(), null, null));
	}

	public static class Sha1Prng extends SecureRandomSpi {
		private final SecureRandom random;

		public Sha1Prng() throws GeneralSecurityException {
			random = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}

		@Override
		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return random.generateSeed(numBytes);
		}
	}

	public static class Register extends RunListener {
		public Register() {
			Security.addProvider(new CryptoProvider());
		}
	}
}
