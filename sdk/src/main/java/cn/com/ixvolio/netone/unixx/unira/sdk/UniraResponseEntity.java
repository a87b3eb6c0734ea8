/*
 * Holds one input field of a template, read once from its raw map: type, label, name, short name,
 * value, hint, a read-only flag and an optional flag. The raw map is kept as the same object, so
 * setValue changes both the field and the map the entity was built from. Subclasses read extra
 * keys through getRawMsg.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.HashMap;
import java.util.Map;

public class UniraResponseEntity {

    private Map rawMsgMap = null;
    private String type;
    private String label;
    private String name;
    private boolean readonly;
    private String shortName;
    private String value;
    private String hint;
    private boolean optional = false;

    public UniraResponseEntity(Map responseMap) {
        // A null map is replaced with an empty one, so all text fields end up null and both flags
        // false.
        rawMsgMap = (responseMap == null) ? (new HashMap()) : (responseMap);
        init();
    }

    private UniraResponseEntity() {}

    private void init() {
        type = (String) rawMsgMap.get("type");
        label = (String) rawMsgMap.get("label");
        name = (String) rawMsgMap.get("name");
        // Only the exact access value readonly sets the flag; any other value, or none, leaves the
        // field editable.
        readonly = "readonly".equals(rawMsgMap.get("access"));
        shortName = (String) rawMsgMap.get("shortname");
        value = (String) rawMsgMap.get("value");
        hint = (String) rawMsgMap.get("hint");
        Object optionalItem = rawMsgMap.get("notreq");
        // optional is true only when notreq is the string yes.
        optional = (optionalItem != null) && ("yes".equals(optionalItem));
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readonly;
    }

    public boolean isOptional() {
        return optional;
    }

    public String getShortName() {
        return shortName;
    }

    public String getValue() {
        return value;
    }

    public boolean setValue(String value) {
        // A read-only field refuses the change and returns false, leaving both the map and the
        // field untouched.
        if (!(isReadOnly())) {
            rawMsgMap.put("value", value);
            this.value = value;
            return true;
        }
        else {
            return false;
        }
    }

    public String getHint() {
        return hint;
    }

    public Map getRawMsg() {
        return rawMsgMap;
    }
}
