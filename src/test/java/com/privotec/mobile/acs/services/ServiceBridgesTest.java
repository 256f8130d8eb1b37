/*
 * Robolectric tests checking that each native-facing bridge, fetched from DI, forwards to the
 * matching service held by the ServiceManager singleton. psdkService swaps one private
 * ServiceManager field for a dynamic proxy. The proxy appends every call's method name and
 * arguments to calls and returns a chosen answer where the return type fits. Each test then calls
 * a bridge and compares calls, or the returned value, with what the forwarding should produce.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.CocosStartExample;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.CrashTool;
import com.privotec.publishingsdk.services.InAppPurchaseInternal;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The C++ side's calls, through the DI singletons, reach the PSDK services the ServiceManager holds. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBridgesTest {
    /**
     * Method names, followed by their arguments when there are any, in the order the proxies
     * receive them.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        CocosStartExample.startApplication();
        controller = CocosStartExample.launch();
    }

    @After
    public void tearDown() {
        // Only the location manager field is reset here, because the locationManager test replaces
        // it.
        ReflectionHelpers.setField(ServiceManager.instance(), "mLocationMgr", null);
        controller.destroy();
    }

    /** Puts a PSDK service into the ServiceManager that records its calls and answers {@code answer} where the type fits. */
    private void psdkService(String field, Class<?> type, Object answer) {
        // The proxy implements just the given interface and is written into the named private
        // field, so anything that reads that field afterwards talks to it.
        ReflectionHelpers.setField(ServiceManager.instance(), field, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Methods without arguments get a null args array, so they are recorded by name alone,
            // as in showAd, not showAd[].
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            // The return type is boxed through MethodType.wrap so that a primitive return compares
            // with the boxed answer. For example, boolean becomes Boolean, so true fits isAdReady.
            // Any other return gets the type's default, such as 0, false or null.
            Class<?> returned = MethodType.methodType(method.getReturnType()).wrap().returnType();
            return returned.isInstance(answer) ? answer : ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
        }));
    }

    private <T> T cpp(Class<T> service) {
        return DI.getRootInjector().getInstance(service);
    }

    @Test
    public void analyticsEvent() {
        psdkService("mAnalytics", Analytics.class, null);
        cpp(AnalyticsService.class).logEventWithParams("TT_Level Start", "Level_ID", "3", false);
        // The key and value strings are expected to reach logEvent as a one-entry JSON object.
        assertTrue(calls.toString(), calls.contains("logEvent[1, TT_Level Start, {\"Level_ID\":\"3\"}, false]"));
        // Twelve comma-separated keys are paired position by position with twelve values; the
        // check on "l":"12" shows the last pair is kept too.
        cpp(AnalyticsService.class).logEventWithParams("TT_Shop", "a,b,c,d,e,f,g,h,i,j,k,l", "1,2,3,4,5,6,7,8,9,10,11,12", false, Analytics.ANALYTICS_TARGET_TT_ANALYTICS);
        assertTrue(calls.toString(), calls.toString().contains("\"l\":\"12\""));
    }

    @Test
    public void crashBreadcrumbs() {
        psdkService("mCrashTool", CrashTool.class, null);
        cpp(CrashAnalyticsToolServiceBridge.class).addBreadCrumb("level 3");
        cpp(CrashAnalyticsToolServiceBridge.class).clearAllBreadCrumbs();
        // Both calls are expected to pass straight through, in order and with the crumb text
        // unchanged.
        assertEquals("[addBreadCrumb[level 3], clearAllBreadCrumbs]", calls.toString());
    }

    @Test
    public void externalConfigurationFlags() {
        // No service is swapped here, so these are the values the bridge gives on a plain start.
        ExternalConfigurationMgrBridge bridge = cpp(ExternalConfigurationMgrBridge.class);
        assertTrue(bridge.isRateMePopupEnabled());
        assertEquals("", bridge.getGooglePlayLicenceKey());
    }

    @Test
    public void rewardedAds() {
        psdkService("mRewardedAdsService", RewardedAdsService.class, true);
        assertTrue(cpp(RewardedAdsServiceBridge.class).isAdReady());
        cpp(RewardedAdsServiceBridge.class).showAd();
        assertEquals("[isAdReady, showAd]", calls.toString());
    }

    @Test
    public void banners() {
        psdkService("mBanners", Banners.class, 50f);
        // The float answer 50f is returned by the proxy and expected back unchanged from the
        // wrapper.
        assertEquals(50f, cpp(PSDKBannersServiceWrapper.class).getAdHeight(), 0);
        cpp(PSDKBannersServiceWrapper.class).hide();
        assertEquals("[getAdHeight, hide]", calls.toString());
    }

    @Test
    public void locationManager() {
        psdkService("mLocationMgr", LocationMgr.class, 7L);
        // The long answer 7L comes back from show, and the placement name is passed through as its
        // only argument.
        assertEquals(7L, cpp(LocationMgrServiceBridge.class).show("moreApps"));
        assertEquals("[show[moreApps]]", calls.toString());
    }

    @Test
    public void purchaseResultCompletesThePsdkCampaign() throws Exception {
        psdkService("mAnalytics", Analytics.class, null);
        ((InAppPurchaseInternal) ServiceManager.instance().getInAppPurchase()).preLoadPurchaseParams(new JSONObject("{\"campaign\":\"x\"}"));
        cpp(InAppServiceBridge.class).reportPurchaseResultToPSDK(true);
        // A successful report is expected to log the campaign completion event with the preloaded
        // parameters.
        assertTrue(calls.toString(), calls.contains("logEvent[2, purchaseCampaignCompleteTransaction, {\"campaign\":\"x\"}, false, true]"));
    }
}
