/*
 * Tests AdMob interstitials served to the levelEnd location, with the ad unit supplied by the
 * server configuration instead of psdk.json. Tests wait for location messages and steer the
 * InterstitialAd class through its static failShow flag and dismissShown, while
 * MobileAds.setNoFill denies fill for a unit; tearDown resets both. Besides show and close, the
 * tests check that banners hide while an interstitial is shown and return after it, that a new ad
 * is loaded after each close, and that sources unregister their receivers when the activity is
 * destroyed.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.LocationMgr;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsImplTest {
    /**
     * A new instance per test gives each test its own game.
     */
    private final UnityGame game = new UnityGame();

    public InterstitialsImplTest() throws Exception {
    }

    @After
    public void tearDown() {
        MobileAds.setNoFill();
        InterstitialAd.failShow = false;
        game.stop();
    }

    /** Starts the game with levelEnd served by the interstitial source (its ad unit comes with the server's configuration). */
    private LocationMgr start(String sections) {
        // sections is appended after the interstitial section, so it must be empty or start with a
        // comma.
        assertNotNull(game.start(game.psdkJson("\"locationMgr\":{\"included\":true,\"javascriptUrl\":\"localhost:" + game.server.getPort() + "/files/locmgr.zip\","
                + "\"locations\":{\"levelEnd\":{\"source\":[\"interstitial\"]}}},\"interstitial\":{\"included\":true}" + sections)));
        game.resumeAndReady();
        return ServiceManager.instance().getLocationMgr();
    }

    @Test
    public void interstitialIsLoadedShownAndClosedAndTheBannersComeBack() {
        LocationMgr locationMgr = start(",\"banners\":{\"included\":true}");
        assertTrue(UnityGame.idleUntil(() -> UnityPlayer.messages.contains("PSDKEventSystem.OnLocationLoaded({ \"location\":\"levelEnd\", \"attributes\":3})"), 20000));
        assertTrue(game.awaitMessage("onBannerConfigurationUpdate", 10000));
        assertTrue(game.serviceManager.getBanners().show());
        assertTrue(game.awaitMessage("onBannerShown", 5000));

        assertEquals(3, locationMgr.show("levelEnd"));
        assertTrue(game.awaitMessage("OnShown", 5000));
        // The banner is hidden while the interstitial covers the screen.
        assertFalse(game.serviceManager.getBanners().isShown());
        InterstitialAd.dismissShown();
        assertTrue(game.awaitMessage("OnClosed", 5000));
        assertTrue(UnityPlayer.messages.contains("PSDKEventSystem.OnClosed({ \"location\":\"levelEnd\", \"attributes\":3})"));
        // Closing the interstitial brings the banner back without another show call.
        assertTrue(game.serviceManager.getBanners().isShown());
        assertFalse(locationMgr.isViewVisible());
    }

    @Test
    public void noFillFailsTheLocationAndItsShow() {
        // Set before start, so the very first load fails.
        MobileAds.setNoFill("interstitial-unit");
        LocationMgr locationMgr = start("");
        assertTrue(game.awaitMessage("OnLocationFailed", 20000));
        // A failed location makes show return 0 and still report OnShownFailed.
        assertEquals(0, locationMgr.show("levelEnd"));
        assertTrue(game.awaitMessage("OnShownFailed", 5000));
    }

    @Test
    public void aShowThatFailsIsReported() {
        LocationMgr locationMgr = start("");
        assertTrue(game.awaitMessage("OnLocationLoaded", 20000));
        InterstitialAd.failShow = true;
        // show returns 3 because the ad was loaded; the failure arrives afterwards as a message.
        assertEquals(3, locationMgr.show("levelEnd"));
        assertTrue(game.awaitMessage("OnShownFailed", 5000));
        assertFalse(locationMgr.isViewVisible());
    }

    @Test
    public void aNewAdIsLoadedAfterEachClosedAd() {
        LocationMgr locationMgr = start("");
        // Each of the three rounds waits up to 20 s for readiness 3, which after the first round
        // holds only if a new ad was loaded after the previous close.
        for (int shown = 0; shown < 3; shown++) {
            assertTrue(UnityGame.idleUntil(() -> locationMgr.isLocationReady("levelEnd") == 3, 20000));
            assertEquals(3, locationMgr.show("levelEnd"));
            // The short idles let the show and the dismissal be processed before the next step.
            UnityGame.idleUntil(() -> false, 100);
            InterstitialAd.dismissShown();
            UnityGame.idleUntil(() -> false, 100);
        }
    }

    @Test
    public void theSourcesReleaseTheirReceiversWithTheActivity() {
        start("");
        game.destroy();
        game.controller = null;
        // Fails if any receiver whose class is declared directly inside Source is still registered
        // after the activity is destroyed.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertNotSame(Source.class, wrapper.getBroadcastReceiver().getClass().getEnclosingClass());
    }
}
