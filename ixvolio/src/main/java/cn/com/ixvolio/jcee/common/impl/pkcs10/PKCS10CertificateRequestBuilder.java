/*
 * Builds a PKCS#10 certification request for a subject and public key and signs it through the SC
 * provider. The private key must pair with the public key, or the request's own signature will not
 * verify.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs10;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class PKCS10CertificateRequestBuilder {

	public static PKCS10CertificationRequest buildPKCS10CertificationRequest(X500Name subject, PublicKey publicKey, PrivateKey privateKey) throws InvalidKeyException {
		// An EC private key selects SM3withSM2; every other key type is signed with SHA256withRSA.
		String algorithm = privateKey instanceof ECKey ? "SM3withSM2" : "SHA256withRSA";
		try {
			return new JcaPKCS10CertificationRequestBuilder(subject, publicKey).build(new JcaContentSignerBuilder(algorithm).setProvider("SC").build(privateKey));
		} catch (OperatorCreationException e) {
			// Failures to create the signer reach callers as InvalidKeyException.
			throw new InvalidKeyException(e);
		}
	}
}
