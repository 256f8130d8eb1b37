/*
 * Wraps the app's private SharedPreferences file, named after the package name, for typed reads
 * and writes by key. Setters use apply(), which writes asynchronously and returns at once, then
 * report true. Each method first checks mPrefs, returning false, the default or an empty value
 * when it is null.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class LocalStorage {
    /**
     * Fixed at construction from the activity, so every instance opened for the same package works
     * on the same preferences file.
     */
    final SharedPreferences mPrefs;
    public LocalStorage(Activity activity) {
        mPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean setString(String key, String value) {
        if (null == mPrefs) {
            return false;
        }
        // apply() gives no failure signal, so true means only that the edit was queued.
        mPrefs.edit().putString(key, value).apply();
        return true;
    }
    public String getString(String key) {
        if (null == mPrefs) {
            return null;
        }
        return mPrefs.getString(key, null);
    }
    public boolean setBoolean(String key, boolean value) {
        if (null == mPrefs) {
            return false;
        }
        mPrefs.edit().putBoolean(key, value).apply();
        return true;
    }
    public boolean getBoolean(String key, boolean defaultValue) {
        if (null == mPrefs) {
            return defaultValue;
        }
        return mPrefs.getBoolean(key, defaultValue);
    }

    public boolean setLong(String key, long value) {
        if (null == mPrefs) {
            return false;
        }
        mPrefs.edit().putLong(key, value).apply();
        return true;
    }
    public long getLong(String key, long defaultValue) {
        if (null == mPrefs) {
            return defaultValue;
        }
        return mPrefs.getLong(key, defaultValue);
    }

    public boolean hasKey(String key) {
        if (null == mPrefs) {
            return false;
        }
        return mPrefs.contains(key);
    }

    public boolean delete(String key) {
        if (null == mPrefs) {
            return false;
        }
        mPrefs.edit().remove(key).apply();
        return true;
    }

    /**
     * A missing key yields a new empty set instead of null.
     */
    public Set<String> getStringSet(String key) {
        if (null == mPrefs) {
            return new HashSet<>();
        }
        return mPrefs.getStringSet(key, new HashSet<String>());
    }

    public boolean setStringSet(String key, Set<String> values) {
        if (null == mPrefs) {
            return false;
        }
        // Saving a set replaces the whole stored set for that key; it does not add to it.
        mPrefs.edit().putStringSet(key, values).apply();
        return true;
    }
}
