/*
 * Reply for certificate lookup, issue and renew calls. The constructor accepts two shapes: a data
 * map holding the issued certificates and key blob, or an item list of certificate records, in
 * which the first record supplies the signature and encryption certificates. Both shapes end in
 * issueMap, which init reads into the three string fields. generateAjaxResponse turns those
 * fields, or the error messages, into JSON.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import cn.com.ixvolio.netone.unixx.unira.sdk.entity.UniraCertificate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * define the responses of certificate apis
 */
public class UniraResponseCrt extends UniraResponse {
    private Map issueMap = null;
    private String sigCertificate;
    private String encCertificate;
    private String encKey;
    private List<UniraCertificate> uniraCertificateList = new ArrayList<>();

    public UniraResponseCrt(Map responseMap) {
        super(responseMap);
        if (!(failed)) {
            issueMap = (Map) getResponse().get("data");
            if (null == issueMap) {
                // The item list is read only when there is no data map, so a reply that has both
                // uses data and leaves the certificate list empty.
                ArrayList items = (ArrayList) getResponse().get("item");
                if (null != items) {
                    Map item = (Map) items.get(0);
                    UniraCertificate uc = new UniraCertificate(item);
                    uniraCertificateList.add(uc);
                    // This map has no ekeyblob key, so lookups through item leave encKey null;
                    // with three items the list holds all three, and the signature and encryption
                    // certificates come from the first.
                    issueMap = new HashMap(2);
                    issueMap.put("certificatea", uc.getSignatureCertificate());
                    issueMap.put("certificatee", uc.getEncryptionCertificate());
                    for (int i = 1; i < items.size(); i++) {
                        uc = new UniraCertificate((Map) items.get(i));
                        uniraCertificateList.add(uc);
                    }
                }
            }
            if (null != issueMap) {
                init();
            }
        }
    }

    private void init() {

        sigCertificate = (String) issueMap.get("certificatea");
        encCertificate = (String) issueMap.get("certificatee");
        encKey = (String) issueMap.get("ekeyblob");
    }

    public String getSigCertificate() {
        return sigCertificate;
    }

    public String getEncCertificate() {
        return encCertificate;
    }

    public String getEncKey() {
        return encKey;
    }

    public String generateAjaxResponse() {
        Map respMap = new HashMap();
        // serializeNulls keeps null fields as JSON null, so a success reply without a key blob
        // still has an ekeyblob key; a failure gives status 1 and the messages joined by
        // List.toString, and a success carries no status key.
        GsonBuilder gb = new GsonBuilder().serializeNulls();
        Gson gson = gb.create();
        if (isFailed()) {
            respMap.put("status", 1);
            respMap.put("error", getErrorMessages().toString());
            return gson.toJson(respMap);
        }
        respMap.put("certificatea", getSigCertificate());
        respMap.put("ekeyblob", getEncKey());
        respMap.put("certificatee", getEncCertificate());
        return gson.toJson(respMap);
    }

    public List<UniraCertificate> getUniraCertificateList() {
        return uniraCertificateList;
    }
}
