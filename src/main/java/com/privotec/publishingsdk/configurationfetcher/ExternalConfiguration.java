/*
 * Answers the SDK's external-configuration queries. Popup flags and the licence key are read from
 * the given map through a helper built with the name "externalConfiguration". The experiment group
 * comes from the shared global data.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

public class ExternalConfiguration implements ExternalConfigurationService {

    private final ConfigurationFetcherHelper mConfigurationFetcherHelper;

    public ExternalConfiguration(Map<String, Object> configuration) {
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(configuration, "externalConfiguration");
    }


    @Override
    public boolean isRateMePopupEnabled() {
        // True is the fallback value, so the popup stays enabled unless the configuration says
        // otherwise.
        return mConfigurationFetcherHelper.getBool("rateMePopupEnabled", true);
    }

    @Override
    public boolean isBuyMePopupEnabled() {
        return mConfigurationFetcherHelper.getBool("buyMePopupEnabled", true);
    }


    @Override
    public String getGooglePlayLicenceKey() {
        // The fallback is null, so callers must handle an absent key.
        return mConfigurationFetcherHelper.getString("googlePlayLicenceKey", null);
    }

    @Override
    public String getExperimentGroup() {
        GlobalData gd = (GlobalData)ServiceManager.instance().getGlobalData();
        String groupName = gd.getExperiment().getGroup();
        // A missing group is reported as the analytics "not available" value, so this method never
        // returns null.
        if (groupName == null) {
            groupName = Analytics.ANALYTICS_VALUE_NOT_AVAILABLE;
        }
        return groupName;
    }
}
