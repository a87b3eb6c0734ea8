/*
 * Turns a Base64 SEC1 EC private key into a BCECPrivateKey wrapped in SparkECPrivateKey. The SEC1
 * structure is rewrapped as a PKCS#8 PrivateKeyInfo under the id-ecPublicKey algorithm, because
 * the SC KeyFactory takes a PKCS8EncodedKeySpec. DER that cannot be parsed surfaces as IOException
 * from fromByteArray.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;
import cn.com.ixvolio.jcee.utils.codec.binary.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.sec.ECPrivateKey;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;

public class PrivateKeyBuilder {

	/**
	 * @param base64 SEC1 ECPrivateKey (RFC 5915) of an SM2 key; without parameters the curve is sm2p256v1
	 */
	public static SparkECPrivateKey buildSparkECPrivateKey(String base64) throws IOException, InvalidKeyException {
		ECPrivateKey sec1 = ECPrivateKey.getInstance(ASN1Primitive.fromByteArray(Base64.decodeBase64(base64)));
		// Curve parameters present in the key itself win over the default.
		ASN1Encodable curve = sec1.getParameters() == null ? GMObjectIdentifiers.sm2p256v1 : sec1.getParameters();
		// The parsed SEC1 structure goes in unchanged as the private key field, so the key value
		// and any embedded public key are kept.
		PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve), sec1);
		try {
			KeyFactory factory = KeyFactory.getInstance("EC", "SC");
			return new SparkECPrivateKey((BCECPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded())));
		} catch (GeneralSecurityException e) {
			// Failures to look up the factory or to build the key become InvalidKeyException.
			throw new InvalidKeyException(e);
		}
	}
}
