/*
 * Holds app-wide string values keyed by the integer constants below in one shared instance created
 * at class load, so every caller reads and writes the same map. Missing keys read as an empty
 * string, and clear empties everything.
 */
package com.wellavan.deepfreezecloudconnector.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataManager {

    private static DataManager ourInstance = new DataManager();
    private Map<Integer, String> mAppData = new LinkedHashMap<>();

    public static final int _KEY_SERVER = 0;
    public static final int _KEY_USERNAME = 1;
    public static final int _KEY_PASSWORD = 2;
    public static final int _KEY_SITEID = 3;
    public static final int _KEY_UNIQUEID = 4;
    public static final int _KEY_CURRENTUSERNAME = 5;

    private DataManager() {

    }

    public static DataManager getInstance() {
        return ourInstance;
    }

    public void clear() {
        mAppData.clear();
    }

    /**
     * Removing before putting moves an existing key to the end of the LinkedHashMap's insertion
     * order; put alone would keep its old position.
     */
    public void setData(int key, String object) {

        if (mAppData.containsKey(key))
            mAppData.remove(key);

        mAppData.put(key, object);
    }

    /**
     * A key stored with a null value returns null, not the empty string.
     */
    public String getData(int key) {
        if (mAppData.containsKey(key)) {
            return mAppData.get(key);
        } else {
            return "";
        }
    }

    /**
     * Returns the map's live key view in insertion order, so later setData or clear calls show
     * through it.
     */
    public Set<Integer> keySet() {
        return mAppData.keySet();
    }
}
