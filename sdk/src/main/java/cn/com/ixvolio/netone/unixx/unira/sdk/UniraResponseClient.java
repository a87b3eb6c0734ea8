/*
 * Reply for a single client record: after the base class checks for failure, it reads the client
 * id, status, history, certificate list and template entities. It also wraps the template, with
 * the reply's version and nonce, in a UniraResponseRA. On a failed reply the constructor skips
 * this step, so every field, the RA included, stays null.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniraResponseClient extends UniraResponse {

    private String id;
    private String status;
    private List history;
    private List entitySet;
    private List certificates;
    private UniraResponseRA ra;

    public UniraResponseClient(Map responseMap) {
        super(responseMap);
        if (!failed)
            init();
    }

    private void init() {
        if (!isFailed()) {
            id = (String) getResponse().get("clientid");
            status = (String) getResponse().get("status");
            history = (List) new GT().cast(getResponse(), "history", "item");
            Object tplMap = getResponse().get("template");
            if (tplMap != null)
                entitySet = parseEntitySet((List) new GT().cast((Map) tplMap, "entityset", "item"));
            certificates = (List) new GT().cast(getResponse(), "certificate", "item");
        }
        // This map has the same shape that UniraClientOnlineRA.xlist builds, so the RA parser
        // finds template, version and nonce at the top level.
        Map urRAMap = new HashMap();
        urRAMap.put("template", getResponse().get("template"));
        urRAMap.put("version", getResponse().get("version"));
        urRAMap.put("nonce", getResponse().get("nonce"));
        ra = new UniraResponseRA(urRAMap);
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public List getHistory() {
        return history;
    }

    public List getEntitySet() {
        return entitySet;
    }

    public List getCertificates() {
        return certificates;
    }

    public UniraResponseRA getRA() {
        return ra;
    }
}
