/*
 * Decides, for each ad provider, whether to block it or pass it a consent flag, based on the
 * consent mode held by the wrapped ConsentManager. A table maps lowercase provider ids to an
 * action for each consent type. getAction looks a provider up in it, and shouldBlock and
 * shouldConsent interpret the result; shouldConsent also logs the outcome to analytics.
 * setConsentToAllProviders reaches provider classes by name through reflection and calls their
 * static setConsent with the app's activity, once unless forced. The remaining methods pass
 * straight through to the ConsentManager.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentInstructor implements Consent {

    public enum Action {
        BLOCK,
        CONSENT,
        DO_NOT_CONSENT,
    }

    private ConsentManager mConsentManager;

    private PublishingSDKAppInfo mAppInfo;

    /**
     * Keyed by lowercase provider id, and each value gives the action for each consent type; ids
     * absent from it resolve to BLOCK.
     */
    private HashMap<String, Map<ConsentType, Action>> mConsentTable;

    private final static String TAG = ConsentInstructor.class.getSimpleName();

    /**
     * True from construction until the first distribution, so setConsentToAllProviders runs once
     * unless forced.
     */
    private boolean mShouldDistributeConsent;

    /**
     * Classes looked up by setConsentToAllProviders; a class absent at runtime only has its
     * exception printed, and the loop goes on to the next one.
     */
    private static final String[] mProviderClassList = new String[]{
            "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders",
            "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders",
            "com.privotec.rewardedads.providers.mopub.MoPubBridge",
            "com.privotec.rewardedads.providers.unityads.UnityAdsBridge",
            "com.privotec.rewardedads.providers.ironsourceads.IronsourceAdsBridge",
            "com.privotec.wrappers.vungle.VungleWrapper",
    };

    // ctor
    public ConsentInstructor(JSONObject uaConfig, PublishingSDKAppInfo appInfo, ConsentManager consentManager) {
        mConsentManager = consentManager;
        mShouldDistributeConsent = true;
        mAppInfo = appInfo;
        setupConsentTable();
    }


    private void setupConsentTable() {

        mConsentTable = new HashMap<>();
        // Argument order is NE, PA, NPA, UA, so this gives CONSENT for NE and PA and
        // DO_NOT_CONSENT for NPA and UA.
        Map<ConsentType, Action> nonNPA = makeConsentMap(Action.CONSENT, Action.CONSENT, Action.DO_NOT_CONSENT, Action.DO_NOT_CONSENT);
        Map<ConsentType, Action> mopubRejectMap = makeConsentMap(Action.CONSENT, Action.BLOCK, Action.BLOCK, Action.BLOCK);

        // The keys are lowercase constants, matching the toLowerCase lookup in getAction; all
        // entries share one map instance, so changing it changes every provider.
        mConsentTable.put(PSDKConstants.Providers.MOPUB_RV, nonNPA);
        mConsentTable.put(PSDKConstants.Providers.MOPUB, nonNPA);
        mConsentTable.put(PSDKConstants.Providers.ADMOB, nonNPA);
        mConsentTable.put(PSDKConstants.Providers.ADMOB_RV, nonNPA);
        mConsentTable.put(PSDKConstants.Providers.IRON_SOURCE, nonNPA);
        mConsentTable.put(PSDKConstants.Providers.IRON_SOURCE_RV, nonNPA);
        mConsentTable.put(PSDKConstants.Providers.UNITYADS, nonNPA);
        mConsentTable.put(PSDKConstants.Providers.VUNGLE, nonNPA);

    }


    /**
     * Lowercases the id before the lookup, so "IronSource" finds "ironsource", and provider must
     * not be null. Unknown providers get BLOCK. A listed provider in a mode with no entry, of
     * which UNKNOWN is the only one, gets null, which is neither BLOCK nor CONSENT.
     */
    private Action getAction(String provider) {
        String id = provider.toLowerCase();

        Action action;
        Map<ConsentType, Action> map = null;

        if (mConsentTable.containsKey(id)) {
            map = mConsentTable.get(id);
            action = map.get(mConsentManager.getConsentMode());
        } else {
            action = Action.BLOCK;
        }

        return action;
    }

    /**
     * Pairs each argument with the type at the same index in types, so callers must keep the order
     * NE, PA, NPA, UA.
     */
    private Map<ConsentType, Action> makeConsentMap(Action ne, Action pa, Action npa, Action ua) {

        HashMap<ConsentType, Action> map = new HashMap<>();
        int i = 0;
        ConsentType[] types = {ConsentType.NE, ConsentType.PA, ConsentType.NPA, ConsentType.UA};

        for (Action action : new Action[]{ne, pa, npa, ua}) {
            map.put(types[i], action);
            i++;
        }

        return map;
    }


    /**
     * Blocks when no consent has been received, or when the table gives BLOCK. For example, an
     * unlisted provider is always blocked, while a listed one with consent received in NE, PA, NPA
     * or UA is not.
     */
    public boolean shouldBlock(String provider) {

        boolean result = !mConsentManager.hasConsent() || getAction(provider) == Action.BLOCK;

        Log.v(TAG, "shouldBlock for provider: " + provider.toLowerCase() + " shouldBlock: " + result
                + " consent mode: " + mConsentManager.getConsentMode().toString());

        return result;
    }

    /**
     * True only when the action is CONSENT, that is for listed providers in NE or PA mode;
     * "vungle" in NPA mode gets DO_NOT_CONSENT and so false. Unlike shouldBlock, it does not check
     * hasConsent.
     */
    public boolean shouldConsent(String provider) {

        boolean result = getAction(provider) == Action.CONSENT;
        Log.v(TAG, "getConsent for provider: " + provider.toLowerCase() + " consent: " + result
                + " consent mode: " + mConsentManager.getConsentMode().toString());

        // Reports the forwarded decision to analytics, where isConsentRequired is true for every
        // mode but NE; a JSONException only skips the event and does not change the result.
        try {
            JSONObject params = new JSONObject();
            params.put("adNetwork", provider);
            params.put("isConsentRequired", mConsentManager.getConsentMode() != ConsentType.NE);
            params.put("isUnderAge", mConsentManager.getConsentMode() == ConsentType.UA);
            params.put("requestPersonalizedAds", result);
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "forwardConsentMode", params, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setConsentToAllProviders(boolean shouldForce) {

        // The flag is cleared before the loop, so a later unforced call does nothing even if every
        // class failed the first time.
        if (mShouldDistributeConsent || shouldForce) {
            mShouldDistributeConsent = false;
            for (final String className : mProviderClassList) {
                try {
                    Class<?> providerClass = Class.forName(className);
                    if(providerClass != null) {
                        Method setConsentMethod = providerClass.getMethod("setConsent", Activity.class);
                        // Called with a null receiver, so it targets a static setConsent(Activity)
                        // on each provider class.
                        setConsentMethod.invoke(null, mAppInfo.getActivity());
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void manageConsent() {
        mConsentManager.manageConsent();
    }

    public boolean isUAMode() {
        return mConsentManager.getConsentMode() == ConsentType.UA;
    }

    /**
     * Counts every mode except NE as in the EU, UNKNOWN included.
     */
    public boolean isInEU() {
        return mConsentManager.getConsentMode() != ConsentType.NE;
    }

    public boolean recievedConsent() {
        return mConsentManager.hasConsent();
    }

    public void registerToConsentStatus(ConsentManager.ConsentListener listener) {
        mConsentManager.addListener(listener);
    }

    @Override
    public void setConsent(ConsentType consent) {
        mConsentManager.setConsent(consent);
    }

    @Override
    public void forgetUser() {
        mConsentManager.forgetUser();
    }

    @Override
    public void showPrivacySettings() {
        mConsentManager.showPrivacySettings();
    }

    /**
     * Parsing ignores case, and null or unrecognised text becomes UNKNOWN.
     */
    public void setConsent(String consentStr) {
        mConsentManager.setConsent(ConsentType.fromString(consentStr));
    }

    @Override
    public ConsentType getConsent() {
        return mConsentManager.getConsentMode();
    }

    /**
     * Returns the short code, such as "NPA", through ConsentType.toString.
     */
    public String getConsentStr() {
        return getConsent().toString();
    }

    public String getConsentVersion() {
        return mConsentManager.getConsentVersion();
    }

    @Override
    public boolean isPrivacyWebViewDisplayed() {
        return mConsentManager.isPrivacyWebViewDisplayed();
    }
}
