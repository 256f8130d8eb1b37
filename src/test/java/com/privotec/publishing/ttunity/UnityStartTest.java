/*
 * Checks how unityStart wires the PSDK into the Unity activity, and how the game's C# side then
 * sees sessions, fetched and cached configuration, consent, the advertising ID, WebView settings
 * and the AdMob filtering tag. Each test gets a fresh UnityGame whose local server answers the
 * PSDK's requests. Most tests launch with a psdk.json built by psdkJson and patched by string
 * replacement, then observe UnityPlayer.messages, the server's request log and consents, files in
 * the external cache dir or the activity's views. Two tests skip the launch and build a
 * DelegateSyncMgr by hand to check how delegates are called. tearDown stops the server and
 * destroys any launched activity.
 */
package com.privotec.publishing.ttunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.privotec.publishingsdk.core.utils.permissions.AndroidPermissionsWrapper;
import com.privotec.publishingsdk.unity.UnityAndroidPermissionsDelegate;
import com.privotec.publishingsdk.unity.UnityBannersDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityStartTest {
    private UnityGame game;

    @Before
    public void setUp() throws Exception {
        game = new UnityGame();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void startWiresTheServicesAndRefusesAPsdkJsonWithoutStore() {
        // Without a store key unityStart returns null; a second start in the same test with a full
        // psdk.json returns a ServiceManager.
        assertNull(game.start(game.psdkJson("").replace("\"store\":\"google\",", "")));
        assertNotNull(game.start(game.psdkJson("")));
        assertNotNull(game.serviceManager.getConfigurationFetcher());
    }

    @Test
    public void sessionDetectionThroughTheActivity() throws Exception {
        // Adds sessionTime 1 to the global section so that a short wait is enough to start a new
        // session.
        game.start(game.psdkJson("").replace("\"workWithHttps\":false", "\"workWithHttps\":false,\"sessionTime\":1"));
        AppLifeCycleMgr lifeCycle = game.serviceManager.getAppLifeCycleMgr();
        // The first resume after a launch counts as an app restart, and a resume straight after a
        // pause counts as a plain resume.
        assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, lifeCycle.onResume());
        game.controller.pause();
        assertEquals(AppLifeCycleResumeState.ALCRS_RESUME, lifeCycle.onResume());
        game.controller.resume().pause();
        // Real time, not looper time: the 2100 ms sleep before the next onResume is what makes it
        // report a new session, the second one.
        Thread.sleep(2100);
        assertEquals(AppLifeCycleResumeState.ALCRS_NEW_SESSION, lifeCycle.onResume());
        assertEquals(2, lifeCycle.getSessionNumber());
    }

    @Test
    public void remoteConfigurationIsFetchedCachedAndUsedOffline() throws Exception {
        game.start(game.psdkJson(""));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnConfigurationLoaded", 10000));
        // One fetch request asks for all five sections named in its type field.
        assertTrue(game.server.requests.toString().contains("\"type\":\"externalConfiguration,global,experiment,purchaseValidation,userData\""));
        assertEquals("player-7", game.serviceManager.getUserData().getUserId());
        File cached = new File(game.activity.getExternalCacheDir(), "ttpsdk/configuration.json");
        assertTrue(UnityGame.idleUntil(cached::exists, 8000));

        game.destroy();
        // With the server stopped, the next start can only get the configuration from the cached
        // configuration.json, which still yields player-7.
        game.server.stop();
        UnityPlayer.messages.clear();
        game.start(game.psdkJson(""));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnConfigurationLoaded", 10000));
        assertEquals("player-7", game.serviceManager.getUserData().getUserId());
    }

    @Test
    public void aSectionAskedDuringTheFetchIsTheFetchedOne() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Seeds the last run's PSDK version and, next line, a cached configuration with
        // rateMePopupEnabled true.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("PSDKVersionOfLastRun", "4.20.99.1").commit();
        File previous = new File(app.getExternalCacheDir(), "ttpsdk/configuration.json"); // the last session's configuration
        previous.getParentFile().mkdirs();
        Files.write(previous.toPath(), "{\"externalConfiguration\":\"{\\\"rateMePopupEnabled\\\":true}\"}".getBytes());
        game.start(game.psdkJson(""));
        ConfigurationFetcher fetcher = game.serviceManager.getConfigurationFetcher();
        Analytics analytics = game.serviceManager.getAnalytics();
        Field field = ServiceManager.class.getDeclaredField("mAnalytics");
        field.setAccessible(true);
        // Swaps the ServiceManager's analytics for a proxy that forwards each call to the real
        // one; when the second argument is the fetcher's timing report, it first reads the
        // externalConfiguration section to simulate a read in mid-fetch. args is null for calls
        // without arguments, hence the check.
        field.set(game.serviceManager, Proxy.newProxyInstance(Analytics.class.getClassLoader(), new Class<?>[] {Analytics.class}, (proxy, method, args) -> {
            if (args != null && args.length > 1 && "ConfigurationFetcher time to report".equals(args[1]))
                fetcher.getDictionary("externalConfiguration"); // another thread asks between the fetch and the configuration's replacement
            return method.invoke(analytics, args);
        }));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnConfigurationLoaded", 10000));
        // The read must see the fetched false, not the cached true.
        assertEquals(false, fetcher.getDictionary("externalConfiguration").get("rateMePopupEnabled"));
    }

    @Test
    public void consentFormSetsAndForgetsTheUserOnTheServer() throws Exception {
        game.start(game.psdkJson("").replace("\"google\"", "\"amazon\""));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnRemoteConsentModeReady", 10000));
        // The consent config request comes first, ahead of any other request in the server's log.
        assertTrue(game.server.requests.get(0).startsWith("POST /privacy/v4/rest/consent/config/amazon/com.privotec.mpandroid"));
        ViewGroup root = (ViewGroup) game.activity.getWindow().getDecorView().getRootView();
        // The consent form is the WebView added last to the window's root view.
        WebView form = (WebView) root.getChildAt(root.getChildCount() - 1);
        assertEquals("http://localhost/consent.html", shadowOf(form).getLastLoadedUrl());

        String answer = "{\"actions\":[{\"type\":\"setConsent\",\"consentType\":\"PA\"},{\"type\":\"close\"}]}";
        // Simulates the page navigating to the privotec scheme with the URL-encoded JSON actions,
        // here setting consent PA and closing.
        shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, "privotec://consent?response=" + URLEncoder.encode(answer, "UTF-8"));
        assertTrue(UnityGame.idleUntil(() -> game.server.consents.containsKey("anonymous"), 5000));
        // The server stores the consent under the "anonymous" user with mode PA, and the consent
        // instructor reports PA as well.
        assertEquals("PA", game.server.consents.get("anonymous").getString("consentMode"));
        assertEquals("PA", game.serviceManager.getConsentInstructor().getConsent().toString());

        game.serviceManager.getConsentInstructor().forgetUser();
        // forgetUser must leave the server with no stored consents.
        assertTrue(UnityGame.idleUntil(() -> game.server.consents.isEmpty(), 5000));
    }

    @Test
    public void theAdvertisingIdStaysHomeWhenTheUserLimitsAdTracking() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String prefix = "com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.";
        // Seeds the cached ad info under its SharedPreferences keys: ID "ad-1" with limited ad
        // tracking.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString(prefix + "advertisingId", "ad-1").putBoolean(prefix + "limitAdTrackingEnabled", true).commit();
        game.start(game.psdkJson(""));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnConfigurationLoaded", 10000));
        // get throws if no remote-config request was made; assertTrue prints the body on failure.
        String fetch = game.server.requests.stream().filter(r -> r.startsWith("POST /remote-config/")).findFirst().get();
        // With tracking limited, the fetch sends "anonymous" as idfa instead of "ad-1".
        assertTrue(fetch, fetch.contains("\"idfa\":\"anonymous\""));
    }

    @Test
    public void consentFormPagesGetNoFileAccessFromFileUrls() {
        game.start(game.psdkJson("").replace("\"google\"", "\"amazon\""));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnRemoteConsentModeReady", 10000));
        ViewGroup root = (ViewGroup) game.activity.getWindow().getDecorView().getRootView();
        WebSettings settings = ((WebView) root.getChildAt(root.getChildCount() - 1)).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void googleChildrenGameFiltersAdMobContentFromTheStart() {
        game.start(game.psdkJson(""));
        // The default psdk.json (google store) already sets the tag "G" at start, before any
        // resume.
        assertEquals("G", ((GlobalData) game.serviceManager.getGlobalData()).getAdmobFilteringTag());
    }

    @Test
    public void unityStartOnTheUiThreadReturnsTheServiceManager() {
        Thread ui = Thread.currentThread();
        // After ten seconds this thread interrupts the test thread, so a start that waits on it
        // fails instead of hanging the test.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10000);
                ui.interrupt(); // ends a wait that would last forever
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        // With uiThread true, unityStart runs on the test thread, which stands for the UI thread
        // here.
        ServiceManager started = game.start(game.psdkJson(""), true);
        // Interrupting the watchdog wakes it from its sleep; the swallowed exception just lets the
        // thread end.
        watchdog.interrupt();
        assertNotNull(started);
    }

    @Test
    public void aDelegateInheritingItsMethodsIsCalled() {
        // No start happens here, so the game object listener is registered by hand for the
        // messages to be recorded.
        UnityUtils.registerPsdkEventSystemGameObjectListener(UnityGame.GAME_OBJECT);
        // The empty anonymous subclass gets every callback from UnityBannersDelegate by
        // inheritance, which is the case this test checks.
        DelegateSyncMgr sync = new DelegateSyncMgr(null, new UnityStartupDelegate(), new UnityBannersDelegate() {}, null, null, null, null, null);
        sync.onPSDKReady();
        sync.onBannerShown();
        // The message name keeps its lower-case "onBannerShown", and received matches it exactly
        // as a prefix.
        assertTrue(game.received("onBannerShown"));
    }

    @Test
    public void progressOfAnArrayListOfContentReachesTheDelegate() {
        List<Integer> progress = new ArrayList<>();
        DelegateSyncMgr sync = new DelegateSyncMgr(null, new UnityStartupDelegate(), null, null, null, null, null, new DynamicAppExpansionDelegate() {
            public void contentDidLoad(List<String> contentIdentifiers) {
            }

            public void contentFailedToLoad(List<String> contentIdentifiers, LoadingStatus error) {
            }

            public void contentLoadProgressUpdate(List<String> contentIdentifiers, int p) {
                progress.add(p);
            }
        });
        sync.onPSDKReady();
        // Arrays.asList alone is not a java.util.ArrayList; copying it makes the argument's
        // runtime class an ArrayList, the case under test.
        sync.contentLoadProgressUpdate(new ArrayList<>(Arrays.asList("level2")), 50);
        assertEquals(Arrays.asList(50), progress);
    }

    @Test
    public void psdkReadyWaitsForTheGame() {
        game.start(game.psdkJson(""));
        game.serviceManager.getAppLifeCycleMgr().onResume();
        // With only onResume, 1.5 s of looper time must pass with no OnPSDKReady; appIsReady then
        // makes it arrive.
        UnityGame.idleUntil(() -> false, 1500);
        assertFalse(game.received("OnPSDKReady"));
        game.serviceManager.getAppLifeCycleMgr().appIsReady();
        assertTrue(game.awaitMessage("OnPSDKReady", 5000));
    }

    @Test
    public void activityLifecycleReachesTheSyncDelegate() {
        game.start(game.psdkJson(""));
        // A full pause-stop-restart-start-resume cycle and a back press; the sync delegate
        // installed in UnityGame.start records each call as method(value).
        game.controller.pause().stop().restart().start().resume();
        game.activity.onBackPressed();
        assertTrue(game.syncMessages.contains("OnNativeAndroidStart()"));
        assertTrue(game.syncMessages.contains("OnNativeAndroidResume()"));
        assertTrue(game.syncMessages.contains("OnNativeAndroidBackPressed()"));
    }

    @Test
    public void permissionResultsReachTheGameThroughTheProxy() {
        game.start(game.psdkJson(""));
        // Permissions are passed as one semicolon-separated string.
        new AndroidPermissionsWrapper(game.activity, new UnityAndroidPermissionsDelegate()).requestPermissions("a;b");
        assertEquals(AndroidPermissionsWrapper.PERMISSION_ID, shadowOf(game.activity).getLastRequestedPermission().requestCode);
        game.activity.onRequestPermissionsResult(AndroidPermissionsWrapper.PERMISSION_ID, new String[]{"a", "b"}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Results come back in request order as name;True or name;False pairs, so granted a and
        // denied b give "a;True;b;False".
        assertTrue(UnityPlayer.messages.contains(UnityGame.GAME_OBJECT + ".OnPermissionsRequestResult(a;True;b;False)"));
    }
}
