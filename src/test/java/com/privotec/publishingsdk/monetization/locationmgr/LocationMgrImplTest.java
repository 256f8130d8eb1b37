/*
 * Drives the location manager through a game that UnityGame starts against its local server. The
 * first test follows a configuration from download through location reports, a no-ads purchase,
 * and a forced show that ends in a close. The other tests call downloadJSExtension and
 * initConfiguration directly. startWithRules returns only after LocalStorage holds javascriptUrl,
 * so the start's own rules download cannot race the direct calls that follow. The tests write and
 * read the package fields mJSUrl and mLocations to build the races they check, and tearDown stops
 * the game after each test.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.LocationMgr;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Iterator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LocationMgrImplTest {
    private final UnityGame game = new UnityGame();

    public LocationMgrImplTest() throws Exception {
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void rulesGateLocationsAndTheNoAdsPurchaseLeavesForcedOnes() {
        // The host and port carry no scheme, which is the form that javascriptUrl and serverDomain
        // take in this configuration.
        String server = "localhost:" + game.server.getPort(); // versioned URLs (rules zip, sessionStart's skin) carry a query
        // sessionStart needs one report (minReports 1) before it counts as ready. mainMenu has
        // forceShow, which the end of the test relies on to show after the no-ads purchase.
        assertNotNull(game.start(game.psdkJson("\"locationMgr\":{\"included\":true,\"javascriptUrl\":\"" + server + "/files/locmgr.zip?v=1\","
                + "\"locations\":{\"sessionStart\":{\"source\":[\"promotionPage\"],\"minReports\":1},\"mainMenu\":{\"source\":[\"promotionPage\"],\"forceShow\":true}}},"
                + "\"promotionPage\":{\"included\":true,\"serverDomain\":\"" + server + "\"}")));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnPSDKReady", 20000));
        assertTrue(game.awaitMessage("OnLocMgrConfigurationLoaded", 10000));
        assertTrue(new File(new PublishingSDKAppInfo(game.activity).getCacheDir() + "/ttpsdk/promoPage/sessionStart/index.html").isFile());
        // The result is not asserted; this only waits up to 10 s for mainMenu's page to load
        // before the checks below.
        UnityGame.idleUntil(() -> UnityPlayer.messages.toString().contains("OnLocationLoaded({ \"location\":\"mainMenu\""), 10000);

        LocationMgr locationMgr = ServiceManager.instance().getLocationMgr();
        assertTrue(locationMgr.isLocationConfigured("sessionStart"));
        assertFalse(locationMgr.isLocationConfigured("levelEnd"));
        // This traces minReports 1: with no reports the readiness is 0, and the single
        // reportLocation below raises it to 1.
        assertEquals(0, locationMgr.isLocationReady("sessionStart"));
        locationMgr.reportLocation("sessionStart");
        assertEquals(1, locationMgr.isLocationReady("sessionStart"));

        UnityPlayer.messages.clear();
        // The message log is cleared first, so the checks that follow concern only what the no-ads
        // purchase causes.
        ServiceManager.instance().purchaseAd();
        // After the purchase, sessionStart falls back to 0, while mainMenu is still shown below
        // because it is forced.
        assertEquals(0, locationMgr.isLocationReady("sessionStart"));
        assertTrue(game.awaitMessage("OnLocationFailed", 5000));
        assertEquals(1, locationMgr.show("mainMenu"));
        // The condition never holds, so this just runs the main looper for 200 ms, which lets the
        // show attach its WebView.
        UnityGame.idleUntil(() -> false, 200);
        ViewGroup decor = (ViewGroup) game.activity.getWindow().getDecorView();
        // The page's WebView is taken as the decor view's last child, which is the view the show
        // has just added.
        WebView webView = (WebView) decor.getChildAt(decor.getChildCount() - 1);
        // Robolectric loads no page, so the finish is delivered to the client by hand; OnShown
        // depends on it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(game.awaitMessage("OnShown", 5000));
        // The skin's action URL goes through shouldOverrideUrlLoading as a page link would, and it
        // should close the view.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "privotec://action?response=%7B%22actions%22%3A%5B%7B%22type%22%3A%22close%22%7D%5D%7D");
        assertTrue(game.awaitMessage("OnClosed", 5000));
        assertFalse(locationMgr.isViewVisible());
    }

    /**
     * Starts with only the rules and an empty locations object. It returns the concrete class so
     * that tests can reach mJSUrl and downloadJSExtension.
     */
    private LocationMgrImpl startWithRules(String rules) {
        game.start(game.psdkJson("\"locationMgr\":{\"included\":true,\"javascriptUrl\":\"" + rules + "\",\"locations\":{}}"));
        assertTrue(UnityGame.idleUntil(() -> new LocalStorage(game.activity).getString("javascriptUrl") != null, 10000)); // the start's download is done
        return (LocationMgrImpl) ServiceManager.instance().getLocationMgr();
    }

    @Test
    public void aRulesDownloadStoresTheUrlItDownloadedWhenTheServerNamesOtherRulesMeanwhile() {
        String rules = "localhost:" + game.server.getPort() + "/files/locmgr.zip";
        LocationMgrImpl locationMgr = startWithRules(rules + "?v=1");
        LocalStorage storage = new LocalStorage(game.activity);
        String jsDir = new PublishingSDKAppInfo(game.activity).getCacheDir() + LocationMgrImpl.JS_CACHE_PATH;
        locationMgr.mJSUrl = rules + "?v=2"; // psdk.json's rules, downloaded at start
        // The connector overrides startDownload to change mJSUrl while the download is under way.
        // The expected v=2 holds only if downloadJSExtension stores the URL it read before
        // downloading, rather than reading the field again afterwards.
        locationMgr.downloadJSExtension(storage, new PublishingSDKFileUtils(), jsDir, new HttpConnector() {
            @Override
            public boolean startDownload(String url, String dir) {
                locationMgr.mJSUrl = rules + "?v=3"; // the server's configuration arrives during the download
                return super.startDownload(url, dir);
            }
        }, new ZipDecompress(jsDir + "/locmgr.zip", jsDir));
        // v=3 in storage would mean the download was recorded under rules it never fetched.
        assertEquals(rules + "?v=2", storage.getString("javascriptUrl"));
    }

    @Test
    public void aRulesDownloadLargerThanTheFreeSpaceFails() {
        String rules = "localhost:" + game.server.getPort() + "/files/locmgr.zip";
        LocationMgrImpl locationMgr = startWithRules(rules + "?v=1");
        LocalStorage storage = new LocalStorage(game.activity);
        String jsDir = new PublishingSDKAppInfo(game.activity).getCacheDir() + LocationMgrImpl.JS_CACHE_PATH;
        ShadowStatFs.registerStats(jsDir, 1000, 0, 0); // the disk is full
        // registerStats gave 1000 blocks with 0 free and 0 available, so the v=2 archive cannot
        // fit.
        locationMgr.mJSUrl = rules + "?v=2";
        HttpConnector connector = new HttpConnector();
        // The connector must report an IOException, and storage keeps v=1 from the start, so a
        // failed download leaves the previous rules recorded.
        locationMgr.downloadJSExtension(storage, new PublishingSDKFileUtils(), jsDir, connector, new ZipDecompress(jsDir + "/locmgr.zip", jsDir));
        assertTrue(connector.hadIOException());
        assertEquals(rules + "?v=1", storage.getString("javascriptUrl"));
    }

    @Test
    public void theFetchedConfigurationWaitsWhileTheRulesDownloadWalksTheLocations() throws Exception {
        game.start(game.psdkJson("\"locationMgr\":{\"included\":true,\"javascriptUrl\":\"localhost:" + game.server.getPort() + "/files/locmgr.zip\","
                + "\"locations\":{\"a\":{\"source\":[\"none\"]},\"b\":{\"source\":[\"none\"]}}}"));
        LocationMgrImpl locationMgr = (LocationMgrImpl) ServiceManager.instance().getLocationMgr();
        assertTrue(UnityGame.idleUntil(() -> new LocalStorage(game.activity).getString("javascriptUrl") != null, 10000)); // the start's download is done
        // initConfiguration runs on its own thread so that it can contend for the lock this test
        // holds.
        Thread configurationFetched = new Thread(() -> locationMgr.initConfiguration(false));
        synchronized (locationMgr) { // downloadJSExtension walks the locations holding this lock
            // Walks mLocations as downloadJSExtension does, under the manager's lock. The two
            // locations let one next() run before the other thread starts and one after it has had
            // its chance. If initConfiguration rebuilt the map without this lock, the second
            // next() would run on a map changed under the iterator.
            Iterator<String> locations = locationMgr.mLocations.keySet().iterator();
            locations.next();
            configurationFetched.start();
            // join(500) gives the thread half a second to reach the lock. It should be blocked
            // there rather than finished.
            configurationFetched.join(500);
            locations.next();
        }
        // Once the lock is released the configuration thread completes, and join() waits for it so
        // it ends within the test.
        configurationFetched.join();
    }
}
