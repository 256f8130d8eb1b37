/*
 * Tests the banner service inside a started Unity game by inspecting the views added to the
 * activity's content frame and the messages sent to the game. startBanners enables the banners
 * section with extra keys and waits for onBannerConfigurationUpdate, after which BannersImpl is
 * driven directly. MobileAds.setNoFill with a unit decides whether AdMob or the house-ad WebView
 * fills the slot, and tearDown calls it with no argument before stopping the game.
 */
package com.privotec.publishingsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.privotec.publishing.ttunity.UnityGame;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannersImplTest {
    private UnityGame game;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        game = new UnityGame();
    }

    @After
    public void tearDown() {
        MobileAds.setNoFill();
        game.stop();
    }

    /** Starts the game with the banners section of psdk.json ("included" plus the given keys) and waits for the fetched config. */
    BannersImpl startBanners(String keys) {
        game.start(game.psdkJson("\"banners\":{\"included\":true" + keys + "}"));
        // Looked up before resumeAndReady, so the same frame is watched while banners are added
        // and removed.
        content = game.activity.findViewById(android.R.id.content);
        game.resumeAndReady();
        assertTrue(game.awaitMessage("onBannerConfigurationUpdate", 10000));
        return (BannersImpl) game.serviceManager.getBanners();
    }

    View lastChild() {
        // The newest view sits last, so this is the banner currently on screen.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void admobBannerShowsAtTheBottomRefreshesAndHides() {
        // adDisplayTime 1 makes the refresh below happen well inside the 5 s wait.
        BannersImpl banners = startBanners(",\"adDisplayTime\":1");
        assertTrue(banners.show());
        assertTrue(UnityGame.idleUntil(() -> lastChild() instanceof AdView, 5000));
        // Only the vertical bits are compared, so any horizontal gravity is ignored.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) lastChild().getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertTrue(game.awaitMessage("onBannerShown", 5000));

        MobileAds.setNoFill("banner-unit"); // the refresh after adDisplayTime gets no fill: house ads take the place
        assertTrue(UnityGame.idleUntil(() -> lastChild() instanceof WebView, 5000));

        banners.hide();
        assertTrue(game.awaitMessage("onBannerHidden", 5000));
        // Hiding removes the house-ad view too, so the frame ends up empty.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void noBannersAfterTheNoAdsPurchase() {
        BannersImpl banners = startBanners("");
        game.serviceManager.purchaseAd();
        banners.show();
        // Idles 1.5 s, long enough for a banner to have appeared, before checking that none did.
        UnityGame.idleUntil(() -> false, 1500);
        assertEquals(0, content.getChildCount());
        assertFalse(game.received("onBannerShown"));
    }

    @Test
    public void noBannersWhileTheAgeIsUnknown() {
        // audienceModeBuildOnly is spliced in by rewriting the generated text after workWithHttps,
        // so it only works while psdkJson writes that key exactly as matched.
        game.start(game.psdkJson("\"banners\":{\"included\":true}").replace("\"workWithHttps\":false", "\"workWithHttps\":false,\"audienceModeBuildOnly\":\"mixed\""));
        assertFalse(game.serviceManager.getBanners().show());
    }

    @Test
    public void adDisplayTimeZeroLeavesTheRefreshToAdMobWhenItIsTheOnlyProvider() {
        // With AdMob as the only provider a zero display time stays 0.
        assertEquals(0, startBanners(",\"adDisplayTime\":0").mAdDisplayTime);
    }

    @Test
    public void houseAdsFillInWhenAdMobHasNoFillOpenTheStoreAndReportViews() {
        // Set before start, so the very first banner request has no fill.
        MobileAds.setNoFill("banner-unit");
        startBanners("").show();
        UnityGame.idleUntil(() -> false, 1500);
        WebView houseAd = (WebView) lastChild();
        // The house ad loads its local page sized 50 by 320.
        assertTrue(shadowOf(houseAd).getLastLoadedUrl().endsWith("/ttpsdk/houseAds/index.html?height=50&width=320"));

        shadowOf(houseAd).getWebViewClient().shouldOverrideUrlLoading(houseAd, "privotec://ad?id=com.privotec.other");
        // A tap on an ad URL opens the market page for that URL's id.
        assertEquals("market://details?id=com.privotec.other", shadowOf(game.activity).getNextStartedActivity().getDataString());

        String impression = "http://localhost:" + game.server.getPort() + "/impression";
        // With view=1 and an impressionUrl, the same URL instead fetches the impression address on
        // the local server.
        shadowOf(houseAd).getWebViewClient().shouldOverrideUrlLoading(houseAd, "privotec://ad?id=com.privotec.other&view=1&impressionUrl=" + impression);
        assertTrue(UnityGame.idleUntil(() -> game.server.requests.contains("GET /impression "), 5000));
    }

    @Test
    public void everyConfigurationUpdateReachesTheGame() {
        BannersImpl banners = startBanners("");
        assertTrue(game.awaitMessage("OnPSDKReady", 5000));
        // Clearing the log means the wait below sees only the message from this call, not the one
        // sent at start.
        UnityPlayer.messages.clear();
        banners.onConfigurationUpdate();
        assertTrue(game.awaitMessage("onBannerConfigurationUpdate", 5000));
    }
}
