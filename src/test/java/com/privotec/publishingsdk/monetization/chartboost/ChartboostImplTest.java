/*
 * Tests Chartboost interstitials served through the location manager, with Chartboost as the only
 * source for levelEnd. Each test waits for OnLocationLoaded before showing. The Interstitial class
 * is steered through static flags (noFill, expired, showError) and dismissShown, which tearDown
 * resets. setUp resets TTChartboost's static fields by reflection. Results are read from
 * isLocationReady, from show's return value, from isViewVisible and from the messages sent to the
 * game.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chartboost.sdk.ads.Interstitial;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgr;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChartboostImplTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own game.
     */
    private final UnityGame game = new UnityGame();

    public ChartboostImplTest() throws Exception {
    }

    // TTChartboost starts Chartboost once per process: each test starts from a fresh state
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(TTChartboost.class, "mApplicationInBG", false);
        ReflectionHelpers.setStaticField(TTChartboost.class, "mActivity", null);
        ReflectionHelpers.setStaticField(TTChartboost.class, "shouldInit", true);
        ReflectionHelpers.setStaticField(TTChartboost.class, "mDelegates", null);
        ReflectionHelpers.setStaticField(TTChartboost.class, "mRegisterdALCM", false);
        ReflectionHelpers.setStaticField(TTChartboost.class, "mInterstitials", new HashMap<String, TTChartboost>());
        // Any static field left out of this list would carry the previous test's Chartboost state
        // into this one.
        ReflectionHelpers.setStaticField(TTChartboost.class, "isChartboostInitialized", false);
    }

    @After
    public void tearDown() {
        Interstitial.noFill = false;
        Interstitial.expired = false;
        Interstitial.showError = false;
        game.stop();
    }

    /** Starts the game with levelEnd served by Chartboost and waits until its interstitial is cached. */
    private LocationMgr start() {
        // The location manager's script is fetched as a zip from the game's local server.
        assertNotNull(game.start(game.psdkJson("\"locationMgr\":{\"included\":true,\"javascriptUrl\":\"localhost:" + game.server.getPort() + "/files/locmgr.zip\","
                + "\"locations\":{\"levelEnd\":{\"source\":[\"chartboost\"]}}},"
                + "\"chartboost\":{\"included\":true,\"chartboostId\":\"cb-app\",\"chartboostSignature\":\"cb-signature\"}")));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnLocationLoaded", 20000));
        return ServiceManager.instance().getLocationMgr();
    }

    @Test
    public void interstitialIsCachedShownAndClosedThenNoFillFailsTheLocation() {
        LocationMgr locationMgr = start();
        // The loaded message reports attributes 3, the same value isLocationReady and show return
        // below for a ready location.
        assertTrue(UnityPlayer.messages.contains("PSDKEventSystem.OnLocationLoaded({ \"location\":\"levelEnd\", \"attributes\":3})"));

        assertEquals(3, locationMgr.isLocationReady("levelEnd"));
        // noFill is set only after the first ad is cached, so this show still succeeds but the
        // caching after the close finds no ad.
        Interstitial.noFill = true;
        assertEquals(3, locationMgr.show("levelEnd"));
        assertTrue(game.awaitMessage("OnShown", 5000));
        Interstitial.dismissShown();
        assertTrue(game.awaitMessage("OnClosed", 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // TTChartboost caches again a second after the close
        UnityGame.idleUntil(() -> false, 300);
        // With no fill on the new cache attempt, the location is no longer ready.
        assertEquals(0, locationMgr.isLocationReady("levelEnd"));
        assertFalse(locationMgr.isViewVisible());
    }

    @Test
    public void anExpiredAdIsNotShownAndIsCachedAgain() {
        LocationMgr locationMgr = start();
        Interstitial.expired = true;
        // An expired ad makes show return 0 at once; the flag is then cleared so the new cache
        // attempt can succeed and readiness returns to 3.
        assertEquals(0, locationMgr.show("levelEnd"));
        Interstitial.expired = false;
        assertTrue(game.awaitMessage("OnShownFailed", 5000));
        assertFalse(locationMgr.isViewVisible());
        assertTrue(UnityGame.idleUntil(() -> locationMgr.isLocationReady("levelEnd") == 3, 5000));
    }

    @Test
    public void aShowErrorFailsTheShowAndTheAdIsCachedAgain() {
        LocationMgr locationMgr = start();
        Interstitial.showError = true;
        // show still returns 3 because the ad was ready; the error arrives afterwards as
        // OnShownFailed.
        assertEquals(3, locationMgr.show("levelEnd"));
        assertTrue(game.awaitMessage("OnShownFailed", 5000));
        assertFalse(locationMgr.isViewVisible());
        // Cleared before the minute passes, so the delayed cache attempt succeeds.
        Interstitial.showError = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // ChartboostImpl caches a failed location again after a minute
        assertTrue(UnityGame.idleUntil(() -> locationMgr.isLocationReady("levelEnd") == 3, 5000));
    }
}
