/*
 * Starts a game with banners enabled and checks, under Robolectric, that no Unity Ads metadata is
 * committed until a banner is shown, and that gdpr.consent is committed as true after that.
 */
package com.privotec.rewardedads.providers.unityads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotec.publishing.ttunity.UnityGame;
import com.unity3d.ads.metadata.MetaData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsBridgeTest {
    private UnityGame game;

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void theFirstAdMobRequestForwardsTheConsentToUnityAds() throws Exception {
        // MetaData.committed is static, so it is cleared before the game starts to drop entries
        // left by earlier tests.
        MetaData.committed.clear();
        game = new UnityGame();
        game.start(game.psdkJson("\"banners\":{\"included\":true}"));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("onBannerConfigurationUpdate", 10000));
        assertTrue(MetaData.committed.isEmpty());

        game.serviceManager.getBanners().show();
        assertTrue(UnityGame.idleUntil(() -> MetaData.committed.containsKey("gdpr.consent"), 5000));
        assertEquals(true, MetaData.committed.get("gdpr.consent"));
    }
}
