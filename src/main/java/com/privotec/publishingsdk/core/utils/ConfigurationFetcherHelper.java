/*
 * Reads configuration values from two layers. The first is a per-type dictionary held by the
 * ServiceManager's ConfigurationFetcher; the second is a local map given at construction. get()
 * looks in the type layer first and falls back to the local map only when the value there is
 * missing or JSONObject.NULL. Each typed getter builds on get(), and returns its default or null
 * when the stored value has another Java type. Nested JSON objects are opened through helpers
 * built with a null type, and those helpers read only their own map.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherHelper {
    private static final String TAG = ConfigurationFetcherHelper.class.getSimpleName();

    private final Map<String, Object> mConfig;
    private final String mType;
    private ConfigurationFetcher mConfigurationFetcher;


    public ConfigurationFetcherHelper(Map<String, Object> config, String type) {
        mType = type;
        mConfig = config;

        // With a null type, no fetcher is kept and getTypeDictionary returns null, so every lookup
        // uses mConfig alone.
        if (mType != null) {
            mConfigurationFetcher = ServiceManager.instance().getConfigurationFetcher();
            mConfigurationFetcher.addConfigurationType(mType);
        }
    }
    /**
     * Through this(), the type is registered before the copy. Only top-level names are copied;
     * nested values stay JSONObject or JSONArray instances.
     */
    public ConfigurationFetcherHelper(JSONObject config, String type) {
        this(new HashMap<String, Object>(), type);

        JSONArray names = config.names();
        // names() is null for an empty JSON object, which leaves mConfig empty.
        if (null != names) {
            for (int i = 0; i < names.length(); i++) {
                try {
                    String key = names.getString(i);
                    mConfig.put(key, config.get(key));
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to create mConfig from JSONArray - " + e.toString());
                }
            }
        }
    }

    /**
     * Suppose the type layer maps "timeout" to JSONObject.NULL and the local map has 30: this
     * returns 30. A key absent from both layers gives null.
     */
    public Object get(String key) {
        Map<String, Object> typeDictionary = getTypeDictionary(mType);
        Object obj = null;
        if (typeDictionary != null) {
            obj = typeDictionary.get(key);
        }

        if (null == obj || obj == JSONObject.NULL) {
            if (mConfig != null) {
                obj = mConfig.get(key);
            }
        }

        return obj;
    }
    /**
     * Returns null when the value is missing or is not a String. There is no conversion, so a
     * number stored under the key gives null.
     */
    public String getString(String key) {
        String ret = null;
        Object obj = get(key);
        if (obj != null && obj instanceof String) {
            try {
                ret = (String) obj;
            } catch (RuntimeException e) {
                ret = null;
                Log.e(TAG, "failed to parse string for key " + key);
            }
        }
        return ret;
    }
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        if ( null == value ) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Only an Integer counts. Suppose the type layer holds "5" as a string: get() returns that
     * string, so the local value is never consulted and the default is returned.
     */
    public int getInt(String key, int defaultValue) {
        int ret = defaultValue;
        Object obj = get(key);

        if (obj != null && obj instanceof Integer) {
            try {
                ret = (Integer) obj;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse integer for key " + key);
            }
        }
        return ret;
    }

    /**
     * Any Number is accepted, and a Double is truncated by longValue(), so 2.9 becomes 2.
     */
    public long getLong(String key, long defaultValue) {
        long ret = defaultValue;
        Object obj = get(key);

        if (obj != null && obj instanceof Number) {
            try {
                ret = ((Number) obj).longValue();
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse long for key " + key);
            }
        }
        return ret;
    }

    /**
     * Float, Double, Long and Integer are converted. Any other type, including a numeric string,
     * yields the default.
     */
    public float getFloat(String key, float defaultValue) {
        float ret = defaultValue;
        Object obj = get(key);
        if (obj != null) {
            if (obj instanceof Float) {
                try {
                    ret = (float) obj;
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            } else if (obj instanceof Double) {
                try {
                    ret = ((Double)obj).floatValue();
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            } else if (obj instanceof Long) {
                try {
                    ret = ((Long)obj).floatValue();
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            }else if (obj instanceof Integer) {
                try {
                    ret = ((Integer)obj).floatValue();
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            }
        }
        return ret;
    }

    /**
     * Only a real Boolean counts; the string "true" returns the default.
     */
    public boolean getBool(String key, boolean defaultValue) {
        boolean ret = defaultValue;
        Object obj = get(key);
        if (obj != null && obj instanceof Boolean) {
            try {
                ret = (boolean) obj;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse boolean for key " + key);
            }
        }
        return ret;
    }

    public JSONArray getJSONArray(String key) {
        JSONArray array = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONArray) {
            try {
                array = (JSONArray) obj;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse array for key " + key);
            }
        }
        return array;
    }
    public JSONObject getJSONObject(String key) {
        JSONObject json = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONObject) {
            try {
                json = (JSONObject) obj;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse json for key " + key);
            }
        }
        return json;
    }
    /**
     * Returns null when no fetcher is held (a null type), or whatever getDictionary gives for the
     * type.
     */
    private Map<String, Object> getTypeDictionary(String type) {
        Map<String, Object> typeDict = null;
        if (null != mConfigurationFetcher) {
            typeDict = mConfigurationFetcher.getDictionary(type);
        }
        return typeDict;
    }

    /**
     * The conversion of a JSON object to a map is done by ServiceManager. Null is returned for a
     * non-object value or a JSONException.
     */
    public Map<String, Object> getDictionary(String key) {
        Map<String, Object> ret = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject)obj;
            try {
                ret = ServiceManager.instance().JsonObjectToMap(jsonObj);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse sub dictionary");
            }
        }
        return ret;
    }

    /**
     * Returns the live local map, not a copy, so changes made by the caller show up in later
     * lookups.
     */
    public Map<String, Object> getMap() {
        return mConfig;
    }

    /**
     * Chooses one layer and does not merge them: when a type dictionary exists, local keys are
     * absent from the result.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = null;
        Map<String, Object> typeDictionary = getTypeDictionary(mType);
        if (typeDictionary != null) {
            obj = new JSONObject(typeDictionary);
        }
        else {
            obj = new JSONObject(mConfig);
        }
        return obj;
    }

    /**
     * Flattens a nested object one level into a map by copying it through a typeless helper.
     */
    public Map<String, Object> getMap(String key) {
        Map<String, Object> ret = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONObject) {
            try {
                JSONObject jsonObj = (JSONObject) obj;

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(jsonObj, null);
                ret = helper.getMap();
            } catch (RuntimeException ex) {
                Log.e(TAG, "");
            }
        }
        // fall back to the local config when the lookup above produced nothing
        if (ret == null && mConfig.containsKey(key) && mConfig.get(key) instanceof JSONObject) {
            try {
                JSONObject jsonObj = (JSONObject) mConfig.get(key);

                ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(jsonObj, null);
                ret = helper.getMap();
            } catch (RuntimeException ex) {
                Log.e(TAG, "");
            }
        }

        return ret;
    }

    /**
     * The returned helper has a null type, so it neither registers with the fetcher nor sees
     * type-layer values.
     */
    public ConfigurationFetcherHelper getHelper(String key) {
        ConfigurationFetcherHelper ret = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject)obj;
            ret = new ConfigurationFetcherHelper(jsonObj, null);
        }
        return ret;
    }
}
