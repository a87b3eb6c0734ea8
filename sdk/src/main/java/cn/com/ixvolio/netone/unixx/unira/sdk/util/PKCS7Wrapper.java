/*
 * Signs text into PEM-wrapped PKCS#7 and reads the content back out of such packages. Each
 * constructor takes a signing certificate and private key, either as Base64 strings (through the
 * generic or the SM2 path) or as ready objects, and prepares one PKCS7Signature with them.
 * pkcs7Pack feeds UTF-8 bytes to that signer and wraps the Base64 result in PEM lines. pkcs7Unpack
 * strips the PEM markers and passes the rest to a separate verifier instance.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk.util;

import cn.com.ixvolio.jcee.common.impl.key.SparkECPrivateKey;
import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.common.impl.utils.PrivateKeyBuilder;
import cn.com.ixvolio.jcee.common.impl.x509.SM2X509Certificate;
import cn.com.ixvolio.jcee.utils.PrivateKeyGenerator;
import cn.com.ixvolio.jcee.utils.codec.binary.Base64;
import cn.com.ixvolio.netone.unixx.unira.sdk.exception.UniraClientException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

public class PKCS7Wrapper {
    private X509Certificate signCert = null;
    private PrivateKey privateKey = null;

    /**
     * Line breaks in generated PEM follow the platform, e.g. "\r\n" on Windows.
     */
    private static final String separator = System.getProperty("line.separator");

    private static final String PKCS7_HEADER = "-----BEGIN PKCS7-----";
    private static final String PKCS7_END = "-----END PKCS7-----";

    private PKCS7Signature pkcs7Signature ;
    /**
     * Created at field initialisation, so every constructor has a verifier.
     */
    private PKCS7Signature verifier = new PKCS7Signature();

    public PKCS7Wrapper(String cert, String prvKey) throws UniraClientException {
        init(cert, prvKey);
    }

    public PKCS7Wrapper(String cert, String prvKey, boolean isSm2) throws UniraClientException {
        init(cert, prvKey, isSm2);
    }

    /**
     * Failures here are printed rather than thrown, so construction always completes.
     */
    public PKCS7Wrapper(X509Certificate cert, PrivateKey prvKey){
        this.signCert   = cert;
        this.privateKey = prvKey;

        try{
            pkcs7Signature = new PKCS7Signature();
            pkcs7Signature.initSign(privateKey);
            pkcs7Signature.addSigner(signCert);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private PKCS7Wrapper() {
    }

    /**
     * Wraps key and certificate parsing failures in UniraClientException with the original as the
     * cause; the signer is set up only after both parse.
     */
    private void init(String cert, String prvKey) throws UniraClientException {
        try {
            signCert = CertificateConverter.fromBase64(cert);
            privateKey = PrivateKeyGenerator.generate(prvKey);

            pkcs7Signature = new PKCS7Signature();
            pkcs7Signature.initSign(privateKey);
            pkcs7Signature.addSigner(signCert);

        } catch (InvalidKeySpecException e) {
            throw new UniraClientException("failed to generate private key", e);
        } catch (CertificateException e) {
            throw new UniraClientException("failed to construct certificate", e);
        }
    }

    private void init(String cert, String prvKey, boolean isSm2) throws UniraClientException{
        // The SM2 path decodes the certificate with SM2X509Certificate and builds the key with
        // PrivateKeyBuilder, then sets up the signer the same way; false falls back to the generic
        // init.
        if(isSm2){
            try {
                signCert = SM2X509Certificate.decode(Base64.decodeBase64(cert));
                SparkECPrivateKey sparkECPrivateKey = PrivateKeyBuilder.buildSparkECPrivateKey(prvKey);
                this.privateKey = sparkECPrivateKey.getECPrivateKey();

                pkcs7Signature = new PKCS7Signature();
                pkcs7Signature.initSign(this.privateKey);
                pkcs7Signature.addSigner(signCert);

            } catch (CertificateException e) {
                throw new UniraClientException("failed to construct certificate", e);
            } catch (IOException e) {
                throw new UniraClientException("failed to generate private key", e);
            } catch (InvalidKeyException e) {
                throw new UniraClientException("failed to generate private key", e);
            }
        }else {
            this.init(cert,prvKey);
        }
    }

    /**
     *
     * @param data
     * @return PEM格式 pkcs7数据，Base64编码，包含包头包尾
     * @throws UniraClientException
     */
    public String pkcs7Pack(String data) throws UniraClientException {
        try {
            // Any failure is printed and rethrown as UniraClientException carrying its message.
            pkcs7Signature.update(data.getBytes("utf-8"));

            return toPkcs7PEM(new String(org.spongycastle.util.encoders.Base64.encode(pkcs7Signature.sign())));
        } catch (Exception e) {
            e.printStackTrace();
            throw new UniraClientException(e.getMessage(), e);
        }
    }

    public String pkcs7Unpack(String data) throws UniraClientException {
        String rawData = toPkcs7Raw(data);

        try {
            // Only the PEM markers are removed, so line breaks stay in the string given to verify.
            // A false result and any thrown error both surface as UniraClientException.
            if (!verifier.verify(rawData)) {
                throw new UniraClientException("PKCS7包验证失败");
            }
        } catch (Exception e) {
            throw new UniraClientException(e.getMessage(), e);
        }

        return new String(verifier.getPrimaryContent());
    }

    private String toPkcs7PEM(String rawPkcs7) {
        StringBuilder builder = new StringBuilder(PKCS7_HEADER);
        builder.append(separator);

        // Splits the Base64 into 64-character lines; e.g. 150 characters give two full lines plus
        // a 22-character line, each ending in the separator.
        int lineLength = 64;
        int lines = rawPkcs7.length()/lineLength;
        for(int i=0;i<lines;i++){
            builder.append(rawPkcs7.substring(i*lineLength, (i+1)*lineLength));
            builder.append(separator);
        }

        // The remainder is skipped when the length is an exact multiple of 64, so no empty line is
        // added.
        if(rawPkcs7.length() != lines*lineLength) {
            builder.append(rawPkcs7.substring(lines*lineLength));
            builder.append(separator);
        }

        builder.append(PKCS7_END);
        builder.append(separator);

        return builder.toString();
    }

    private String toPkcs7Raw(String pemPkcs7) {
        return pemPkcs7.replace(PKCS7_HEADER, "").replace(PKCS7_END, "");
    }
}
