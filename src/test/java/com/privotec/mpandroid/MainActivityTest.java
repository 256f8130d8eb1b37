/*
 * Checks MainActivity's behaviour through the helpers in CocosStartExample: first
 * startApplication, optionally with a test module, then launch. The tests cover four areas:
 * lifecycle and back-key forwarding to the PSDK, orientation that follows configuration and
 * auto-rotate, a camera request that survives recreation, and bridges that come up ready from the
 * served JSON. Each test keeps its activity controller in a field so that tearDown can destroy it.
 */
package com.privotec.mpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.server.PsdkServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Collects analytics event names and lifecycle callbacks in a single list, so the assertion
     * checks their combined order.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void startRunsThePsdkAndPassesLifecycleAndBackKey() {
        // The module replaces AnalyticsService with a subclass that records each event's name and
        // then delegates. TreeSet sorts the keys, so the record reads, for example, TT_Device
        // Info[Device Idiom, Device Model, System Version] whatever the map's order.
        CocosStartExample.startApplication(binder -> binder.bind(AnalyticsService.class).toInstance(new AnalyticsService() {
            @Override
            public void logEventWithParams(String eventName, Map<String, String> params, boolean print) {
                events.add(eventName + new TreeSet<>(params.keySet()));
                super.logEventWithParams(eventName, params, print);
            }
        }));
        controller = CocosStartExample.launch();
        // The delegate is registered after launch, so start-up callbacks are not recorded and only
        // the events that follow are seen.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            public void onPaused() { events.add("paused"); }
            public void onResume(AppLifeCycleResumeState state, Object data) { events.add("resume " + state); }
            public void onStop() { events.add("stop"); }
            // Returning true reports that the back press was handled, and the activity does not
            // finish, as the isFinishing check shows.
            public boolean onBackPressed() { events.add("back"); return true; }
        });

        controller.get().onBackPressed();
        // Pause, resume, pause and stop produce "paused", "resume ALCRS_RESUME", "paused" and
        // "stop", in the order the assertion expects.
        controller.pause().resume().pause().stop();

        assertFalse(controller.get().isFinishing());
        assertEquals("[TT_Device Info[Device Idiom, Device Model, System Version], back, paused, resume ALCRS_RESUME, paused, stop]", events.toString());
    }

    @Test
    public void orientationFollowsConfigAndAutoRotate() {
        CocosStartExample.startApplication();
        controller = CocosStartExample.launch();
        MainActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Both the configured orientation and the system auto-rotate setting change before
        // anything runs, and idling the main looper lets the activity react.
        DI.getRootInjector().getInstance(ConfigurationService.class).set("orientation", "landscape");
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // With landscape configured and auto-rotate turned on, the activity asks for sensor
        // landscape rather than fixed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void theCameraOpensOnceThoughTheScreenTurns() throws Exception {
        CocosStartExample.startApplication();
        controller = CocosStartExample.launch();
        DI.getRootInjector().getInstance(CameraService.class).takePicture();
        // CameraActivity is built from the very intent that MainActivity started for a result
        // after takePicture.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(controller.get()).getNextStartedActivityForResult().intent).setup();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera.get()).getNextStartedActivityForResult().intent.getAction());
        // recreate stands for a screen turn; the new instance finds nothing started for a result,
        // so the capture intent was sent only once.
        camera.recreate();
        assertNull(shadowOf(camera.get()).getNextStartedActivityForResult());
    }

    @Test
    public void theShippedPsdkJsonReachesBannersRewardedAdsAndLocationsThroughTheBridges() throws Exception {
        // The server is created before the application starts, and the finally block stops it even
        // when an assertion fails.
        PsdkServer server = new PsdkServer(new File("src/test/resources/server"), 8383);
        try {
            CocosStartExample.startApplication();
            controller = CocosStartExample.launch();
            ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
            RewardedAdsServiceBridge rewardedAds = DI.getRootInjector().getInstance(RewardedAdsServiceBridge.class);
            LocationMgrServiceBridge locationMgr = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
            // idleUntil returns true only if rewarded ads and the mainMenu location both became
            // ready within 20000.
            assertTrue(UnityGame.idleUntil(() -> rewardedAds.isAdReady() && locationMgr.isLocationReady("mainMenu") != 0, 20000));
            assertTrue(DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class).show());
        } finally {
            server.stop();
        }
    }
}
