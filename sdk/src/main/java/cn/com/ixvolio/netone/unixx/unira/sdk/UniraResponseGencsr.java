/*
 * Wraps the server's reply to a CSR-generation request. Unless the base reports failure, it keeps
 * the "data" map and its "userpin" entry, and generateAjaxResponse turns either that map or an
 * error summary into JSON.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class UniraResponseGencsr extends UniraResponse {
    private Map dataMap = null;
    private String userPin;

    public UniraResponseGencsr(Map responseMap) {
        super(responseMap);

        if(!failed)
            init();
    }

    private void init() {
        dataMap = (Map)getResponse().get("data");
        if(dataMap != null) {
            userPin = (String)dataMap.get("userpin");
        }
    }

    public String getUserPin() {
        return userPin;
    }

    public String generateAjaxResponse() {
        // serializeNulls keeps null-valued keys in the output, so an entry holding null still
        // appears, e.g. {"userpin":null}.
        GsonBuilder gb = new GsonBuilder().serializeNulls();
        Gson gson = gb.create();

        if(isFailed()) {
            Map errorMap = new HashMap();
            // Status 1 marks the error reply for the caller.
            errorMap.put("status", 1);
            errorMap.put("error", getErrorMessages().toString());

            return gson.toJson(errorMap);
        } else
            return gson.toJson(dataMap);
    }
}
