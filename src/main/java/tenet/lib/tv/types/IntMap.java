/*
 * An Integer-to-Integer map whose get returns a default, 1 unless changed, for keys that are
 * missing or mapped to null.
 */
package tenet.lib.tv.types;

import java.util.HashMap;

public class IntMap extends HashMap<Integer,Integer> {

    int mDefValue = 1;

    public IntMap() {
        super();
    }

    public IntMap setDefValue(int defValue) {
        mDefValue = defValue;
        return this;
    }
    public Integer get(Object key) {
        Integer r = super.get(key);
        return r == null ? mDefValue : r;
    }

    /**
     * Both strings are parsed with Integer.valueOf, so non-numeric text throws
     * NumberFormatException.
     */
    public void put(String key, String value) {
        this.put(Integer.valueOf(key), Integer.valueOf(value));
    }
    public void put(String key, Integer value) {
        this.put(Integer.valueOf(key), value);
    }

}
