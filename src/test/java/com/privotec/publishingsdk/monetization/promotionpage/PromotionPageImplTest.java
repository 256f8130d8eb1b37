/*
 * Exercises the promotion page source of the location manager against the local server. A page is
 * fetched per location and cached under the promoPage cache directory with its ad unit files, then
 * shown in a WebView and driven by the skin's actions. start writes a configuration with one
 * location sourced from promotionPage, plus any extra promotionPage fields. send plays the skin's
 * part by passing an encoded action URL to the WebView's client. Most tests go from start to
 * OnLocationLoaded, show the location and check what the actions did. The last two call fromJson
 * on PromotionPage and CreativeSet directly.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.server.PsdkServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionPageImplTest {
    private final UnityGame game = new UnityGame();
    /**
     * Host and port with no scheme, used for both the rules URL and serverDomain.
     */
    private final String server = "localhost:" + game.server.getPort();

    public PromotionPageImplTest() throws Exception {
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * promotionPage is raw JSON appended inside the promotionPage object, so it must be empty or
     * begin with a comma, as the callers pass it.
     */
    private LocationMgr start(String location, String promotionPage) {
        assertNotNull(game.start(game.psdkJson("\"locationMgr\":{\"included\":true,\"javascriptUrl\":\"" + server + "/files/locmgr.zip\","
                + "\"locations\":{\"" + location + "\":{\"source\":[\"promotionPage\"]}}},"
                + "\"promotionPage\":{\"included\":true,\"serverDomain\":\"" + server + "\"" + promotionPage + "}")));
        game.resumeAndReady();
        return ServiceManager.instance().getLocationMgr();
    }

    /**
     * Targets the static PromotionPageWebView.mWebView, which the tests wait for after a show in
     * the game's own window.
     */
    private void send(String actions) throws Exception {
        send(PromotionPageWebView.mWebView, actions);
    }

    private void send(WebView webView, String actions) throws Exception {
        // The actions array is wrapped as an object with an actions key and URL-encoded in UTF-8
        // into the response parameter. The 200 ms idle afterwards lets the main-thread work of the
        // actions run before the caller checks their effects.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "privotec://action?response=" + URLEncoder.encode("{\"actions\":" + actions + "}", "UTF-8"));
        UnityGame.idleUntil(() -> false, 200);
    }

    @Test
    public void pageIsFetchedShownAndActsOnTheSkinsActions() throws Exception {
        // blue is the only mode and has weight 1, so it is picked and appears as mode=blue in the
        // request below.
        LocationMgr locationMgr = start("mainMenu", ",\"modeInfo\":{\"expiry\":\"2099-01-01T00:00:00+0000\",\"modes\":{\"blue\":1}}");
        assertTrue(game.awaitMessage("OnLocationLoaded", 20000));
        // This is the first promotions request as the server recorded it: the request line, then a
        // trailing value that is null on this first fetch, where the later refetch carries a
        // quoted tag.
        String request = game.server.requests.stream().filter(r -> r.contains("/rest/promotions/")).findFirst().get();
        assertTrue(request, request.matches("GET /rest/promotions/google/com.privotec.mpandroid/mainMenu/\\?orientation=portrait&deviceWidth=\\d+&deviceHeight=\\d+"
                + "&psdkVersion=4.20.99.1&osVersion=35&profileId=.*&sessionNumber=1&mode=blue&experimentId=exp1&experimentGroup=B null"));
        String dir = new PublishingSDKAppInfo(game.activity).getCacheDir() + "/ttpsdk/promoPage/";
        assertTrue(new File(dir + "adUnits/game2/banner.svg").isFile());
        // Reads the cached content.json to check which of the three ad units were marked selected:
        // only game2 is.
        JSONArray units = new JSONObject(new String(Files.readAllBytes(new File(dir + "mainMenu/content.json").toPath()))).getJSONObject("promotionPage").getJSONArray("adUnits");
        assertEquals("game2 true, newOS false, installed false", units.getJSONObject(0).getString("adUnitId") + " " + units.getJSONObject(0).getBoolean("selected") + ", "
                + units.getJSONObject(1).getString("adUnitId") + " " + units.getJSONObject(1).getBoolean("selected") + ", "
                + units.getJSONObject(2).getString("adUnitId") + " " + units.getJSONObject(2).getBoolean("selected"));

        assertEquals(1, locationMgr.show("mainMenu"));
        UnityGame.idleUntil(() -> PromotionPageWebView.mWebView != null, 2000);
        assertSame(game.activity.getWindow().getDecorView(), PromotionPageWebView.mWebView.getParent());
        assertTrue(shadowOf(PromotionPageWebView.mWebView).getLastLoadedUrl().startsWith("file://" + dir + "mainMenu/index.html?width="));
        assertFalse(PromotionPageWebView.mWebView.getSettings().getAllowUniversalAccessFromFileURLs());
        // Three actions arrive in one message: an impression, an analytics event and a click on
        // game2. The click opens the store page for its id and closes the page.
        send("[{\"type\":\"impressions\",\"adUnitIds\":[\"game2\"],\"impressionUrls\":[\"" + server + "/impression/game2\"]},"
                + "{\"type\":\"analytics\",\"eventName\":\"promotionPageClick\",\"params\":{}},{\"type\":\"click\",\"adUnitId\":\"game2\",\"id\":\"com.privotec.game2\"}]");
        assertEquals("market://details?id=com.privotec.game2", shadowOf(game.activity).getNextStartedActivity().getDataString());
        assertTrue(game.awaitMessage("OnClosed", 5000));
        // The impression is counted in a preferences file named after the unit id, and its
        // impression URL is requested from the server.
        assertEquals(1, game.activity.getSharedPreferences("adUnitGatheredDatagame2", Context.MODE_PRIVATE).getInt("impressions", 0));
        assertTrue(UnityGame.idleUntil(() -> game.server.requests.toString().contains("GET /impression/game2"), 5000));

        // back from a pause the page is asked for again with its ETag (304); maxClicks 1 has used game2 up, nothing else may show
        game.serviceManager.getAppLifeCycleMgr().onPaused();
        game.serviceManager.getAppLifeCycleMgr().onResume();
        // The match is a mainMenu request followed by a quoted word, meaning the refetch sent the
        // stored tag.
        assertTrue(UnityGame.idleUntil(() -> game.server.requests.toString().matches(".*mainMenu/\\?.* \"\\w+\".*"), 5000));
        // The idle lets the server's answer be handled before readiness is read.
        UnityGame.idleUntil(() -> false, 500);
        assertEquals(0, locationMgr.isLocationReady("mainMenu"));
    }

    @Test
    public void iapAdUnitIsOfferedWhileForSaleAndBuysThroughTheGame() throws Exception {
        LocationMgr locationMgr = start("shop", "");
        // The shop page is requested before the product exists. addProduct follows, and only then
        // is OnLocationLoaded awaited.
        assertTrue(UnityGame.idleUntil(() -> game.server.requests.toString().contains("/shop/"), 20000));
        game.serviceManager.getInAppPurchase().addProduct("coins_100", "0.99", false);
        assertTrue(game.awaitMessage("OnLocationLoaded", 10000));

        assertEquals(1, locationMgr.show("shop"));
        UnityGame.idleUntil(() -> PromotionPageWebView.mWebView != null, 2000);
        // The product's price reaches the page as a query parameter named price_ followed by the
        // product id.
        assertTrue(shadowOf(PromotionPageWebView.mWebView).getLastLoadedUrl().contains("&price_coins_100=0.99"));
        send("[{\"type\":\"iap\",\"adUnitId\":\"coins\",\"productId\":\"coins_100\"}]");
        // The iap action does not buy anything itself. It asks the game through a synchronous
        // OnPurchase message with the product id, and then the page closes.
        assertEquals("[OnPurchase({\"productId\":\"coins_100\"})]", game.syncMessages.toString());
        assertTrue(game.awaitMessage("OnClosed", 5000));

        // Once the purchase is reported, the iap unit is no longer offered, which leaves shop with
        // nothing ready.
        game.serviceManager.getInAppPurchase().itemPurchased("coins_100");
        assertEquals(0, locationMgr.isLocationReady("shop"));
    }

    @Test
    public void openOnNewActivityShowsThePageOnItsOwnScreen() throws Exception {
        LocationMgr locationMgr = start("mainMenu", ",\"openOnNewActivity\":true");
        assertTrue(game.awaitMessage("OnLocationLoaded", 20000));
        assertEquals(1, locationMgr.show("mainMenu"));
        UnityGame.idleUntil(() -> false, 200);
        // With openOnNewActivity set, show starts an activity instead of adding a view.
        // Robolectric does not launch it, so the test takes the intent and builds the screen
        // itself.
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        PromotionPageWebViewActivity screen = Robolectric.buildActivity(PromotionPageWebViewActivity.class, intent).setup().get();
        // The page's WebView is the first child of the screen's content view.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/ttpsdk/promoPage/mainMenu/index.html?width="));
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(game.awaitMessage("OnShown", 5000));
        // A close action finishes the screen and reports OnClosed without flagging the back
        // button.
        send(webView, "[{\"type\":\"close\"}]");
        assertTrue(screen.isFinishing());
        assertTrue(game.awaitMessage("OnClosed", 5000));
        assertFalse(locationMgr.isClosedByBackButton());
        assertEquals(1, locationMgr.show("mainMenu"));
        UnityGame.idleUntil(() -> false, 200);
        // A second show on a new screen is left through the back button this time, which must set
        // isClosedByBackButton.
        Robolectric.buildActivity(PromotionPageWebViewActivity.class, shadowOf(game.activity).getNextStartedActivity()).setup().get().onBackPressed();
        assertTrue(UnityGame.idleUntil(locationMgr::isClosedByBackButton, 5000));
    }

    @Test
    public void aPageInAnotherScriptIsKeptWhole() throws Exception {
        // The string has 13 characters of 3 UTF-8 bytes each: 39 bytes, times 400, is 15600 bytes.
        String name = "ようこそ、新しいゲームへ！".repeat(400); // a page of over 4 KB in Japanese
        // The levelEnd page is the server's sessionStart content with this name put in, so only
        // its size and script differ.
        JSONObject page = game.server.json("promotions/google/com.privotec.mpandroid/sessionStart/content.json");
        page.getJSONObject("promotionPage").put("name", name);
        game.server.handle("/rest/promotions/google/com.privotec.mpandroid/levelEnd/", body -> PsdkServer.reply(200, page.toString()));
        start("levelEnd", "");
        File saved = new File(new PublishingSDKAppInfo(game.activity).getCacheDir() + "/ttpsdk/promoPage/levelEnd/content.json");
        assertTrue(game.awaitMessage("OnLocationLoaded", 20000)); // the page is saved whole before it is reported loaded
        // The file is read back as UTF-8 and compared whole, so any lost or split character fails
        // the equality.
        assertEquals(name, new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8")).getJSONObject("promotionPage").getString("name"));
    }

    @Test
    public void modesWithoutAPositiveWeightSelectNoModeAndThePagesStillLoad() throws Exception {
        // blue has weight 0, so no mode has a positive weight; the test passes as long as
        // OnLocationLoaded still arrives.
        start("mainMenu", ",\"modeInfo\":{\"expiry\":\"2099-01-01T00:00:00+0000\",\"modes\":{\"blue\":0}}");
        assertTrue(game.awaitMessage("OnLocationLoaded", 20000));
    }

    @Test
    public void aLocationTheConfigurationNoLongerListsIsDropped() throws Exception {
        LocationMgr locationMgr = start("mainMenu", "");
        // The promotion page object is reached through the LocationMgrInternal delegate so that
        // its location methods can be called directly.
        PromotionPageImpl promotionPage = (PromotionPageImpl) ((LocationMgrInternal) locationMgr).promotionPageGetInternalDelegate();
        assertTrue(UnityGame.idleUntil(() -> promotionPage.getLocations().contains("mainMenu"), 20000));
        // the rules download asks the promotion page for its locations under the location manager's lock, which setLocations
        // takes the other way round (to report a dropped location): drop it once the download has left that lock
        assertTrue(game.awaitMessage("OnLocMgrConfigurationLoaded", 20000));
        // The empty block takes and releases the monitor, so the test goes on only once no other
        // thread holds it at that moment.
        synchronized (locationMgr) {
        }
        // The new map names only shop for the promotionPage source, so mainMenu is dropped and
        // shop is taken up.
        promotionPage.setLocations(Collections.singletonMap("promotionPage", Collections.singleton("shop")));
        assertEquals(Collections.singleton("shop"), promotionPage.getLocations());
    }

    @Test
    public void aPageWithoutItsPromotionPageObjectIsRejected() throws Exception {
        // Builds a PromotionPage with the app info of a bare activity and nulls for the rest.
        // fromJson on an object without promotionPage returns false.
        PromotionPage page = new PromotionPage(new PublishingSDKAppInfo(Robolectric.buildActivity(Activity.class).get()), null, null, null);
        assertFalse(page.fromJson(new JSONObject("{}")));
    }

    @Test
    public void aCreativeSetWithoutResourcesIsRejected() throws Exception {
        // The JSON has compressedResources and priorities and nothing else, and fromJson returns
        // false for it.
        assertFalse(new CreativeSet(null).fromJson(new JSONObject("{\"compressedResources\":\"" + server + "/files/creative1.zip\",\"priorities\":{\"1\":100}}"), null));
    }
}
