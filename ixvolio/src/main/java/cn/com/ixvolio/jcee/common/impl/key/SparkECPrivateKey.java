/*
 * Wraps a BCECPrivateKey, such as one from PrivateKeyBuilder, and returns the same reference from
 * its getter.
 */
package cn.com.ixvolio.jcee.common.impl.key;

import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;

public class SparkECPrivateKey {

	private BCECPrivateKey ecPrivateKey;

	public SparkECPrivateKey(BCECPrivateKey ecPrivateKey) {
		this.ecPrivateKey = ecPrivateKey;
	}

	public BCECPrivateKey getECPrivateKey() {
		return ecPrivateKey;
	}
}
