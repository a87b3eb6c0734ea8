/*
 * Encoding emits one unwrapped line; decoding uses the MIME decoder, which ignores line breaks.
 */
package cn.com.ixvolio.jcee.utils.codec.binary;

public class Base64 {

	public static byte[] encodeBase64(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decodeBase64(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
