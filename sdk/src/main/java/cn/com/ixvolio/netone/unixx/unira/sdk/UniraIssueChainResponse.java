/*
 * Reads the reply to a chained client request, whose item list holds one action/response pair per
 * step. The constructor walks the pairs once: the approve step supplies the client id, and the
 * issue/install step supplies both certificates and the encryption key blob. When the base class
 * marks the reply failed, nothing is read and all four fields stay null.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * define the response of client issue chain
 */
public class UniraIssueChainResponse extends UniraResponse {
    private String clientId;
    private String signatureCertificate;
    private String encryptionCertificate;
    private String encKey;

    public UniraIssueChainResponse(Map responseMap) {
        super(responseMap);

        if (!failed) {
            List<Map> responseMapList = (ArrayList<Map>) getResponse().get("item");
            Map response = null;
            // Steps with other actions are ignored, and if an action repeats, the later pair
            // overwrites the fields.
            for (Map m : responseMapList) {
                String action = (String) m.get("action");
                response = (Map) m.get("response");
                if ("/client/approve".equals(action))
                    clientId = (String) response.get("clientid");
                else if ("/client/issue/install".equals(action)) {
                    Map map = (Map) response.get("data");
                    signatureCertificate = (String) map.get("certificatea");
                    encryptionCertificate = (String) map.get("certificatee");
                    encKey = (String) map.get("ekeyblob");
                }
            }
        }
    }

    public String getClientId() {
        return clientId;
    }

    public String getSignatureCertificate() {
        return signatureCertificate;
    }

    public String getEncryptionCertificate() {
        return encryptionCertificate;
    }

    public String getEncKey() {
        return encKey;
    }
}
