/*
 * Holds app-wide settings taken from a global configuration JSON and an experiment configuration
 * JSON: store, test mode, HTTPS flag, consent-popup flag, audience, ad filtering tag, profile and
 * current A/B experiment. The constructor reads everything once, then registers two
 * configuration-fetcher delegates that re-read the experiment, profile and filtering values
 * whenever a fetch completes. The inner Audience class works out an audience mode from a
 * configured mode, a persisted birth year and a children-age threshold. The game level only ever
 * rises, and lifecycle callbacks persist it on pause and restore it on resume.
 */
package com.privotec.publishingsdk.core;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InternalService;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalData extends AppLifeCycleDelegate implements InternalService {
    private static final String TAG = GlobalData.class.getSimpleName();

    private final static String  PERSISTENCY_KEY_BIRTH_YEAR = "userBirthYear";
    private final static String  CONFIG_PROFILE_NAME = "profileName";
    private final static String  CONFIG_PROFILE_ID = "profileId";
    private final static String CONFIG_PSDK_CONSENT_POPUP = "usePSDKGDPRPopups";
    private final static String CONFIG_APPLY_ADMOB_FILTERING = "applyAdmobFiltering";
    protected static final String CURRENT_GAME_LEVEL = "currentGameLevel";

    /**
     * Inner class whose fields are written only by setupExperiment, so callers see the values from
     * the latest configuration fetch.
     */
    public class Experiment {
        private String id;
        private String group;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getGroup() {
            return group;
        }
    }

    public enum AudienceMode {
        NON_CHILDREN("non-children"), CHILDREN("children"), MIXED_NON_CHILDREN("mixed-non-children"), MIXED_CHILDREN("mixed-children"), MIXED_UNKNOWN("mixed");
        private final String text;

        private AudienceMode(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matches case-insensitively against the display text, not the constant name:
         * "Mixed-Children" gives MIXED_CHILDREN, but "MIXED_CHILDREN", unknown text or null all
         * give null.
         */
        public static AudienceMode fromString(String text) {
            if (text != null) {
                for (AudienceMode b : AudienceMode.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    public static final int DEFAULT_COPPA_AGE = 16;

    /**
     * Its constructor loads the persisted birth year (-1 when none is stored), so it needs
     * mAppInfo to be set before it is created.
     */
    public class Audience {
        private int birthYear;
        private int childrenAge;
        private AudienceMode audienceMode;

        public void setBirthYear(int value) {
            // The mode is captured before birthYear changes because getAudienceMode recomputes
            // from the new year; consent is managed again only when the mode moves away from
            // MIXED_UNKNOWN.
            boolean isUnknown = getAudienceMode() == AudienceMode.MIXED_UNKNOWN;
            birthYear = value;
            // Persisted so that the next Audience constructor restores the same year.
            new LocalStorage(mAppInfo.getActivity()).setLong(PERSISTENCY_KEY_BIRTH_YEAR, birthYear);
            if (isUnknown) {
                ((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).manageConsent();
            }
            if (ServiceManager.instance().getAnalytics() !=  null) {
                ServiceManager.instance().getAnalytics().logEvent(6L, "ageGate", null, false, true);
            }
        }

        public int getAge() {
            return calcAge();
        }

        public boolean isUnderAged() {
            AudienceMode mode = getAudienceMode();
            if (mode == AudienceMode.CHILDREN || mode == AudienceMode.MIXED_CHILDREN) {
                return true;
            }
            return false;
        }

        private int calcAge() {
            DateTime now = new DateTime();
            // Age is the current year minus birthYear minus one, floored at 0, and -1 stays the
            // marker for unknown; for current year Y and birthYear Y-14 this gives 13, and a
            // future birth year gives 0.
            return (birthYear != -1) ? Math.max(now.getYear() - birthYear - 1, 0) : -1;
        }

        public int getBirthYear() {
            return birthYear;
        }

        private void setAudienceMode(String mode) {
            this.audienceMode = AudienceMode.fromString(mode);
        }

        public AudienceMode getAudienceMode() {
            // Only NON_CHILDREN and CHILDREN are returned as configured; any other stored value,
            // including null from an unrecognised string, is derived from age. With childrenAge
            // 16, age 15 gives MIXED_CHILDREN, 16 gives MIXED_NON_CHILDREN, and unknown age gives
            // MIXED_UNKNOWN.
            if (audienceMode != AudienceMode.NON_CHILDREN && audienceMode != AudienceMode.CHILDREN) {
                if (calcAge() == -1) {
                    return AudienceMode.MIXED_UNKNOWN;
                } else if (calcAge() >= childrenAge) {
                    return AudienceMode.MIXED_NON_CHILDREN;
                } else {
                    return AudienceMode.MIXED_CHILDREN;
                }
            } else {
                return audienceMode;
            }
        }

        public String getAudienceModeStr() {
            // Reads the global configuration directly rather than the stored audienceMode field,
            // defaulting to "children".
            return mGlobalConfiguration.getString("audienceModeBuildOnly", AudienceMode.CHILDREN.toString());
        }

        public Audience() {
            birthYear = (int)new LocalStorage(mAppInfo.getActivity()).getLong(PERSISTENCY_KEY_BIRTH_YEAR, -1);
        }
    }

    protected final ConfigurationFetcherHelper mExperimentConfiguration;

    protected final boolean mTestMode;
    protected int mLevel;
    protected final String mOrientation;
    protected boolean mWorkWithHttps;
    protected boolean mUsePSDKGDPRPopups;
    protected String mStore;
    protected ConfigurationFetcherHelper mGlobalConfiguration;
    protected final Experiment mExperiment;
    protected final Audience mAudience;
    protected boolean mRewardedAdsIncluded;
    protected final PublishingSDKAppInfo mAppInfo;
    private String mApplyAdmobFiltering;
    protected String mSceneName;
    protected String mProfileId;
    protected String mProfileName;


    /**
     * The order of steps matters here: mAppInfo must be set before Audience reads storage, and
     * mGlobalConfiguration must exist before setupAudience reads childrenAge. The audience mode
     * must also be set before the filtering tag is chosen.
     */
    public GlobalData(final PublishingSDKAppInfo appInfo, String orientation,
                      AppLifeCycleMgr appLifeCycleMgr, JSONObject oExperimentConfiguration, JSONObject oConfiguration,
                      boolean rewardedAdsIncluded) {
        mRewardedAdsIncluded = rewardedAdsIncluded;
        mAppInfo = appInfo;
        mLevel = 0;
        mOrientation = orientation;
        mExperiment = new Experiment();
        mAudience = new Audience();

        appLifeCycleMgr.register(this);

        // A missing configuration is replaced by an empty object, so later lookups fall back to
        // their defaults.
        mGlobalConfiguration = new ConfigurationFetcherHelper(oConfiguration != null ? oConfiguration : new JSONObject(), "global");

        mStore = mGlobalConfiguration.getString("store");
        mTestMode = mGlobalConfiguration.getBool("testMode", false);
        mWorkWithHttps = mGlobalConfiguration.getBool("workWithHttps", true);
        mUsePSDKGDPRPopups = mGlobalConfiguration.getBool(CONFIG_PSDK_CONSENT_POPUP, false);

        setupAudience(oConfiguration);

        // The "G" default applies only for the google store with the configured mode CHILDREN. The
        // check uses the raw field, so mixed modes derived from age get no default tag.
        if (mStore.equalsIgnoreCase("google") && mAudience.audienceMode == AudienceMode.CHILDREN) {
            mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING, "G");
        } else {
            mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING);
        }

        mExperimentConfiguration = new ConfigurationFetcherHelper(oExperimentConfiguration != null ? oExperimentConfiguration : new JSONObject(), "experiment");
        setupExperiment();

        setProfileData();

        // The first delegate remembers the experiment id from before the fetch and re-reads the
        // experiment. It then posts a 1000 ms delayed call to the UI thread; the Handler is
        // created inside runOnUiThread so it binds to the main looper.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(new ConfigurationFetcherDelegate() {
            @Override
            public void onConfigurationFetched(boolean success) {
                final String prevExperimentId = mExperiment.id;
                setupExperiment();
                appInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendAnalyticsAfterDelay(prevExperimentId);
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onConnectivityChanged() {

            }
        });

        // The second delegate refreshes the profile data and recomputes the filtering tag with the
        // same rule the constructor uses.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(new ConfigurationFetcherDelegate() {
            @Override
            public void onConfigurationFetched(boolean success) {
                setProfileData();

                if (mStore.equalsIgnoreCase("google") && mAudience.audienceMode == AudienceMode.CHILDREN) {
                    mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING, "G");
                } else {
                    mApplyAdmobFiltering = mGlobalConfiguration.getString(CONFIG_APPLY_ADMOB_FILTERING);
                }
            }

            @Override
            public void onConnectivityChanged() {

            }
        });
    }

    /**
     * Each value falls back to "UNKNOWN" when its key is absent.
     */
    void setProfileData() {
        mProfileId = mGlobalConfiguration.getString(CONFIG_PROFILE_ID, "UNKNOWN");
        mProfileName = mGlobalConfiguration.getString(CONFIG_PROFILE_NAME, "UNKNOWN");
    }

    private void sendAnalyticsAfterDelay(String experimentId) {
        Analytics analytics = ServiceManager.instance().getAnalytics();
        // The abTest event is logged only when the fetch changed the experiment id.
        // TextUtils.equals treats two nulls as equal, so going from no id to still no id logs
        // nothing.
        if (analytics != null && !TextUtils.equals(experimentId, mExperiment.id)) {
            try {
                JSONObject eventProps = new JSONObject();
                eventProps.put("test_name", mExperiment.name != null ? mExperiment.name : "UNKNOWN");
                eventProps.put("test_group", mExperiment.group != null ? mExperiment.group : "UNKNOWN");
                analytics.logEvent(6L, "abTest", eventProps, false, true);
            } catch (JSONException e) {
            }
        }
    }

    public Experiment getExperiment() {
        return mExperiment;
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean doesWorkWithHttps() {
        return mWorkWithHttps;
    }

    /**
     * The level is monotonic: a value lower than or equal to the current one is ignored.
     */
    public void reportLevel(int level) {
        if (level > mLevel) {
            Log.v(TAG, "previous level - " + mLevel + ". Will now be set to - " + level);
            mLevel = level;
        }
    }

    public String getOrientation() {
        return mOrientation;
    }

    public String getProfileId() { return mProfileId; }
    public String getProfileName() { return mProfileName; }

    @Override
    public void onPaused() {
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        // Stores the level as a long under CURRENT_GAME_LEVEL so that onResume can restore it.
        localStorage.setLong(CURRENT_GAME_LEVEL, mLevel);
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object other) {
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        // The stored value came from an int, so narrowing it back cannot lose data; 0 is used when
        // nothing is stored.
        int currLevel = (int)localStorage.getLong(CURRENT_GAME_LEVEL, 0);
        // Keeps the higher of the in-memory and persisted levels, so a level reported while paused
        // is not overwritten by an older stored one.
        if (currLevel > mLevel) {
            Log.v(TAG, "previous level - " + mLevel + ". Will now be set (from persistency) to - " + currLevel);
            mLevel = currLevel;
        }
    }

    public Audience getAudience() {
        return mAudience;
    }

    /**
     * Called from the constructor and again after each configuration fetch, replacing all three
     * fields together.
     */
    private void setupExperiment() {
        mExperiment.id = mExperimentConfiguration.getString("id");
        mExperiment.group = mExperimentConfiguration.getString("group");
        mExperiment.name = mExperimentConfiguration.getString("name");
    }

    private void setupAudience(JSONObject oConfiguration) {
        // The mode is read through a helper over the same raw JSON but built with a null name,
        // while childrenAge comes from the "global" helper; the mode defaults to "children" when
        // absent.
        ConfigurationFetcherHelper oAudienceHelper = new ConfigurationFetcherHelper(oConfiguration != null ? oConfiguration : new JSONObject(), null);
        mAudience.childrenAge = mGlobalConfiguration.getInt("childrenAge", DEFAULT_COPPA_AGE);
        mAudience.setAudienceMode(oAudienceHelper.getString("audienceModeBuildOnly", AudienceMode.CHILDREN.toString()));
    }

    public String getStore() {
        return mStore;
    }

    public PublishingSDKAppInfo getAppInfo() {
        return mAppInfo;
    }

    public void setSceneName(String sceneName) {
        mSceneName = sceneName;
    }

    public String getSceneName() {
        return mSceneName;
    }

    public boolean getTestMode() {
        return mTestMode;
    }

    public String getAdmobFilteringTag() {
        return mApplyAdmobFiltering;
    }

    public boolean isRewardedAdsIncluded() { return mRewardedAdsIncluded; }

    public boolean isUsePSDKGDPRPopups() {
        return mUsePSDKGDPRPopups;
    }

}
