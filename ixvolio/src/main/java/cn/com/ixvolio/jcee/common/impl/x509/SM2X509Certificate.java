/*
 * Builds an X509CertificateObject straight from DER through the ASN.1 Certificate structure,
 * without a CertificateFactory. The constructor is private, so decode is the only way to create
 * one.
 */
package cn.com.ixvolio.jcee.common.impl.x509;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.jce.provider.X509CertificateObject;

public class SM2X509Certificate extends X509CertificateObject {

	private SM2X509Certificate(Certificate certificate) throws CertificateParsingException {
		super(certificate);
	}

	public static SM2X509Certificate decode(byte[] der) throws CertificateException {
		try {
			return new SM2X509Certificate(Certificate.getInstance(der));
		} catch (RuntimeException e) {
			// Malformed DER raises runtime errors in getInstance, which are rethrown as
			// CertificateParsingException.
			throw new CertificateParsingException(e);
		}
	}
}
