package se.obvonia.util;

import java.util.HashMap;

/**
 * Objects kept under int keys, such as the layers and markers that a map overlay draws.
 */
public class IntegerMap {

    /**
     * Keys are boxed. get returns null for an absent key, and put replaces an existing value.
     */
    private final HashMap<Integer, Object> values = new HashMap<>();

    public Object get(int key) {
        return values.get(key);
    }

    public void put(int key, Object value) {
        values.put(key, value);
    }
}
