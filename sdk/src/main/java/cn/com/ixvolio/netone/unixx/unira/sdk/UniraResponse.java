/*
 * Common wrapper for server replies: it keeps the reply map and reads the version, nonce, command
 * and error details out of it once, in the constructor. Subclasses read their own fields from
 * getResponse after this runs and skip that work when failed is set. A reply counts as failed when
 * it is missing or carries an error entry.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniraResponse {

    private Map paraMap;
    protected String version;
    protected String nonce;
    protected String command;
    protected boolean failed;
    protected String errorNo;
    protected List errorMessages;

    /**
     * Subclass constructors call this first, so failed and the shared fields are already set when
     * their own parsing starts.
     */
    public UniraResponse(Map responseMap) {
        paraMap = responseMap;
        init();
        // a missing response is reported as failed, but still exposes an empty map
        if (paraMap == null)
            paraMap = new HashMap();
    }

    private void init() {
        if (paraMap == null) {
            failed = true;
            errorMessages = new ArrayList();
            errorMessages.add("unknown exception.");
        } else {
            // version is converted with toString, so a numeric version becomes text.
            version = paraMap.get("version").toString();
            nonce = (String) paraMap.get("nonce");
            command = (String) paraMap.get("command");
            Map errorMap = (Map) paraMap.get("error");
            // Any error entry marks the reply failed, even one that holds no errno or messages.
            if (errorMap != null) {
                failed = true;
                errorNo = String.valueOf(new GT().cast(paraMap, "error", "errno"));
                errorMessages = (List) new GT().cast(paraMap, "error", "item");
            }
        }
    }

    public Map getResponse() {
        return paraMap;
    }

    public String getVersion() {
        return version;
    }

    public String getNonce() {
        return nonce;
    }

    public String getCommand() {
        return command;
    }

    public boolean isFailed() {
        return failed;
    }

    public List getErrorMessages() {
        return errorMessages;
    }

    public String getErrorNo() {
        return errorNo;
    }

    /**
     * Turns raw entity maps into typed objects: type text gives a UniraResponseEntityText and type
     * select gives a UniraResponseEntitySelect; a null list gives null rather than an empty list.
     */
    public List<UniraResponseEntity> parseEntitySet(List<Map> dataList) {
        if (dataList == null)
            return null;

        List<UniraResponseEntity> entityList = new ArrayList<UniraResponseEntity>();
        UniraResponseEntity responseEntity = null;
        for (Map entity : dataList) {
            String type = (String) entity.get("type");
            if (type.equals("text"))
                responseEntity = new UniraResponseEntityText(entity);
            else if (type.equals("select"))
                responseEntity = new UniraResponseEntitySelect(entity);

            entityList.add(responseEntity);
        }
        return entityList;
    }

    /**
     * Reads a value nested one level down, such as itemSet error with item errno; it uses the map
     * passed in, not the stored reply, and returns null when the outer entry is missing.
     */
    public Object getSubItemParameter(Map paraMap, String itemSet, String item) {
        Map itemMap = (Map) paraMap.get(itemSet);
        return (itemMap == null) ? (null) : (itemMap.get(item));
    }
}
