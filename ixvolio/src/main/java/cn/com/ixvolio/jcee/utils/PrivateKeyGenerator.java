/*
 * Loads a Base64 PKCS#8 private key as RSA with the default KeyFactory.
 */
package cn.com.ixvolio.jcee.utils;

import cn.com.ixvolio.jcee.utils.codec.binary.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class PrivateKeyGenerator {

	public static PrivateKey generate(String base64Pkcs8) throws InvalidKeySpecException {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decodeBase64(base64Pkcs8));
			return KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (NoSuchAlgorithmException | RuntimeException e) {
			throw new InvalidKeySpecException(e);
		}
	}
}
