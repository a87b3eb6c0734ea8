/*
 * Base client for the RA online API. sendRecv fills in the caller's map, packs it to JSON through
 * PKCS7Wrapper and posts it as form field pkcs7. It then unwraps the reply, parses it back into a
 * map and checks that the reply carries the same nonce. Every public constructor builds the one
 * wrapper used in both directions. The last packed request stays in requestMessage, and subclasses
 * build their typed operations on sendRecv.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import cn.com.ixvolio.jcee.common.base.http.HttpException;
import cn.com.ixvolio.jcee.common.base.http.XHttpClientV2;
import cn.com.ixvolio.jcee.common.base.http.XHttpPoolingHttpClientConnectionManager;
import cn.com.ixvolio.jcee.common.base.http.XHttpRequestPost;
import cn.com.ixvolio.jcee.common.base.http.XHttpResponse;
import cn.com.ixvolio.netone.unixx.unira.sdk.exception.UniraClientException;
import cn.com.ixvolio.netone.unixx.unira.sdk.util.NonceGenerator;
import cn.com.ixvolio.netone.unixx.unira.sdk.util.PKCS7Wrapper;

import com.google.gson.Gson;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class UniraClientOnline {

    public final String GET_ACTION = "/crt/get";
    public final String REVOKE_ACTION = "/crt/revoke";
    public final String RECOVER_ACTION = "/crt/recover";
    public final String FREEZE_ACTION = "/crt/freeze";
    public final String UNFREEZE_ACTION = "/crt/unfreeze";
    public final String RENEW_ACTION = "/crt/renew";
    public final String GET_RA_ACTION = "/ra/get";
    public final String LIST_RA_ACTION = "/ra/list";
    public final String CLIENT_ADD_ACTION = "/client/add";
    public final String CLIENT_GET_ACTION = "/client/get";
    public final String CLIENT_UPDATE_ACTION = "/client/update";
    public final String CLIENT_APPROVE_ACTION = "/client/approve";
    public final String CLIENT_REWIND_ACTION = "/client/rewind";
    public final String CLIENT_REJECT_ACTION = "/client/reject";
    public final String CLIENT_ISSUE_GENCSR_ACTION = "/client/issue/gencsr";
    public final String CLIENT_ISSUE_INSTALL_ACTION = "/client/issue/install";
    public final String CLIENT_CSE_GET = "/client/cse/get";
    public final String CLIENT_CSE_SET = "/client/cse/set";
    public final String CHAIN_EXEC_ACTION = "/chain/exec";
    public final String CLIENT_SCE_ACTION = "/client/sce";

    public final String SUCCESS = "200";

    private String baseUrl;

    private PKCS7Wrapper pkcs7Wrapper = null;

    /**
     * Overwritten by each sendRecv call, so it holds whichever request was packed most recently on
     * this instance.
     */
    private String requestMessage;

    public UniraClientOnline(String baseUrl, String certValue, String privateKey) throws UniraClientException {
        this();
        this.baseUrl = baseUrl;
        pkcs7Wrapper = new PKCS7Wrapper(certValue, privateKey);
    }

    public UniraClientOnline(String baseUrl, String certValue, String privateKey, boolean isSm2) throws UniraClientException {
        this();
        this.baseUrl = baseUrl;
        pkcs7Wrapper = new PKCS7Wrapper(certValue, privateKey, isSm2);
    }

    public UniraClientOnline(String baseUrl, X509Certificate cert, PrivateKey privateKey) throws UniraClientException {
        this();
        this.baseUrl = baseUrl;
        pkcs7Wrapper = new PKCS7Wrapper(cert, privateKey);
    }

    /**
     * Runs before each constructor body builds the wrapper; Security.addProvider ignores a
     * provider whose name is already installed, so repeated construction does not add copies.
     */
    private UniraClientOnline() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Changes paraMap in place: version 1, a fresh nonce and the local request time overwrite any
     * caller values under those keys before Gson serialises the whole map. A null map throws
     * NullPointerException, not UniraClientException.
     */
    public String messagePack(Map paraMap) throws UniraClientException {
        if (paraMap == null) {
            throw new NullPointerException("参数为空");
        }
        paraMap.put("version", 1);
        paraMap.put("nonce", genNonce());
        paraMap.put("reqtime", genReqTime());
        Gson gson = new Gson();
        String jsonString = gson.toJson(paraMap);
        return pkcs7Wrapper.pkcs7Pack(jsonString);
    }

    public Map messageOpen(String data) throws UniraClientException {
        String jsonResponse = pkcs7Wrapper.pkcs7Unpack(data);
        Gson gson = new Gson();
        return filterDouble(gson.fromJson(jsonResponse, Map.class));
    }

    public Map sendRecv(String action, Map paraMap) throws UniraClientException {
        if (paraMap == null) {
            paraMap = new HashMap();
        }
        // Must come before the nonce check below, because messagePack writes the nonce into
        // paraMap and that stored value is what the reply is compared against.
        requestMessage = messagePack(paraMap);
        Map<String, Object> params = new HashMap<>();
        params.put("pkcs7", requestMessage.getBytes());
        XHttpRequestPost request = new XHttpRequestPost(rebuildRequestUrl(action));
        request.setParameters(params);

        XHttpClientV2 httpClient = new XHttpClientV2(XHttpPoolingHttpClientConnectionManager.getCloseableHttpClient());
        XHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(request);
            if (httpResponse.isFailed())
                throw new UniraClientException("请求服务端失败，错误代码:" + httpResponse.getErrorCode());
        } catch (HttpException e) {
            throw new UniraClientException(e.getMessage(), e);
        }
        String stringResponse = httpResponse.getStringResponse();
        if (stringResponse == null) {
            throw new UniraClientException("RA返回数据为空.");
        }
        Map ret = messageOpen(stringResponse);
        // Both nonces are compared as strings; a reply that unwrapped without error is still
        // rejected if it answers a different request.
        String returnNonce = ret.get("nonce").toString();
        String requestNonce = paraMap.get("nonce").toString();
        if(!returnNonce.equals(requestNonce)) {
            throw new UniraClientException("请求与响应的nonce值不一致." + requestNonce + " VS " + returnNonce);
        }
        return ret;
    }

    /**
     * Example: action /crt/get gives baseUrl followed by /online/api/crt/get?format=json.
     */
    private String rebuildRequestUrl(String action) {
        return baseUrl + "/online/api" + action + "?format=json";
    }

    private String genNonce() {
        return NonceGenerator.genNonce();
    }

    private String genReqTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return df.format(new Date());
    }

    /**
     * Gson parses every JSON number as Double, so a status 200 arrives as 200.0. This method walks
     * the map recursively and replaces each Double with its intValue, giving 200 and truncating
     * fractions (2.9 becomes 2). Maps inside lists are walked too, but a Double placed directly in
     * a list stays as it is. Putting values under keys that already exist leaves the key set
     * unchanged during the loop.
     */
    private Map filterDouble(Map map) {
        Set keySet = map.keySet();
        for (Object obj : keySet) {
            String key = (String) obj;
            Object v = map.get(key);
            if (v instanceof Double) {
                map.put(key, ((Double) v).intValue());
            } else if (v instanceof Map) {
                filterDouble((Map) v);
            } else if (v instanceof List) {
                List list = (List) v;
                for(Object item:list) {
                    if(item instanceof Map)
                        filterDouble((Map)item);
                }
                map.put(key, list);
            }
        }
        return map;
    }

    /**
     * Returns the packed form of the most recent request, or null before the first sendRecv.
     */
    public String getRequestMessage() {
        return requestMessage;
    }
}
