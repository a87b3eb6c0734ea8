/*
 * Batches several parameter maps into one chain-execute call. add appends maps and clear starts a
 * new list. exec puts the current list under item in a reused request map and sends it with
 * sendRecv.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import cn.com.ixvolio.netone.unixx.unira.sdk.exception.UniraClientException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniraClientOnlineChain extends UniraClientOnline {

    /**
     * Reused across exec calls; sendRecv rewrites its version, nonce and reqtime each time, and
     * item is replaced with the current list.
     */
    private Map requestMap = new HashMap();
    private List<Map> paraMapList = new ArrayList<>();

    public UniraClientOnlineChain(String baseUrl, String certValue, String privateKey) throws UniraClientException {
        super(baseUrl, certValue, privateKey);
    }

    public UniraClientOnlineChain(String baseUrl, String certValue, String privateKey, boolean isSm2) throws UniraClientException {
        super(baseUrl, certValue, privateKey, isSm2);
    }

    public UniraClientOnlineChain(String baseUrl, X509Certificate cert, PrivateKey privateKey) throws UniraClientException {
        super(baseUrl, cert, privateKey);
    }

    /**
     * Stores the map as given, so changes the caller makes later still appear in the next exec.
     */
    public void add(Map clientEntityMap) {
        paraMapList.add(clientEntityMap);
    }

    public void clear() {
        paraMapList = new ArrayList<>();
    }

    public UniraIssueChainResponse exec() throws UniraClientException {
        requestMap.put("item", paraMapList);
        Map responseMap = sendRecv(CHAIN_EXEC_ACTION, requestMap);
        return new UniraIssueChainResponse(responseMap);
    }
}
