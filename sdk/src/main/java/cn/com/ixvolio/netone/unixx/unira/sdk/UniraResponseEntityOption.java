/*
 * One choice inside a select field, adding a default flag and display text read from the isdef and
 * showas keys. The parent constructor reads the common fields first, then this class's own private
 * init runs on the same raw map. Absent keys leave the defaults, so isDefault is false and
 * getShowAs is null.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.Map;

public class UniraResponseEntityOption extends UniraResponseEntity {

    private boolean is_default;
    private String showAs;
    private String value;

    public UniraResponseEntityOption(Map responseMap) {
        super(responseMap);

        init();
    }

    private void init() {
        Object itemObj = getRawMsg().get("isdef");
        if (itemObj != null)
            is_default = "yes".equals(itemObj);

        itemObj = getRawMsg().get("showas");
        if (itemObj != null)
            showAs = (String) itemObj;

        itemObj = getRawMsg().get("value");
        if (itemObj != null)
            value = (String) itemObj;
    }

    public boolean isDefault() {
        return is_default;
    }

    public String getShowAs() {
        return showAs;
    }
}
