/*
 * Exercises the analytics service end to end: a Unity game is started with an analytics section
 * that enables the TT analytics agent, which records to a per-test Kinesis stream, and DeltaDNA,
 * which posts to the game's local HTTP server. Tests log events through ServiceManager's
 * Analytics, then poll AmazonKinesisClient.getStreamRecords or the server's request log for up to
 * 10 s until the expected entry appears. Some tests reach into AnalyticsAgent and
 * TTKinesisRecorder to check storing and flushing. The static analytics and stopDeltaDna helpers
 * are shared with the attribution and transaction tests.
 */
package com.privotec.publishingsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.deltadna.android.sdk.DDNA;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.analyticsagents.ttanalytics.TTKinesisRecorder;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsImplTest {
    private UnityGame game;
    private String stream;
    private Analytics analytics;

    @Before
    public void setUp() throws Exception {
        game = new UnityGame();
        // nanoTime makes each test's stream name unique, so records left by an earlier test can't
        // satisfy a later test's search.
        stream = "tt-stream-" + System.nanoTime();
    }

    @After
    public void tearDown() {
        game.stop();
        stopDeltaDna();
    }

    /** DDNA is a process-wide singleton: stopped, the next test's agent initialises it with its own server. */
    public static void stopDeltaDna() {
        // An IllegalStateException from this call is swallowed, so teardown also works in tests
        // that never set up DeltaDNA, such as a game started without analytics.
        try {
            DDNA.instance().stopSdk();
        } catch (IllegalStateException notInitialised) {
        }
    }

    /** The analytics section: TT analytics (key for the stream, 1 s interval) and DeltaDNA at the server stand-in, plus extra keys. */
    public static String analytics(UnityGame game, String stream, String extra) {
        // The key is an "x" followed by the NO_WRAP Base64 of a semicolon-separated list that
        // begins with the region and the stream name, which sends the agent's records to this
        // test's stream.
        String key = "x" + Base64.encodeToString(("us-west-1;" + stream + ";AKID;secret;token;0").getBytes(), Base64.NO_WRAP);
        // Both DeltaDNA URLs point at the game's local server, whose request log collected()
        // searches.
        String ddna = "http://localhost:" + game.server.getPort();
        // extra is spliced in right after included:true, so it must be empty or end in a comma, as
        // in "\"sessionDuration\":0,".
        return "\"analytics\":{\"included\":true," + extra + "\"ttAnalytics\":{\"key\":\"" + key + "\",\"interval\":1},"
                + "\"deltaDna\":{\"key\":\"ddna-env\",\"activateAllUsers\":true,\"collectUrl\":\"" + ddna + "/collect\",\"engageUrl\":\"" + ddna + "/engage\"}}";
    }

    private void start(String extra) {
        // Unlike some other tests, start doesn't wait for a readiness message; each test polls for
        // its own record instead.
        game.start(game.psdkJson(analytics(game, stream, extra)));
        game.resumeAndReady();
        analytics = ServiceManager.instance().getAnalytics();
    }

    /** The first record of the stream that matches, waiting up to 10 s for it. */
    private JSONObject record(Predicate<JSONObject> match) {
        // A one-element array carries the match out of the lambda, because locals captured by a
        // lambda must be effectively final.
        JSONObject[] found = new JSONObject[1];
        UnityGame.idleUntil(() -> {
            // Each poll rescans the whole stream, so the record returned is the first match in
            // stream order.
            for (String record : AmazonKinesisClient.getStreamRecords(stream)) {
                try {
                    if (match.test(new JSONObject(record)))
                        return (found[0] = new JSONObject(record)) != null;
                } catch (JSONException e) {
                    // A record that isn't valid JSON fails the test instead of being skipped.
                    throw new AssertionError(e);
                }
            }
            return false;
        }, 10000);
        // Null if nothing matched within 10 s; the result of idleUntil is ignored, so callers
        // either check for null or fail when they dereference it.
        return found[0];
    }

    private JSONObject record(String eventName) {
        return record(r -> r.optString("eventName").equals(eventName));
    }

    private boolean collected(String text) {
        // Searches the string form of every request the local server has logged, so text must
        // match the server's logged format, e.g. "POST /collect/ddna-env {...".
        return UnityGame.idleUntil(() -> game.server.requests.toString().contains(text), 10000);
    }

    @Test
    public void logEventReachesKinesisAndDeltaDna() throws Exception {
        start("");
        // Both target bits are ORed, so one call reaches both agents: Kinesis nests the parameters
        // under params, and the DeltaDNA collect body begins with eventName.
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS | Analytics.ANALYTICS_TARGET_DELTA_DNA, "levelUp", new JSONObject().put("level", 3), false);
        assertEquals(3, record("levelUp").getJSONObject("params").getInt("level"));
        assertTrue(collected("POST /collect/ddna-env {\"eventName\":\"levelUp\""));
    }

    @Test
    public void expiredKeyStoresEvents() throws Exception {
        // With sessionDuration 0 the event is expected to be held, not sent.
        start("\"sessionDuration\":0,");
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "levelUp", null, false);
        // The predicate is never true, so this just idles for the full 3 s, three times the 1 s
        // send interval, before checking that the stream is empty.
        UnityGame.idleUntil(() -> false, 3000);
        assertTrue(AmazonKinesisClient.getStreamRecords(stream).isEmpty());
    }

    @Test
    public void forceFlushBeforeTheRecorderKeepsTheEvents() throws Exception {
        start("\"sessionDuration\":0,");
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "levelUp", null, false);
        AnalyticsAgent agent = ((AnalyticsImpl) analytics).getAgent(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS);
        // Setting the flag by hand lets the test run a forced flush now.
        agent.mForceFlush = true; // what the background timer does 45 s after the stop
        // The forced flush through the real agent must not drop the stored event.
        agent.mStorageManager.flush(agent);
        List<String> kept = new ArrayList<>();
        // This agent borrows the real agent's name, so the storage manager hands it whatever it
        // still keeps under that agent; agentLogEvent records each event name and returns true.
        agent.mStorageManager.flush(new AnalyticsAgent() {
            public String getName() { return agent.getName(); }
            protected void validateParams(String event, JSONObject params) { }
            protected boolean agentLogEvent(String event, JSONObject params) { return kept.add(event); }
        });
        assertTrue(kept.contains("levelUp"));
    }

    @Test
    public void recordKeptInMemoryIsSent() throws Exception {
        PublishingSDKAppInfo appInfo = new PublishingSDKAppInfo(Robolectric.setupActivity(Activity.class));
        // A directory created at the save file's path makes the file unwritable, so the record can
        // only survive in memory and submitAllRecords must still send it.
        new File(appInfo.getCacheDir() + "/ttpsdk/TTKinesisRecorder/ttkinesislog-save.txt").mkdirs(); // the save file can't be written
        // Built directly with static credentials and the test's stream, without starting a game.
        TTKinesisRecorder recorder = new TTKinesisRecorder(new StaticCredentialsProvider(
                new BasicSessionCredentials("AKID", "secret", "token")), Regions.US_WEST_1, stream, appInfo);
        recorder.saveRecord(new JSONObject().put("eventName", "kept"));
        recorder.submitAllRecords();
        assertNotNull(record("kept"));
    }

    @Test
    public void timedEventSendsDuration() throws Exception {
        start("");
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "bossFight", new JSONObject().put("boss", "troll"), true);
        // Sleeping just over 1 s makes the reported duration come out as 1, the value asserted
        // below.
        Thread.sleep(1100);
        analytics.endLogEvent("bossFight", new JSONObject().put("won", true));
        JSONObject event = record("bossFight");
        assertNotNull(event);
        // Both eventDuration and the endLogEvent parameters sit at the record's top level, not
        // under params.
        assertEquals(1, event.getInt("eventDuration"));
        assertTrue(event.getBoolean("won"));

        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "puzzle", null, true);
        // A parameter that is neither a JSONObject nor a Map must still end the event, so only the
        // presence of eventDuration is checked.
        analytics.endLogEvent("puzzle", "neither a JSONObject nor a Map");
        assertNotNull(record(r -> r.optString("eventName").equals("puzzle") && r.has("eventDuration")));
    }

    @Test
    public void sessionEvents() throws Exception {
        start("");
        AppLifeCycleMgr mgr = ServiceManager.instance().getAppLifeCycleMgr();
        mgr.setConfigParams(0, 3600, 8);
        assertNotNull(record("sessionStart"));
        // Pausing and stopping, waiting over a second and starting again must make onResume report
        // a new session, record onStop and log a second sessionStart with sessionIndex "2".
        game.controller.pause().stop();
        Thread.sleep(1100);
        game.controller.start();
        assertEquals(AppLifeCycleResumeState.ALCRS_NEW_SESSION, mgr.onResume());
        assertNotNull(record("onStop"));
        assertNotNull(record(r -> r.optString("eventName").equals("sessionStart") && r.optString("sessionIndex").equals("2")));
    }

    @Test
    public void engagementAnswersTheGame() throws Exception {
        start("");
        // The server answers the shopOffer decision point with this object, which the game message
        // wraps again under parameters, as asserted below.
        game.server.engagements.put("shopOffer", new JSONObject().put("discount", 20));
        // The engagement request is made only once a customer user id exists, after waiting up to
        // 10 s for it.
        assertTrue(UnityGame.idleUntil(() -> ServiceManager.instance().getAnalyticsExt().getCustomerUserId() != null, 10000));
        assertTrue(analytics.requestEngagement("shopOffer", new JSONObject().put("coins", 5)));
        assertTrue(game.awaitMessage("OnRequestEngagementComplete", 10000));
        assertTrue(UnityPlayer.messages.toString().contains("\"decisionPoint\":\"shopOffer\", \"parameters\":{\"parameters\":{\"discount\":20}}"));
    }

    @Test
    public void purchaseExtrasUserLanguageAndInstallReferrer() throws Exception {
        File ir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk/ir.json");
        ir.getParentFile().mkdirs();
        // The install-referrer file is written before start, which must consume it and delete it.
        Files.write(ir.toPath(), "{\"referrer\":\"utm_source=ads\"}".getBytes());
        start("\"geoCode\":\"DE\",");
        assertFalse(ir.exists());
        // Saved so that later, after forgetUser, a record can be shown to carry a different
        // clientId.
        String clientId = record("ApplicationInstalled").getString("clientId");

        analytics.reportPurchase("0.99", "USD", "gems");
        analytics.addExtras(new JSONObject().put("tier", "gold"));
        analytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "shopOpened", null, false);
        ServiceManager.instance().setLanguage("de");
        analytics.forgetUser();
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "afterForget", null, false);

        JSONObject purchase = record("reportPurchase").getJSONObject("params");
        assertEquals("0.99", purchase.getString("Purchase sum"));
        // Geo comes from the geoCode extra passed at start, not from the purchase call.
        assertEquals("DE", purchase.getString("Geo"));
        assertTrue(collected("\"eventName\":\"shopOpened\""));
        // [^\n]* keeps the match within one logged request, so tier gold must appear on the same
        // line as shopOpened, showing that addExtras values join later DeltaDNA events.
        assertTrue(game.server.requests.toString().matches("(?s).*\"eventName\":\"shopOpened\"[^\\n]*\"tier\":\"gold\".*"));
        // The language set on ServiceManager reaches analytics as its own event.
        assertEquals("de", record("Selected App Language").getJSONObject("params").getString("Language Code"));
        assertNotEquals(clientId, record("afterForget").getString("clientId"));
    }
}
