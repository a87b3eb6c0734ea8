/*
 * A select field whose choices come from the select entry of its raw map, each item wrapped as a
 * UniraResponseEntityOption. The option list is built once, after the parent constructor has read
 * the common fields. It is never null: without a select entry it is empty.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UniraResponseEntitySelect extends UniraResponseEntity {

    private List<UniraResponseEntityOption> options;

    public UniraResponseEntitySelect(Map responseMap) {
        super(responseMap);
        init();
    }

    private void init() {
        options = new ArrayList();
        Map selectMap = (Map) getRawMsg().get("select");
        if (selectMap != null) {
            UniraResponseEntityOption option = null;
            // Each item map becomes one option, in the order the reply lists them.
            List optionList = (List) new GT().cast(getRawMsg(), "select", "item");
            Iterator iterator = optionList.iterator();
            while (iterator.hasNext()) {
                Map itemMap = (Map) iterator.next();
                option = new UniraResponseEntityOption(itemMap);
                options.add(option);
            }
            System.out.println("select ok");
        }
    }

    public List<UniraResponseEntityOption> getOptions() {
        return options;
    }
}
