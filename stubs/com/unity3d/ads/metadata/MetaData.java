// Stand-in for Unity Ads' MetaData: committed values are kept in `committed` (what the SDK would have received).
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    public static final Map<String, Object> committed = new ConcurrentHashMap<>();

    private final Map<String, Object> mValues = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        mValues.put(key, value);
    }

    public void commit() {
        committed.putAll(mValues);
    }
}
