package com.privotec.publishing.ttunity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotec.publishingsdk.analytics.AnalyticsImplTest;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.UnitySyncDelegate;
import com.privotec.publishingsdk.unity.*;
import com.privotec.server.PsdkServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The Unity game's C# side, as far as it drives the PSDK, with the PSDK server stand-in answering from src/test/resources/server. */
public class UnityGame {
    public static final String GAME_OBJECT = "PSDKEventSystem";
    public final PsdkServer server;
    /**
     * Written by whichever thread sends sync messages (unityStart runs on a separate thread by
     * default) while the test thread reads it.
     */
    public final List<String> syncMessages = new CopyOnWriteArrayList<>();
    public ActivityController<TTUnityPlayerNativeActivity> controller;
    public TTUnityPlayerNativeActivity activity;
    public ServiceManager serviceManager;

    public UnityGame() throws Exception {
        server = new PsdkServer(new File("src/test/resources/server"));
        // UnityPlayer.messages is static and shared by all tests, so it is cleared here and
        // received() sees only this game's messages.
        UnityPlayer.messages.clear();
        AnalyticsImplTest.stopDeltaDna(); // a cocos start (assets/psdk.json) leaves it sending to its own collect URL
    }

    /** psdk.json with global and configurationFetcher pointing at the server stand-in, plus the given sections ("\"splash\":{...}"). */
    public String psdkJson(String sections) {
        // With psdkJson("") and port 8080 this gives
        // {"global":{...},"configurationFetcher":{"included":true,"serverDomain":"localhost:8080"}};
        // an empty sections string adds no trailing comma, and workWithHttps false keeps requests
        // on plain http.
        return "{\"global\":{\"store\":\"google\",\"language\":\"en\",\"orientation\":\"portrait\",\"gameEngine\":\"unity\",\"workWithHttps\":false},"
                + "\"configurationFetcher\":{\"included\":true,\"serverDomain\":\"localhost:" + server.getPort() + "\"}"
                + (sections.isEmpty() ? "" : "," + sections) + "}";
    }

    /** Launches the activity and does what the C# side does at start; returns what unityStart returned. */
    public ServiceManager start(String psdkJson) {
        return start(psdkJson, false);
    }

    /** As start(psdkJson); with uiThread the C# side calls unityStart on the UI thread (the test's thread). */
    public ServiceManager start(String psdkJson, boolean uiThread) {
        controller = Robolectric.buildActivity(TTUnityPlayerNativeActivity.class).setup();
        activity = controller.get();
        // Reports 1000 total, free and available blocks for the external cache directory, so
        // storage queries on it see space.
        ShadowStatFs.registerStats(activity.getExternalCacheDir(), 1000, 1000, 1000);
        // All delegates are set before unityStart so that startup already uses them.
        ServiceManager.setRewardedAdsDelegate(new UnityRewardedAdsDelegate());
        ServiceManager.setBannersDelegateAndLayout(null, new UnityBannersDelegate());
        ServiceManager.setWebViewDelegate(new UnityWebViewDelegate());
        ServiceManager.setAnalyticsDelegate(new UnityAnalyticsDelegate());
        ServiceManager.setConfigurationDelegate(new UnityConfigurationDelegate());
        ServiceManager.setSplashDelegate(new UnitySplashDelegate());
        ServiceManager.setLocationMgrDelegate(new UnityLocationMgrDelegate());
        ServiceManager.setInAppDelegate(new UnityInAppDelegate());
        ServiceManager.setCrossDevicePersistencyDelegate(new UnityCrossDevicePersistencyDelegate());
        ServiceManager.setUnitySyncDelegate(new UnitySyncDelegate() {
            public String sendSyncMessageWithReturn(String method, String value) {
                sendSyncMessage(method, value);
                // Every call that expects a return value gets an empty string.
                return "";
            }

            public void sendSyncMessage(String method, String value) {
                System.out.println("Unity sync <- " + method + "(" + value + ")");
                syncMessages.add(method + "(" + value + ")");
            }
        });
        // Registered before unityStart so messages sent during start carry GAME_OBJECT, which
        // received() matches on.
        UnityUtils.registerPsdkEventSystemGameObjectListener(GAME_OBJECT);
        // On the UI thread the test thread cannot idle the main looper meanwhile; UnityStartTest
        // guards this path with a watchdog.
        if (uiThread)
            return serviceManager = ServiceManager.unityStart(psdkJson, activity, null, new UnityStartupDelegate());
        // By default unityStart runs on its own thread while the test thread keeps idling the main
        // looper, so work it posts there and waits for can run.
        Thread starter = new Thread(() -> serviceManager = ServiceManager.unityStart(psdkJson, activity, null, new UnityStartupDelegate()));
        starter.start();
        // If the starter is still alive after 20 seconds, this returns false unnoticed and
        // serviceManager may still be null.
        idleUntil(() -> !starter.isAlive(), 20000);
        return serviceManager;
    }

    /** What the C# side does once the game has loaded. */
    public void resumeAndReady() {
        serviceManager.getAppLifeCycleMgr().onResume();
        serviceManager.getAppLifeCycleMgr().appIsReady();
    }

    public boolean received(String method) {
        for (String message : UnityPlayer.messages)
            if (message.startsWith(GAME_OBJECT + "." + method + "("))
                return true;
        return false;
    }

    public boolean awaitMessage(String method, long millis) {
        return idleUntil(() -> received(method), millis);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time; the looper clock also moves 20 ms on each pass.
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the first idle, so one that already holds returns true
        // at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            // Advances the main looper's clock so delayed posts run; the real sleep gives
            // background threads time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, which lets a watchdog thread break a
                // wait.
                return false;
            }
        }
        return true;
    }

    /** Lets the running PSDK's delayed posts run (two seconds of the main looper's clock), then destroys the activity. */
    public void destroy() {
        // Main-looper time only: two seconds pass for posted work, not in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause().stop().destroy();
    }

    public void stop() {
        // controller is null when start was never called, and destroy() would throw.
        if (controller != null)
            destroy();
        server.stop();
    }
}
