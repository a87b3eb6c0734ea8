/*
 * Reads text-input limits from the raw message's "text" map once, during construction. A maxSize
 * of -1 means that map or its "maxsize" entry is absent, and regex then stays null.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.Map;

public class UniraResponseEntityText extends UniraResponseEntity {
    private int maxSize;
    private String regex;

    public UniraResponseEntityText(Map responseMap) {
        super(responseMap);

        init();
    }

    private void init() {
        Object text = getRawMsg().get("text");
        if(text == null) {
            maxSize = -1;
        } else {
            Object maxSize = ((Map)text).get("maxsize");
            // The value is cast to String before parsing, so "64" gives 64.
            this.maxSize = maxSize == null ? -1 : Integer.parseInt((String)maxSize);
            this.regex = (String)((Map)text).get("regex");
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String getRegex() {
        return regex;
    }

}
