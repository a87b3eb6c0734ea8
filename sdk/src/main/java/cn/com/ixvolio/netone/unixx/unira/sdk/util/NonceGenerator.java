/*
 * Makes a nonce by digesting 16 bytes from SecureRandom through MessageDigestUtil.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk.util;

import cn.com.ixvolio.jcee.utils.MessageDigestUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class NonceGenerator {
    public static String genNonce() {
        String nonce = null;

        SecureRandom random = new SecureRandom();
        byte[] byteArray = new byte[16];
        random.nextBytes(byteArray);

        try {
            nonce = MessageDigestUtil.digest(byteArray, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return nonce;
    }
}
