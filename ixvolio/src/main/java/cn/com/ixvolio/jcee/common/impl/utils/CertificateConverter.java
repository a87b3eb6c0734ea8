/*
 * Parses a Base64 DER X.509 certificate with the CertificateFactory of the SC provider.
 */
package cn.com.ixvolio.jcee.common.impl.utils;

import cn.com.ixvolio.jcee.utils.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateConverter {

	public static X509Certificate fromBase64(String base64) throws CertificateException {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", "SC");
			return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(base64)));
		} catch (NoSuchProviderException | RuntimeException e) {
			throw new CertificateException(e);
		}
	}
}
