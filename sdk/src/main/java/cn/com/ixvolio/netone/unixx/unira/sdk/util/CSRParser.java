/*
 * Reads fields from a Base64-encoded PKCS#10 certificate request: the subject name as a string,
 * and a device ID stored in a subjectAltName extension inside the request's extensionRequest
 * attribute. The device-ID search walks the attribute values, then the extension sequences, then
 * each extension's OID. It hands the matching extension's encoded value to extractDeviceID, which
 * unwraps nested ASN.1 down to the string.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk.util;

import java.io.IOException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DLSequence;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

public class CSRParser {
    public static String getSubjectFromRequest(String b64CSR) throws IOException {
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(b64CSR));

        return p10.getSubject().toString();
    }

    public static String getDeviceIDFromExtensionRequest(String b64CSR) throws IOException {
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(b64CSR));
        // With no extensionRequest attribute this returns null at once. A request that has the
        // attribute but no subjectAltName falls through to the null at the end.
        Attribute[] attrs = p10.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        if(attrs.length == 0)
            return null;

        for(Attribute attr : attrs) {
            DERSet derSet = (DERSet)attr.getAttrValues();
            for(int i=0;i<derSet.size();i++) {
                DERSequence sequence = (DERSequence)derSet.getObjectAt(i);
                for(int k=0;k<sequence.size();k++) {
                    DERSequence seq = (DERSequence)sequence.getObjectAt(k);
                    // Element 0 is the extension OID. The first subjectAltName found returns, so
                    // later extensions are not read.
                    ASN1Encodable ele = seq.getObjectAt(0);
                    if(ele instanceof ASN1ObjectIdentifier) {
                        ASN1ObjectIdentifier identifier = (ASN1ObjectIdentifier)ele;
                        if(identifier.equals(Extension.subjectAlternativeName)) {
                            return extractDeviceID(seq.getObjectAt(1));
                        }
                    }
                }
            }
        }

        return null;
    }

    private static String extractDeviceID(ASN1Encodable element) throws IOException {
        if(!(element instanceof DEROctetString))
            throw new IOException("invalid parameter! element is not DEROctectString!");

        // The octet string's content is parsed as a sequence. Its first element must be a tagged
        // object wrapping a sequence whose second element is a tagged octet string, and any other
        // shape fails one of these casts.
        ASN1Sequence deviceIDSequence = (ASN1Sequence)ASN1Sequence.fromByteArray(((DEROctetString)element).getOctets());
        DERTaggedObject altNameObj = (DERTaggedObject)deviceIDSequence.getObjectAt(0);
        DLSequence altNameSequence = (DLSequence)altNameObj.getObject();
        altNameObj = (DERTaggedObject)altNameSequence.getObjectAt(1);
        DEROctetString altString = (DEROctetString)altNameObj.getObject();
        // The ID bytes become text in the platform default charset.
        return new String(altString.getOctets());
    }
}
