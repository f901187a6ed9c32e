/*
 * Stand-in for the ColdFusion server's KeystoreUtils: adding and removing the BouncyCastle provider.
 */
package coldfusion.util;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class KeystoreUtils {

	private KeystoreUtils() {
	}

	public static synchronized void addBCProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static synchronized void removeBCProvider() {
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
	}
}
