/*
 * Runs the app's start-up inside Robolectric and calls the PSDK services that the game's C++ side
 * reaches through JNI. The four nested shadows replace the JNI callback classes and print every
 * call as "C++ <-", while print shows each value Java hands back as "C++ ->". startApplication and
 * launch are static so that other tests can reuse them, and they must run in that order: first the
 * application is prepared and onCreate runs, then MainActivity is driven to window focus. The test
 * then calls appIsReady and waits for onPSDKReady. After that it queries configuration, storage,
 * banners, rewarded ads and locations, and waits for its logged event to appear in the Kinesis
 * stream records.
 */
package com.privotec.mpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.google.inject.Module;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.CrashAnalyticsToolServiceBridge;
import com.privotec.mobile.acs.services.ExternalConfigurationMgrBridge;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LanguageService;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni;
import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.AudioManagerService;
import com.privotec.mobile.services.PSDKBannersServiceDelegateJni;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.PSDKServicesWrapperJni;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.server.PsdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Starts the cocos2d-x game shell as Android would, then plays the game's C++ side. Run: mvn -B test -Dtest=CocosStartExample */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CocosStartExample.ShadowPSDKServicesWrapperJni.class, CocosStartExample.ShadowBanners.class,
        CocosStartExample.ShadowRewardedAds.class, CocosStartExample.ShadowLocationMgr.class })
public class CocosStartExample {

    /** The game's C++ side receiving the PSDK's start-up milestones. */
    @Implements(PSDKServicesWrapperJni.class)
    public static class ShadowPSDKServicesWrapperJni {
        @Implementation protected void onConfigurationReady() { System.out.println("C++ <- onConfigurationReady"); }
        /**
         * Static because start() reads it from a lambda with no shadow instance in hand; only
         * onPSDKReady sets it.
         */
        static boolean psdkReady;
        /**
         * Setting the flag before printing is what ends the wait in start() once the PSDK reports
         * ready.
         */
        @Implementation protected void onPSDKReady() { psdkReady = true; System.out.println("C++ <- onPSDKReady"); }
        @Implementation protected void onSplashScreenAdded() { System.out.println("C++ <- onSplashScreenAdded"); }
        @Implementation protected void onSplashScreenDone() { System.out.println("C++ <- onSplashScreenDone"); }
    }

    /** The game's C++ side receiving the banners', rewarded ads' and location manager's events. */
    @Implements(PSDKBannersServiceDelegateJni.class)
    public static class ShadowBanners {
        @Implementation protected void onBannerShown() { System.out.println("C++ <- onBannerShown"); }
        @Implementation protected void onBannerFailed() { System.out.println("C++ <- onBannerFailed"); }
    }

    // Rewarded ads delegate: each callback only prints, so start() follows showAd by its output
    // and by polling isAdPlaying.
    @Implements(RewardedAdsDelegateWrapperJni.class)
    public static class ShadowRewardedAds {
        @Implementation protected void adIsReady() { System.out.println("C++ <- adIsReady"); }
        @Implementation protected void adWillShow() { System.out.println("C++ <- adWillShow"); }
        @Implementation protected void adShouldReward() { System.out.println("C++ <- adShouldReward"); }
        @Implementation protected void adDidClose() { System.out.println("C++ <- adDidClose"); }
    }

    // Location manager delegate: it prints each event with its location id.
    @Implements(LocationMgrDelegateWrapperJni.class)
    public static class ShadowLocationMgr {
        @Implementation protected void onConfigurationLoaded() { System.out.println("C++ <- onConfigurationLoaded"); }
        /**
         * The attributes value is not printed; only the id shows which location loaded, for
         * example "mainMenu".
         */
        @Implementation protected void onLocationLoaded(String locationId, long attributes) { System.out.println("C++ <- onLocationLoaded " + locationId); }
        @Implementation protected void onLocationFailed(String locationId, String error) { System.out.println("C++ <- onLocationFailed " + locationId + " " + error); }
        @Implementation protected void onLocationShown(String locationId, long attributes) { System.out.println("C++ <- onLocationShown " + locationId); }
        @Implementation protected void onLocationClosed(String locationId, long attributes) { System.out.println("C++ <- onLocationClosed " + locationId); }
    }

