/*
 * Hashes bytes and returns the digest as lowercase hex; a null algorithm means SHA-256, which
 * gives 64 hex characters.
 */
package cn.com.ixvolio.jcee.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.util.encoders.Hex;

public class MessageDigestUtil {

	public static String digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm == null ? "SHA-256" : algorithm);
		return Hex.toHexString(md.digest(data));
	}
}
