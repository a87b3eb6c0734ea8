/*
 * Produces and checks CMS SignedData with the content embedded. Signing is stateful. initSign and
 * addSigner set the key and certificate, update appends bytes to a buffer, and sign signs
 * everything buffered since the previous sign and then empties the buffer. verify decodes a Base64
 * message and checks its first signer against a certificate carried in that same message. On
 * success it keeps the embedded content for getPrimaryContent.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs7;

import cn.com.ixvolio.jcee.utils.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSSignerDigestMismatchException;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * PKCS#7 (CMS) SignedData with the data attached: SHA256withRSA for an RSA key, SM3withSM2 for an SM2 key.
 */
public class PKCS7Signature {

	private PrivateKey privateKey;
	private X509Certificate signer;
	/**
	 * Accumulates update calls, so update("fir") followed by update("st") signs "first".
	 */
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private byte[] primaryContent;

	public void initSign(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void addSigner(X509Certificate signer) {
		this.signer = signer;
	}

	public void update(byte[] b) {
		data.write(b, 0, b.length);
	}

	public byte[] sign() throws CMSException, OperatorCreationException, CertificateException, IOException {
		try {
			// The key type is tested through the ECKey interface, so any non-EC key takes the RSA
			// path.
			String algorithm = privateKey instanceof ECKey ? "SM3withSM2" : "SHA256withRSA";
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SC").build())
					.build(new JcaContentSignerBuilder(algorithm).setProvider("SC").build(privateKey), signer));
			// The signer certificate is embedded so that verify can find it by signer identifier
			// inside the message.
			generator.addCertificate(new JcaX509CertificateHolder(signer));
			// The true flag encapsulates the buffered bytes in the output, which lets verify
			// return them later.
			return generator.generate(new CMSProcessableByteArray(data.toByteArray()), true).getEncoded();
		} finally {
			// The reset runs even when signing throws, so the next message never includes bytes
			// from an earlier one.
			data.reset();
		}
	}

	public boolean verify(String base64) throws CMSException, OperatorCreationException, CertificateException {
		// The MIME decoder accepts both line-wrapped and single-line Base64.
		CMSSignedData signedData = new CMSSignedData(Base64.decodeBase64(base64));
		// Only the first signer is checked, and its certificate is looked up by the signer
		// identifier among the message's own certificates.
		SignerInformation signerInfo = signedData.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
		try {
			if (!signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(holder))) {
				return false;
			}
		} catch (CMSSignerDigestMismatchException e) {
			return false;
		}
		// This is set only after a successful check. After a false result, getPrimaryContent still
		// returns the content of the last successful verify, or null.
		primaryContent = (byte[]) signedData.getSignedContent().getContent();
		return true;
	}

	public byte[] getPrimaryContent() {
		return primaryContent;
	}
}