    /** The application step as Android does it (install-time permissions, native library folder, the device's free space:
     *  Robolectric reports none, and the PSDK then refuses every download), then PrivotecApplication.onCreate
     *  with a fresh root injector (DI keeps the first one for good, and Robolectric's own onCreate may have met an earlier test's;
     *  DI's first call wins, so a test may add modules). */
    public static void startApplication(Module... modules) {
        // This is the Application object that Robolectric has already built for the current test.
        Application app = RuntimeEnvironment.getApplication();
        // The native library folder sits under the data folder; a dataDir of D gives D + "/lib".
        app.getApplicationInfo().nativeLibraryDir = app.getApplicationInfo().dataDir + "/lib";
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The cache dir is given 1000 blocks, all of them free and available, so the free-space
        // check passes.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 1000, 1000, 1000);
        // Clearing the static field makes the next DI call build a new root injector instead of
        // reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DI.class, "rootInjector", null);
        // Only when modules are given is the injector built here, with DIModule first and the
        // test's modules after it; otherwise onCreate builds it.
        if (modules.length > 0)
            DI.createInjector(new DIModule(app), modules);
        // onCreate runs again after the steps above, so it sees the library folder, the
        // permissions, the free space and the cleared or prepared injector.
        app.onCreate();
    }

    /** The launcher's intent to MainActivity: create, start, resume, visible, window focus (which starts the PSDK). */
    public static ActivityController<MainActivity> launch() {
        // The explicit class name makes the intent resolve to MainActivity, while the MAIN action
        // and LAUNCHER category match what the home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // Without windowFocusChanged(true) the activity would only be resumed and the PSDK would
        // not start.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    }

    private ActivityController<MainActivity> controller;
    private PsdkServer server;

    @Before
    public void setUp() throws Exception {
        // The server is created before startApplication, so it exists before anything in the PSDK
        // starts. It serves the folder under src/test/resources/server on port 8383.
        server = new PsdkServer(new File("src/test/resources/server"), 8383);
        startApplication();
        controller = launch();
    }

    @After
    public void tearDown() {
        // launch left the activity resumed, so it is paused, stopped and destroyed in Android's
        // order before the server goes away.
        controller.pause().stop().destroy();
        System.out.println("requests the PSDK server stand-in got: " + server.requests);
        server.stop();
    }

    @Test
    public void start() throws Exception {
        System.out.println("PSDK started: " + ServiceManager.instance());
        // The game reports itself ready here, and the PSDK's onPSDKReady callback is awaited only
        // after that, for up to 20000.
        ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
        UnityGame.idleUntil(() -> ShadowPSDKServicesWrapperJni.psdkReady, 20000);

        ConfigurationService config = DI.getRootInjector().getInstance(ConfigurationService.class);
        print("ConfigurationService.get(store)", config.get("store"));
        print("ConfigurationService.getOrientation()", config.getOrientation());
        print("ConfigurationService.getApplicationLink()", config.getApplicationLink());
        print("LanguageService.getPreferredLanguage()", DI.getRootInjector().getInstance(LanguageService.class).getPreferredLanguage());
        RepositoryService repository = DI.getRootInjector().getInstance(RepositoryService.class);
        print("RepositoryService.getBundleID()", repository.getBundleID());
        print("RepositoryService.resolveFilename(config.json)", repository.resolveFilename("config.json"));
        KeyValueStorage storage = DI.getRootInjector().getInstance(KeyValueStorage.class);
        print("KeyValueStorage.writeKeyValue(level, 3)", storage.writeKeyValue("level", "3"));
        print("AudioManagerService.initMuteTest()", DI.getRootInjector().getInstance(AudioManagerService.class).initMuteTest());
        PSDKBannersServiceWrapper banners = DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class);
        print("PSDKBannersServiceWrapper.isActive()", banners.isActive());
        print("PSDKBannersServiceWrapper.getDensity()", banners.getDensity());
        print("ExternalConfigurationMgrBridge.getGooglePlayLicenceKey()", DI.getRootInjector().getInstance(ExternalConfigurationMgrBridge.class).getGooglePlayLicenceKey());
        CrashAnalyticsToolServiceBridge crashTool = DI.getRootInjector().getInstance(CrashAnalyticsToolServiceBridge.class);
        crashTool.addBreadCrumb("level 3");
        // readAllLines compares whole lines, so this prints "kept: true" only if one line of
        // breadCrumbs.data is exactly "level 3".
        print("CrashAnalyticsToolServiceBridge.addBreadCrumb(level 3)", "kept: " + Files.readAllLines(
                new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk/crashTool/breadCrumbs.data").toPath()).contains("level 3"));
        DI.getRootInjector().getInstance(AnalyticsService.class).logEventWithParams("TT_Level Start", "Level_ID", "3", false, Analytics.ANALYTICS_TARGET_TT_ANALYTICS);
        print("AnalyticsService.logEventWithParams(TT_Level Start, TT analytics)", "sent");
        print("ExternalConfigurationMgrBridge.isRateMePopupEnabled()", DI.getRootInjector().getInstance(ExternalConfigurationMgrBridge.class).isRateMePopupEnabled());
        print("SocialGameServiceBridge.isConnected()", DI.getRootInjector().getInstance(SocialGameServiceBridge.class).isConnected());

        RewardedAdsServiceBridge rewardedAds = DI.getRootInjector().getInstance(RewardedAdsServiceBridge.class);
        // Waits for an ad to be ready before the banner and the ad are shown, so that showAd has
        // something to play.
        UnityGame.idleUntil(rewardedAds::isAdReady, 10000);
        print("PSDKBannersServiceWrapper.show()", banners.show());
        print("RewardedAdsServiceBridge.isAdReady()", rewardedAds.isAdReady());
        rewardedAds.showAd();
        print("RewardedAdsServiceBridge.showAd()", "called");
        // The wait ends once the ad stops playing, by which time the adWillShow, adShouldReward
        // and adDidClose callbacks may have printed.
        UnityGame.idleUntil(() -> !rewardedAds.isAdPlaying(), 5000);

        LocationMgrServiceBridge locationMgr = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
        // isLocationReady returns a number, and any nonzero value counts as ready.
        UnityGame.idleUntil(() -> locationMgr.isLocationReady("mainMenu") != 0, 10000);
        print("LocationMgrServiceBridge.isLocationReady(mainMenu)", locationMgr.isLocationReady("mainMenu"));
        print("LocationMgrServiceBridge.show(mainMenu)", locationMgr.show("mainMenu"));
        // The condition is never true, so this simply lets pending work run for the full limit of
        // 200 before the view tree is inspected.
        UnityGame.idleUntil(() -> false, 200);
        // the promotion page's web view finishes loading its page
        ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        // The promotion page's view is taken to be the last child added to the decor view. If that
        // child is not a WebView, the cast throws ClassCastException.
        WebView webView = (WebView) decor.getChildAt(decor.getChildCount() - 1);
        // Robolectric's WebView loads nothing by itself, so onPageFinished is called directly with
        // the last URL that was asked for.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        // The event is matched by its name in the string form of the stream's records, with up to
        // 15000 for it to arrive.
        UnityGame.idleUntil(() -> AmazonKinesisClient.getStreamRecords("mpandroid-events").toString().contains("TT_Level Start"), 15000);
        System.out.println("the Kinesis stream mpandroid-events got: " + AmazonKinesisClient.getStreamRecords("mpandroid-events"));
        // Reads back the value "3" that was written under "level" earlier in the same test.
        print("KeyValueStorage.readKeyValue(level)", storage.readKeyValue("level"));
    }

    private static void print(String call, Object value) {
        // For example, print("isConnected()", false) writes "C++ -> isConnected() = false".
        System.out.println("C++ -> " + call + " = " + value);
    }
}
