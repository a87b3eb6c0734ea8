/*
 * Looks up paraMap[itemSet][item] and casts it unchecked to T; when itemSet is absent, returns the
 * last value found.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.Map;

public class GT<T> {

    private T object;

    public T cast(Map paraMap, String itemSet, String item){
        Map itemMap = (Map)paraMap.get(itemSet);
        if(itemMap != null) {
            object = (T) itemMap.get(item);
        }
        return object;
    }
}
