/*
 * Checks that the AppsFlyer and Singular attribution agents, enabled by ATTRIBUTION next to the
 * shared analytics section, receive purchases, level completions and install conversion data. The
 * test reads static fields on AppsFlyerLib and Singular to see what the agents passed them, and
 * clears those lists in setUp. tearDown also resets the conversion data, stops the game and stops
 * DeltaDNA.
 */
package com.privotec.publishingsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.ServiceManager;
import com.singular.sdk.Singular;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private static final String ATTRIBUTION = "\"appsFlyer\":{\"included\":true,\"devKey\":\"af-key\"},"
            + "\"singular\":{\"included\":true,\"key\":\"sng-key\",\"secret\":\"sng-secret\"}";
    private UnityGame game;
    private String stream;

    @Before
    public void setUp() throws Exception {
        game = new UnityGame();
        // A per-test stream keeps one test's records out of another's search.
        stream = "attribution-" + System.nanoTime();
        AppsFlyerLib.events.clear();
        Singular.events.clear();
        Singular.revenues.clear();
    }

    @After
    public void tearDown() {
        game.stop();
        AnalyticsImplTest.stopDeltaDna();
        AppsFlyerLib.setConversionData(null);
    }

    private void start() {
        // The analytics section has no trailing comma, so one is added before ATTRIBUTION.
        game.start(game.psdkJson(AnalyticsImplTest.analytics(game, stream, "") + "," + ATTRIBUTION));
        game.resumeAndReady();
    }

    private boolean recorded(String text) {
        // Matches against the string form of the whole stream, polling for up to 10 s.
        return UnityGame.idleUntil(() -> AmazonKinesisClient.getStreamRecords(stream).toString().contains(text), 10000);
    }

    @Test
    public void purchaseReachesAppsFlyerSingularAndAnalytics() {
        start();
        assertEquals("af-key", AppsFlyerLib.devKey);
        assertEquals("sng-secret", Singular.secret);
        ServiceManager.instance().getAnalytics().reportPurchase("0.99", "USD", "gems");
        assertTrue(AppsFlyerLib.events.contains("purchase {\"revenue\":\"0.99\",\"currency\":\"USD\"}"));
        assertTrue(Singular.revenues.contains("USD 0.99"));
        assertTrue(recorded("\"Purchase sum\":\"0.99\""));
    }

    @Test
    public void levelReachesSingular() {
        // Starts without analytics and without waiting for readiness; the level event is checked
        // right after reportLevel returns.
        game.start(game.psdkJson(ATTRIBUTION));
        game.serviceManager.reportLevel(7);
        assertTrue(Singular.events.contains("levelComplete {\"level\":7}"));
    }

    @Test
    public void installConversionReachesAnalytics() {
        Map<String, String> conversion = new HashMap<>();
        conversion.put("af_status", "Non-organic");
        conversion.put("media_source", "adnet");
        // Set before start so the conversion data is already there when the agents start.
        AppsFlyerLib.setConversionData(conversion);
        start();
        assertTrue(recorded("appsFlyerAttribution"));
        // The media source is recorded as acquisitionChannel and the status in upper case.
        assertTrue(recorded("\"acquisitionChannel\":\"adnet\",\"afAttrStatus\":\"NON-ORGANIC\""));
    }
}
