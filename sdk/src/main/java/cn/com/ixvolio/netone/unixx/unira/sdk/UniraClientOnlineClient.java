/*
 * Client-record operations of the RA online API built on sendRecv: create, read, update, approve,
 * rewind or reject a client, get and set its CSR and CSE values, and issue certificates. Each
 * method builds a small parameter map, sends it to one action path and wraps the reply in a
 * response type. The genReq methods only build the map; add, approve and sce send what they build.
 * sceP12 also generates the key pair locally and returns a PKCS12 keystore built around the issued
 * certificate.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import cn.com.ixvolio.jcee.common.impl.key.KeyPairGenerator;
import cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.utils.codec.binary.Base64;
import cn.com.ixvolio.netone.unixx.unira.sdk.exception.UniraClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.util.TextUtils;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

public class UniraClientOnlineClient extends UniraClientOnline {

    public UniraClientOnlineClient(String baseUrl, String certValue, String privateKey) throws UniraClientException {
        super(baseUrl, certValue, privateKey);
    }

    public UniraClientOnlineClient(String baseUrl, String certValue, String privateKey, boolean isSm2) throws UniraClientException {
        super(baseUrl, certValue, privateKey, isSm2);
    }

    /**
     * Returns a wrapper holding the body under req, shaped {templateid: tplId, entityset: {item:
     * data}}, and the action path under action; add sends only the req part.
     */
    public Map genReqAdd(String tplId, List<Map> data) {
        Map<String, Object> paraMap = new HashMap<>(2);
        Map<String, Object> itemMap = new HashMap<>(1);
        Map<String, Object> reqMap = new HashMap<>(2);
        itemMap.put("item", data);
        paraMap.put("templateid", tplId);
        paraMap.put("entityset", itemMap);
        reqMap.put("req", paraMap);
        reqMap.put("action", CLIENT_ADD_ACTION);
        return reqMap;
    }

    public UniraResponseClient add(String tplId, List<Map> data) throws UniraClientException {
        Map paraMap = genReqAdd(tplId, data);
        Map responseMap = sendRecv(CLIENT_ADD_ACTION, (Map) paraMap.get("req"));
        return new UniraResponseClient(responseMap);
    }

    public UniraResponseClient getById(String clientId) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientid", clientId);
        Map responseMap = sendRecv(CLIENT_GET_ACTION, paraMap);
        return new UniraResponseClient(responseMap);
    }

    /**
     * Same action as getById but identifies the client by certificate under clientcert instead of
     * clientid.
     */
    public UniraResponseClient getByCert(String clientCert) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientcert", clientCert);
        Map responseMap = sendRecv(CLIENT_GET_ACTION, paraMap);
        return new UniraResponseClient(responseMap);
    }

    /**
     * Sends the entries under entityset.item as add does, but identified by clientid rather than
     * templateid.
     */
    public UniraResponseClient update(String clientId, List<Map> data) throws UniraClientException {
        Map paraMap = new HashMap();
        Map itemMap = new HashMap();
        itemMap.put("item", data);
        paraMap.put("clientid", clientId);
        paraMap.put("entityset", itemMap);
        Map responseMap = sendRecv(CLIENT_UPDATE_ACTION, paraMap);
        return new UniraResponseClient(responseMap);
    }

    /**
     * Same req/action wrapper shape as genReqAdd, with only clientid in req.
     */
    public Map genReqApprove(String clientId) {
        Map<String, String> paraMap = new HashMap<>(1);
        Map<String, Object> reqMap = new HashMap<>(2);
        paraMap.put("clientid", clientId);
        reqMap.put("action", CLIENT_APPROVE_ACTION);
        reqMap.put("req", paraMap);
        return reqMap;
    }

    public UniraResponse approve(String clientId) throws UniraClientException {
        Map paraMap = genReqApprove(clientId);
        Map responseMap = sendRecv(CLIENT_APPROVE_ACTION, (Map) paraMap.get("req"));
        return new UniraResponse(responseMap);
    }

    public UniraResponse rewind(String clientId) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientid", clientId);
        Map responseMap = sendRecv(CLIENT_REWIND_ACTION, paraMap);
        return new UniraResponse(responseMap);
    }

    public UniraResponse reject(String clientId) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientid", clientId);
        Map responseMap = sendRecv(CLIENT_REJECT_ACTION, paraMap);
        return new UniraResponse(responseMap);
    }

    /**
     * Sends clientid and api to the gencsr action and wraps the reply as UniraResponseGencsr.
     */
    public UniraResponseGencsr issueGencsr(String clientId, String api) throws UniraClientException {
        Map requestMap = new HashMap();
        requestMap.put("clientid", clientId);
        requestMap.put("api", api);
        Map gencsrMap = sendRecv(CLIENT_ISSUE_GENCSR_ACTION, requestMap);
        return new UniraResponseGencsr(gencsrMap);
    }

    /**
     * Flattens servlet parameters: a parameter with exactly one value becomes that String, and one
     * with several stays a String array, so a single api=skf is read as "skf" by issueAjax. The
     * result is a new map, so issueAjax can add keys without touching the servlet's own map.
     */
    private Map issueAjaxParseRequest(HttpServletRequest request) {
        Map requestMap = request.getParameterMap();
        Map ajaxMap = new HashMap();
        Set keySet = requestMap.keySet();
        for (Iterator it = keySet.iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            Object value = requestMap.get(key);
            if (value instanceof String[]) {
                String[] items = (String[]) value;
                if (items.length == 1) {
                    ajaxMap.put(key, items[0]);
                } else {
                    ajaxMap.put(key, value);
                }
            } else {
                ajaxMap.put(key, value);
            }
        }
        return ajaxMap;
    }

    /**
     * Servlet entry point; every request parameter, including api, is forwarded to the install
     * action along with clientid and validity.
     */
    public UniraResponseCrt issueAjax(String clientId, String validity, HttpServletRequest request, boolean doubleCert) throws UniraClientException {
        Map requestMap = issueAjaxParseRequest(request);
        return issueAjax(clientId, validity, requestMap, doubleCert);
    }


    /**
     * Adds clientid and validity to requestMap in place, changing the caller's map. api must be a
     * String or the cast throws ClassCastException, and re-putting it turns a missing api into a
     * null entry.
     */
    public UniraResponseCrt issueAjax(String clientId, String validity, Map requestMap, boolean doubleCert) throws UniraClientException {
        String api = (String)requestMap.get("api");
        requestMap.put("clientid", clientId);
        requestMap.put("validity", validity);
        requestMap.put("api", api);
        // double certificate is only requested for the csp and skf APIs
        if (doubleCert && isDoubleCertApi(api)) {
            // For api skf this adds the entry skf -> {escort: yes}; for any other api doubleCert
            // has no effect.
            Map escort = new HashMap();
            escort.put("escort", "yes");
            requestMap.put(api,escort);
        }
        Map responseMap = sendRecv(CLIENT_ISSUE_INSTALL_ACTION, requestMap);
        return new UniraResponseCrt(responseMap);
    }
    /**
     * Exact, case-sensitive match; null gives false.
     */
    private boolean isDoubleCertApi(String api){
        return "csp".equals(api) || "skf".equals(api);
    }

    /**
     * Uses literal action paths, and the csr string is sent unchanged.
     */
    public UniraResponse setCsr(String clientId, String csr) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientid", clientId);
        paraMap.put("csr", csr);
        Map responseMap = sendRecv("/client/csr/set", paraMap);
        return new UniraResponse(responseMap);
    }

    public UniraResponse getCsr(String clientId) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientid", clientId);
        Map responseMap = sendRecv("/client/csr/get", paraMap);
        return new UniraResponse(responseMap);
    }

    public UniraResponse setCse(String clientId, String cse) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientid", clientId);
        paraMap.put("cse", cse);
        Map responseMap = sendRecv(CLIENT_CSE_SET, paraMap);
        return new UniraResponse(responseMap);
    }

    public UniraResponse getCse(String clientId) throws UniraClientException {
        Map paraMap = new HashMap();
        paraMap.put("clientid", clientId);
        Map responseMap = sendRecv(CLIENT_CSE_GET, paraMap);
        return new UniraResponse(responseMap);
    }

    /**
     * Builds the request body directly, without the req/action wrapper of genReqAdd. validity and
     * csr are left out when null, and api is put even when null. The escort entry follows the same
     * rule as issueAjax, e.g. api csp with doubleCrt true adds csp -> {escort: yes}.
     */
    public Map genReqSce(String tplId,List<Map> data,String api,String validity,String csr,boolean doubleCrt) {
        Map<String, Object> paraMap = new HashMap<>(6);
        Map<String, Object> itemMap = new HashMap<>(1);
        itemMap.put("item", data);
        paraMap.put("templateid", tplId);
        paraMap.put("entityset", itemMap);
        if(null != validity)
            paraMap.put("validity", validity);
        if(null != csr)
            paraMap.put("csr",csr);
        paraMap.put("api",api);
        if (doubleCrt && isDoubleCertApi(api)) {
            Map escort = new HashMap(1);
            escort.put("escort", "yes");
            paraMap.put(api,escort);
        }
        return paraMap;
    }

    /**
     * Sends what genReqSce builds to the sce action in one call and wraps the reply as a
     * certificate response.
     */
    public UniraResponseCrt sce(String tplId,List<Map> data,String api,String validity,String csr,boolean doubleCrt) throws UniraClientException {
        Map requestMap = genReqSce(tplId, data, api, validity, csr, doubleCrt);
        Map responseMap = sendRecv(CLIENT_SCE_ACTION, requestMap);
        return new UniraResponseCrt(responseMap);
    }


    /**
     * Issues a certificate for a key pair made here: only the CSR is sent, and the private key
     * ends up in the returned PKCS12 bytes. Exceptions from key generation, CSR building and
     * keystore handling propagate unwrapped alongside UniraClientException.
     */
    public byte [] sceP12(String tplId,List<Map> data,String api,String validity,boolean doubleCrt,String subject,String alias,String password,String algorithm) throws UniraClientException, IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, KeyStoreException, CertificateException {
        Security.addProvider(new BouncyCastleProvider());
        // load(null, null) initialises an empty keystore; setKeyEntry throws on a keystore that
        // was never loaded.
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        PrivateKey privateKey;
        PublicKey publicKey;
        // Only the exact string SM2 selects the EC path; any other value, e.g. sm2 or RSA, gives a
        // 2048-bit RSA key, and a null algorithm throws NullPointerException.
        if (algorithm.equals("SM2")) {
            KeyPair kp = KeyPairGenerator.generateBCECKeyPair();
            publicKey = kp.getPublic();
            privateKey = kp.getPrivate();
        } else {
            java.security.KeyPairGenerator keyPairGen = java.security.KeyPairGenerator.getInstance("RSA");
            keyPairGen.initialize(2048, new SecureRandom());
            KeyPair keyPair = keyPairGen.generateKeyPair();
            privateKey = keyPair.getPrivate();
            publicKey = keyPair.getPublic();
        }
        // To X500Name
        X500Name sub = new X500Name(subject);
        // Build PKCS10 CSR
        PKCS10CertificationRequest p10 = PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(sub, publicKey,privateKey);
        // The DER bytes of the CSR are Base64-encoded into the csr field that genReqSce expects.
        String csr = new String(Base64.encodeBase64(p10.getEncoded()));

        Map requestMap = genReqSce(tplId, data, api, validity, csr, doubleCrt);
        Map responseMap = sendRecv(CLIENT_SCE_ACTION, requestMap);
        UniraResponseCrt uniraResponseCrt = new UniraResponseCrt(responseMap);
        // Only the signature certificate is used, so the chain holds that one certificate and no
        // issuing certificates.
        X509Certificate x509Certificate = CertificateConverter.fromBase64(uniraResponseCrt.getSigCertificate());
        X509Certificate[] chain = {
                x509Certificate
        };
        // The same password protects both the key entry and the keystore; a null password throws
        // NullPointerException here.
        pkcs12.setKeyEntry(alias, privateKey , password.toCharArray() , chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkcs12.store(out, password.toCharArray());
        byte [] keyStoreData = out.toByteArray();
        out.close();

        return keyStoreData;
    }


    /**
     * Builds name/value entries with value cse-test, one per entity. An entity whose short name is
     * s_name gets two identical entries, because the unconditional block below also runs for it.
     */
    private static List<Map> generateClient(UniraResponseRA urRA){

        String shortNameOfName = "s_name";
        List<UniraResponseEntity> entitySet = urRA.getEntitySet();
        Map entity = null;
        String shortName = null;
        List<Map> enList = new ArrayList<>();
        for(UniraResponseEntity en : entitySet){
            shortName = en.getShortName();
            if(shortName!=null && shortName.equals(shortNameOfName)){
                entity = new HashMap();
                entity.put("name",en.getName());
                entity.put("value","cse-test");
                enList.add(entity);
            }
            entity = new HashMap();
            entity.put("name",en.getName());
            entity.put("value","cse-test");
            enList.add(entity);
        }
        return enList;
    }

    /**
     * Returns null for null or empty input; otherwise trims the ends and removes line feeds, e.g.
     * "MIIB\nAbCd\n" becomes "MIIBAbCd". All other text, including any header lines, stays in the
     * string.
     */
    public static String pemToBase64Certificate(String certificate){
        if(TextUtils.isEmpty(certificate) ){
            return null;
        }
        return certificate.trim().replace("\n", "");
    }

}
