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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartboostImplTest {
    private final UnityGame game = new UnityGame();

    public ChartboostImplTest() throws Exception {
    }

    @After
    public void tearDown() {
        Interstitial.noFill = false;
        game.stop();
    }

    // TTChartboost starts Chartboost once per process, so this is the only test that uses it
    @Test
    public void interstitialIsCachedShownAndClosedThenNoFillFailsTheLocation() {
        assertNotNull(game.start(game.psdkJson("\"locationMgr\":{\"included\":true,\"javascriptUrl\":\"localhost:" + game.server.getPort() + "/files/locmgr.zip\","
                + "\"locations\":{\"levelEnd\":{\"source\":[\"chartboost\"]}}},"
                + "\"chartboost\":{\"included\":true,\"chartboostId\":\"cb-app\",\"chartboostSignature\":\"cb-signature\"}")));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnLocationLoaded", 20000));
        assertTrue(UnityPlayer.messages.contains("PSDKEventSystem.OnLocationLoaded({ \"location\":\"levelEnd\", \"attributes\":3})"));

        LocationMgr locationMgr = ServiceManager.instance().getLocationMgr();
        assertEquals(3, locationMgr.isLocationReady("levelEnd"));
        Interstitial.noFill = true;
        assertEquals(3, locationMgr.show("levelEnd"));
        assertTrue(game.awaitMessage("OnShown", 5000));
        Interstitial.dismissShown();
        assertTrue(game.awaitMessage("OnClosed", 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // TTChartboost caches again a second after the close
        UnityGame.idleUntil(() -> false, 300);
        assertEquals(0, locationMgr.isLocationReady("levelEnd"));
        assertFalse(locationMgr.isViewVisible());
    }
}
