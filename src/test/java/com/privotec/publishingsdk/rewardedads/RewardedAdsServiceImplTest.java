/*
 * Checks the rewarded video waterfall through a game that UnityGame starts. It covers readiness,
 * showing, rewarding, the banner being hidden during a video, the fall from AdMob to Unity Ads on
 * no fill, and reloading after failures. Fills are steered through setNoFill on the MobileAds and
 * UnityAds classes, and tearDown resets them. setUp nulls the static status fields of
 * AdsProviderDelegate. Two tests read mAdsProvidersWaterfall and the delegate's mTimer to reach
 * the retry logic.
 */
package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.unity.UnityRewardedAdsDelegate;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsServiceImplTest {
    private UnityGame game;

    @Before
    public void setUp() throws Exception {
        game = new UnityGame();
        // These fields are static, so without this reset one test's provider states and status
        // would carry into the next test in the same process.
        ReflectionHelpers.setStaticField(AdsProviderDelegate.class, "mProvidersStatus", null);
        ReflectionHelpers.setStaticField(AdsProviderDelegate.class, "mProviderEnabledState", null);
        ReflectionHelpers.setStaticField(AdsProviderDelegate.class, "mStatus", -1);
    }

    @After
    public void tearDown() {
        // The no-fill settings are static as well, so they are cleared before the game stops.
        MobileAds.setNoFill();
        UnityAds.setNoFill();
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

        // After the close, the test checks the show and reward messages and that the banner was
        // hidden for the video. isShown must then become true again.
        assertTrue(game.serviceManager.getRewardedAdsService().showAd());
        assertTrue(game.awaitMessage("OnRewardedAdDidClose", 5000));
        assertTrue(game.received("OnRewardedAdWillShow"));
        assertTrue(game.received("OnRewardedAdShouldReward"));
        assertTrue(game.received("onBannerHidden"));
        assertTrue(UnityGame.idleUntil(banners::isShown, 5000));
    }

    @Test
    public void unityAdsPlaysWhenAdMobHasNoFill() {
        // With no fill for the AdMob unit rv-unit, Unity Ads, second in the waterfall, must supply
        // the video.
        MobileAds.setNoFill("rv-unit");
        game.start(game.psdkJson("\"rewardedAds\":{\"included\":true}"));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnRewardedAdIsReady", 10000));
        assertTrue(game.serviceManager.getRewardedAdsService().showAd());
        assertTrue(game.awaitMessage("OnRewardedAdDidClose", 5000));
        // The reward must precede the close in message order. Both are located by their full call
        // strings prefixed with GAME_OBJECT.
        int reward = UnityPlayer.messages.indexOf(UnityGame.GAME_OBJECT + ".OnRewardedAdShouldReward()");
        assertTrue(reward >= 0 && reward < UnityPlayer.messages.indexOf(UnityGame.GAME_OBJECT + ".OnRewardedAdDidClose()"));

        UnityPlayer.messages.clear(); // the next video is loaded and plays too
        // This gives 200 ms of main-looper time for the next Unity Ads load.
        UnityGame.idleUntil(() -> false, 200);
        assertTrue(game.serviceManager.getRewardedAdsService().showAd());
        assertTrue(game.awaitMessage("OnRewardedAdShouldReward", 5000));
    }

    @Test
    public void unityAdsLoadsAgainAfterAFailedLoad() {
        MobileAds.setNoFill("rv-unit");
        UnityAds.setNoFill("rewardedVideo");
        game.start(game.psdkJson("\"rewardedAds\":{\"included\":true}"));
        game.resumeAndReady();
        RewardedAdsServiceImpl service = (RewardedAdsServiceImpl) game.serviceManager.getRewardedAdsService();
        // A size of 2 means both providers are in the waterfall, so their failed loads have taken
        // place.
        assertTrue(UnityGame.idleUntil(() -> service.mAdsProvidersWaterfall.size() == 2, 10000));
        UnityGame.idleUntil(() -> false, 200); // the first loads fail
        assertFalse(game.received("OnRewardedAdIsReady"));

        UnityAds.setNoFill(); // a fill again: the next load has an ad
        // Advancing the main looper by 30 s runs the scheduled retry, which now finds a fill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(game.awaitMessage("OnRewardedAdIsReady", 5000));
    }

    @Test
    public void adMobRetryTimerEndsWithTheNextLoadFailure() {
        MobileAds.setNoFill("rv-unit");
        game.start(game.psdkJson("\"rewardedAds\":{\"included\":true}"));
        game.resumeAndReady();
        RewardedAdsServiceImpl service = (RewardedAdsServiceImpl) game.serviceManager.getRewardedAdsService();
        assertTrue(UnityGame.idleUntil(() -> service.mAdsProvidersWaterfall.size() == 2, 10000));
        // Index 0 is the AdMob bridge; its delegate keeps the retry Timer in mTimer.
        AdsProviderBridgeImpl admob = service.mAdsProvidersWaterfall.get(0);
        UnityGame.idleUntil(() -> false, 200); // the first load fails: a retry in 30 s
        Timer first = ReflectionHelpers.getField(admob.mProviderDelegate, "mTimer");

        ReflectionHelpers.callInstanceMethod(admob, "requestRV"); // what the timer does after 30 s; the load fails again
        // A failed retry puts a new Timer in mTimer, and the wait ends once the reference differs
        // from first.
        assertTrue(UnityGame.idleUntil(() -> ReflectionHelpers.getField(admob.mProviderDelegate, "mTimer") != first, 5000));
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // the exception is the pass. If scheduling works, the test cancels that timer itself and
        // fails.
        try {
            first.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            first.cancel();
            fail("the first retry timer still runs its thread");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void aProviderReadyBeforeItsEnabledStateIsSetCountsOnceEnabled() {
        // Even an empty section string gives a started game, so the delegate's messages can reach
        // it.
        game.start(game.psdkJson(""));
        // The delegate is built outside the service. registerProvider and then adIsReady mark
        // admob-rv ready while it has no enabled state yet.
        AdsProviderDelegate delegate = new AdsProviderDelegate(null, new UnityRewardedAdsDelegate(), true);
        delegate.registerProvider("admob-rv");
        delegate.adIsReady("admob-rv");
        // No OnRewardedAdIsReady arrives within 200 ms, because the ready is held back until
        // setProviderEnableState enables the provider.
        assertFalse(game.awaitMessage("OnRewardedAdIsReady", 200));
        delegate.setProviderEnableState(true, "admob-rv");
        assertTrue(game.awaitMessage("OnRewardedAdIsReady", 5000));
    }
}
