package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.unity.UnityRewardedAdsDelegate;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsServiceImplTest {
    private UnityGame game;

    @Before
    public void setUp() throws Exception {
        game = new UnityGame();
        ReflectionHelpers.setStaticField(AdsProviderDelegate.class, "mProvidersStatus", null);
        ReflectionHelpers.setStaticField(AdsProviderDelegate.class, "mProviderEnabledState", null);
        ReflectionHelpers.setStaticField(AdsProviderDelegate.class, "mStatus", -1);
    }

    @After
    public void tearDown() {
        MobileAds.setNoFill();
        game.stop();
    }

    @Test
    public void rewardedVideoRewardsWithTheBannerHiddenMeanwhile() {
        game.start(game.psdkJson("\"banners\":{\"included\":true},\"rewardedAds\":{\"included\":true}"));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnRewardedAdIsReady", 10000));
        Banners banners = game.serviceManager.getBanners();
        banners.show();
        assertTrue(game.awaitMessage("onBannerShown", 5000));

        assertTrue(game.serviceManager.getRewardedAdsService().showAd());
        assertTrue(game.awaitMessage("OnRewardedAdDidClose", 5000));
        assertTrue(game.received("OnRewardedAdWillShow"));
        assertTrue(game.received("OnRewardedAdShouldReward"));
        assertTrue(game.received("onBannerHidden"));
        assertTrue(UnityGame.idleUntil(banners::isShown, 5000));
    }

    @Test
    public void unityAdsPlaysWhenAdMobHasNoFill() {
        MobileAds.setNoFill("rv-unit");
        game.start(game.psdkJson("\"rewardedAds\":{\"included\":true}"));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnRewardedAdIsReady", 10000));
        assertTrue(game.serviceManager.getRewardedAdsService().showAd());
        assertTrue(game.awaitMessage("OnRewardedAdDidClose", 5000));
        int reward = UnityPlayer.messages.indexOf(UnityGame.GAME_OBJECT + ".OnRewardedAdShouldReward()");
        assertTrue(reward >= 0 && reward < UnityPlayer.messages.indexOf(UnityGame.GAME_OBJECT + ".OnRewardedAdDidClose()"));

        UnityPlayer.messages.clear(); // the next video is loaded and plays too
        UnityGame.idleUntil(() -> false, 200);
        assertTrue(game.serviceManager.getRewardedAdsService().showAd());
        assertTrue(game.awaitMessage("OnRewardedAdShouldReward", 5000));
    }

    @Test
    public void aProviderReadyBeforeItsEnabledStateIsSetCountsOnceEnabled() {
        game.start(game.psdkJson(""));
        AdsProviderDelegate delegate = new AdsProviderDelegate(null, new UnityRewardedAdsDelegate(), true);
        delegate.registerProvider("admob-rv");
        delegate.adIsReady("admob-rv");
        assertFalse(game.awaitMessage("OnRewardedAdIsReady", 200));
        delegate.setProviderEnableState(true, "admob-rv");
        assertTrue(game.awaitMessage("OnRewardedAdIsReady", 5000));
    }
}
