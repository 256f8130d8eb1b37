/*
 * Banner settings read through typed getters backed by a ConfigurationFetcherHelper created for
 * "banners". At construction it registers itself with the shared configuration fetcher, and it
 * passes every fetch result on to its delegate as a configuration update. It also stores the
 * current language and a connectivity flag.
 */
package com.privotec.publishingsdk.banners;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.Map;

import org.json.JSONArray;

public class BannersConfiguration extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {

    private final ConfigurationFetcherHelper mHelper;
    private final BannersConfigurationDelegate mDelegate;
    private String mLanguage;
    private boolean mConnected;

    public BannersConfiguration(Map<String, Object> configuration, PublishingSDKAppInfo appInfo, String store, String language,
                                String orientation, BannersConfigurationDelegate delegate) {
        mHelper = new ConfigurationFetcherHelper(configuration, "banners");
        mLanguage = language;
        mDelegate = delegate;
        // Registration comes last, after mDelegate is set, so a callback arriving immediately can
        // reach the delegate.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    public boolean getBool(String key, boolean def) {
        return mHelper.getBool(key, def);
    }

    public int getInt(String key, int def) {
        return mHelper.getInt(key, def);
    }

    public float getFloat(String key, float def) {
        return mHelper.getFloat(key, def);
    }

    public String getString(String key) {
        return mHelper.getString(key);
    }

    public JSONArray getJSONArray(String key) {
        return mHelper.getJSONArray(key);
    }

    public void onConnectivityStateChanged(boolean connected) {
        mConnected = connected;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    @Override
    public void onConfigurationFetched(boolean fetchComplete) {
        // fetchComplete is not checked, so partial and complete fetches alike trigger an update.
        mDelegate.onConfigurationUpdate();
    }

    @Override
    public void onConnectivityChanged() {
    }
}
