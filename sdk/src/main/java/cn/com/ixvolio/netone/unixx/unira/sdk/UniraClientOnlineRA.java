/*
 * Template lookups over the online client: xlist fetches every template in one call and splits the
 * reply into one UniraResponseRA per template, and get fetches one template by id. Both go through
 * the inherited sendRecv with an action constant. Each wrapped map carries the top-level version
 * and nonce, so every response object sees the same layout as a single-template reply.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import cn.com.ixvolio.netone.unixx.unira.sdk.exception.UniraClientException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * define the management of register authorities
 */
public class UniraClientOnlineRA extends UniraClientOnline {

    public UniraClientOnlineRA(String baseUrl, String certValue, String privateKey) throws UniraClientException {
        super(baseUrl, certValue, privateKey);
    }

    public UniraClientOnlineRA(String baseUrl, String certValue, String privateKey, boolean isSm2) throws UniraClientException {
        super(baseUrl, certValue, privateKey, isSm2);
    }

    /**
     * This overload takes already parsed certificate and key objects instead of encoded strings.
     */
    public UniraClientOnlineRA(String baseUrl, X509Certificate cert, PrivateKey privateKey) throws UniraClientException {
        super(baseUrl, cert, privateKey);
    }

    /**
     * list all templates
     */
    public List<UniraResponseRA> xlist() throws UniraClientException {
        List<UniraResponseRA> uniraResponseRAList = new ArrayList<>();
        // No parameters are sent, and a null reply makes the method return null rather than an
        // empty list.
        Map raResponse = sendRecv(LIST_RA_ACTION, null);
        if (raResponse == null)
            return null;
        Map tplMap = (Map) raResponse.get("templateset");
        ArrayList<Map> tplSet = (ArrayList<Map>) tplMap.get("item");

        // A reply with two template items gives two responses that share the same version and
        // nonce.
        for (Map raTemplate : tplSet) {
            Map uniRAResponseRA = new HashMap();
            uniRAResponseRA.put("template", raTemplate);
            uniRAResponseRA.put("version", raResponse.get("version"));
            uniRAResponseRA.put("nonce", raResponse.get("nonce"));
            uniraResponseRAList.add(new UniraResponseRA(uniRAResponseRA));
        }

        return uniraResponseRAList;
    }

    /**
     * get template info by raID
     */
    public UniraResponseRA get(String raID) throws UniraClientException {
        Map<String, String> clientRequestMap = new HashMap<String, String>();
        // The raID is sent under the templateid key.
        clientRequestMap.put("templateid", raID);
        return new UniraResponseRA(sendRecv(GET_RA_ACTION, clientRequestMap));
    }


}
