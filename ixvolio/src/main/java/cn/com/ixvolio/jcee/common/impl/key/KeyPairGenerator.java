/*
 * Generates an EC key pair on the sm2p256v1 curve using the provider registered under the name SC.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

public class KeyPairGenerator {

	public static KeyPair generateBCECKeyPair() throws NoSuchAlgorithmException {
		// The name is fully qualified because this class shadows the JDK class. If SC is not
		// registered, getProvider returns null and getInstance throws IllegalArgumentException.
		java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC", Security.getProvider("SC"));
		try {
			generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		} catch (InvalidAlgorithmParameterException e) {
			// Curve errors are rethrown as NoSuchAlgorithmException, so callers catch one checked
			// type.
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
		return generator.generateKeyPair();
	}
}
