/*
 * Runs the Unity-side PSDK through longer jobs: splash screens, language, logging, persisted
 * purchases and levels, audience consent, A/B reporting, fetched configuration, install referrer
 * and game level data bundles. Each test builds a fresh UnityGame and launches it with a psdk.json
 * that points at the local test server. It then waits with idleUntil or awaitMessage for messages
 * reaching the game object, files under the external cache dir, or requests the server logged.
 * Tests that check persistence restart the game within the same test, and tearDown stops the
 * server and destroys any launched activity.
 */
package com.privotec.publishing.ttunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.privotec.publishingsdk.analytics.AnalyticsImplTest;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.unity3d.player.UnityPlayer;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityGameJobsTest {
    /**
     * Game level data section whose local files sit under "gld" with a timeout of 10; the last
     * test swaps that timeout for 0 to force the abort path.
     */
    private static final String GLD = "\"gameLevelData\":{\"included\":true,\"localBaseDir\":\"gld\",\"timeout\":10}";
    private UnityGame game;

    @Before
    public void setUp() throws Exception {
        // The constructor starts the local server, clears UnityPlayer.messages and stops DeltaDNA,
        // so each test starts with no messages left over.
        game = new UnityGame();
    }

    @After
    public void tearDown() {
        game.stop();
        // Stops DeltaDNA again, as the constructor does, once this test's own starts are over.
        AnalyticsImplTest.stopDeltaDna();
    }

    /**
     * Only valid after a start, since serviceManager is null until then; the cast reaches getters
     * such as getSceneName and getLevel.
     */
    private GlobalData globalData() {
        return (GlobalData) game.serviceManager.getGlobalData();
    }

    /**
     * destroy idles the main looper for two seconds before tearing the activity down, and clearing
     * the messages means awaitMessage and contains only see what the second start sends; the
     * server keeps running, so its request log spans both starts.
     */
    private void restart(String psdkJson) {
        game.destroy();
        UnityPlayer.messages.clear();
        game.start(psdkJson);
    }

    @Test
    public void splashStaysUntilItsMinTimeAndTheGameIsReady() {
        // A single image with mintime 1; only onResume follows, so the game is never reported
        // ready until the splash has had its time.
        game.start(game.psdkJson("\"splash\":{\"included\":true,\"images\":[{\"imagepath\":\"Default.png\",\"mintime\":1}]}"));
        game.serviceManager.getAppLifeCycleMgr().onResume();
        assertTrue(game.awaitMessage("OnSplashAdded", 3000));
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        // The splash shows as an ImageView added last, on top of the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
        // Runs the looper for 1.5 s, past the image's mintime; the splash must still stay because
        // appIsReady has not been called.
        UnityGame.idleUntil(() -> false, 1500);
        assertFalse(game.received("OnSplashRemoved"));
        game.serviceManager.getAppLifeCycleMgr().appIsReady();
        assertTrue(game.awaitMessage("OnSplashRemoved", 3000));
    }

    @Test
    public void splashGoesOnPastWhatItCannotShow() {
        // Four entries: a video, a GIF, a PNG with mintime 1 and a file that does not exist; the
        // run must move past the ones it cannot show.
        game.start(game.psdkJson("\"splash\":{\"included\":true,\"images\":[{\"imagepath\":\"intro.mp4\"},"
                + "{\"imagepath\":\"intro.gif\"},{\"imagepath\":\"Default.png\",\"mintime\":1},{\"imagepath\":\"missing.png\"}]}"));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnSplashRemoved", 5000));
        // One more second of looper time catches any late OnSplashAdded, so the count of exactly 1
        // also shows that the splash is not shown again after removal.
        UnityGame.idleUntil(() -> false, 1000);
        assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.contains(".OnSplashAdded(")).count());
    }

    @Test
    public void languageReachesTheServices() {
        game.start(game.psdkJson(GLD));
        game.serviceManager.setLanguage("de");
        assertEquals("de", game.serviceManager.getLanguage());
        // The language chosen before resume already selects the local game level data for "de",
        // whose version reads "local-de".
        assertEquals("local-de", game.serviceManager.getGameLevelData().getData("levels").get("version"));
        game.resumeAndReady();
        // The server's request log must carry the language once the game is ready and the
        // configuration is fetched.
        assertTrue(UnityGame.idleUntil(() -> game.server.requests.toString().contains("\"language\":\"de\""), 5000));
    }

    @Test
    public void logFileIsWrittenAtTheLevelAndRemovedAtPause() {
        game.start(game.psdkJson(""));
        // With level 2 the first entry is at the level and the second is above it; the test only
        // checks that the log file appears, not its content.
        game.serviceManager.setLogLevel(2);
        game.serviceManager.getLogger().log("Game", "kept", 2);
        game.serviceManager.getLogger().log("Game", "dropped", 3);
        File log = new File(game.activity.getExternalCacheDir(), "ttpsdk/PSDK.log");
        assertTrue(UnityGame.idleUntil(log::exists, 3000));
        game.serviceManager.getAppLifeCycleMgr().onResume();
        game.controller.pause();
        // The pause that follows an onResume is what the test expects to delete the log file.
        assertFalse(log.exists());
    }

    @Test
    public void noAdsPurchaseIsKeptForTheNextStart() {
        // Switching the store to amazon and turning off the PSDK GDPR popups makes the start
        // report a remote consent mode to the game.
        String json = game.psdkJson("\"consent\":{\"usePSDKGDPRPopups\":false}").replace("\"google\"", "\"amazon\"");
        game.start(json);
        assertTrue(game.awaitMessage("OnRemoteConsentModeReady", 5000));
        game.serviceManager.purchaseAd();
        restart(json);
        assertTrue(game.awaitMessage("OnRemoteConsentModeReady", 5000));
        // After purchaseAd and a fresh start, the consent form type is NO_PURCHASE; after
        // cancelPurchaseAd and another start it goes back to ANY.
        assertTrue(UnityPlayer.messages.contains(UnityGame.GAME_OBJECT + ".OnRemoteConsentModeReady({\"consentFormType\":\"NO_PURCHASE\"})"));
        game.serviceManager.cancelPurchaseAd();
        restart(json);
        assertTrue(game.awaitMessage("OnRemoteConsentModeReady", 5000));
        assertTrue(UnityPlayer.messages.contains(UnityGame.GAME_OBJECT + ".OnRemoteConsentModeReady({\"consentFormType\":\"ANY\"})"));
    }

    @Test
    public void highestLevelIsKeptAcrossStarts() {
        game.start(game.psdkJson(""));
        game.serviceManager.getAppLifeCycleMgr().onResume();
        // Reporting 5 and then 3 keeps 5: the level read after the restart is the highest one
        // reported, not the last.
        game.serviceManager.reportLevel(5);
        game.serviceManager.reportLevel(3);
        game.serviceManager.setSceneName("menu");
        // The scene name is only checked within the same run; the restart checks only the level.
        assertEquals("menu", globalData().getSceneName());
        restart(game.psdkJson(""));
        game.serviceManager.getAppLifeCycleMgr().onResume();
        assertEquals(5, globalData().getLevel());
    }

    @Test
    public void mixedAudienceAsksConsentOnceTheBirthYearIsSet() {
        // Inserts audienceModeBuildOnly "mixed" and childrenAge 13 into the global section by
        // prefixing the gameEngine key.
        game.start(game.psdkJson("").replace("\"gameEngine\"", "\"audienceModeBuildOnly\":\"mixed\",\"childrenAge\":13,\"gameEngine\""));
        game.resumeAndReady();
        UnityGame.idleUntil(() -> false, 1000);
        // With no birth year set, a second of looper time must pass without any consent config
        // request reaching the server.
        assertFalse(game.server.requests.toString().contains("/consent/config/"));
        GlobalData.Audience audience = game.serviceManager.getAudience();
        assertEquals(GlobalData.AudienceMode.MIXED_UNKNOWN, audience.getAudienceMode());
        // A birth year 12 years back yields getAge 11, under childrenAge 13, so the user counts as
        // underaged and the consent config request follows.
        audience.setBirthYear(new DateTime().getYear() - 12);
        assertEquals(11, audience.getAge());
        assertTrue(audience.isUnderAged());
        assertTrue(UnityGame.idleUntil(() -> game.server.requests.toString().contains("/consent/config/"), 5000));
    }

    @Test
    public void fetchedExperimentIsReportedToAnalytics() {
        // A stream name that is unique per run keeps this test's analytics records apart from any
        // other stream's.
        String stream = "ab-" + System.nanoTime();
        game.start(game.psdkJson(AnalyticsImplTest.analytics(game, stream, "")));
        game.resumeAndReady();
        // Waits up to ten seconds for an abTest event in the stream; the second assertion then
        // pins the fetched test name and group.
        assertTrue(UnityGame.idleUntil(() -> AmazonKinesisClient.getStreamRecords(stream).toString().contains("abTest"), 10000));
        assertTrue(AmazonKinesisClient.getStreamRecords(stream).toString().contains("{\"test_name\":\"colors\",\"test_group\":\"B\"}"));
    }

    @Test
    public void fetchedConfigurationGivesExternalConfigurationAndUserData() {
        game.start(game.psdkJson("\"externalConfiguration\":{\"included\":true}").replace("\"gameEngine\"", "\"googlePlayLicenceKey\":\"KEY\",\"gameEngine\""));
        // Before any fetch the experiment group reads "NA"; after OnConfigurationLoaded it is the
        // fetched "B".
        assertEquals("NA", game.serviceManager.getExtConfiguration().getExperimentGroup());
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnConfigurationLoaded", 5000));
        assertFalse(game.serviceManager.getExtConfiguration().isRateMePopupEnabled());
        assertTrue(game.serviceManager.getExtConfiguration().isBuyMePopupEnabled());
        // The licence key comes from the psdk.json global section, not from the fetched
        // configuration.
        assertEquals("KEY", game.serviceManager.getExtConfiguration().getGooglePlayLicenceKey());
        assertEquals("B", game.serviceManager.getExtConfiguration().getExperimentGroup());
        assertEquals("player-7", game.serviceManager.getUserData().getUserId());
        assertTrue(game.serviceManager.getUserData().isLocalApp("com.privotec.other"));
        assertFalse(game.serviceManager.getUserData().isLocalApp("com.privotec.none"));
    }

    @Test
    public void installReferrerIsWrittenForAnalytics() throws Exception {
        game.start(game.psdkJson(""));
        // The package is set so the broadcast goes to this app; af_sub2 holds percent-encoded
        // JSON.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.activity.getPackageName())
                .putExtra("referrer", "af_sub1=banner&af_sub2=%7B%22campaign%22%3A%22winter%22%7D");
        game.activity.sendBroadcast(referrer);
        File ir = new File(game.activity.getExternalCacheDir(), "ttpsdk/ir.json");
        assertTrue(UnityGame.idleUntil(ir::exists, 3000));
        // ir.json keeps af_sub1 as a string and stores the decoded af_sub2 as a nested JSON
        // object.
        assertEquals("{\"af_sub1\":\"banner\",\"af_sub2\":{\"campaign\":\"winter\"}}", new String(Files.readAllBytes(ir.toPath())));
    }

    @Test
    public void runtimeConfigBundleIsInstalledOnceAndServesGameLevelData() throws Exception {
        game.start(game.psdkJson(GLD));
        // Before the fetch, data is read from the local "levels.plist" whose version is "local".
        assertEquals("local", game.serviceManager.getGameLevelData().getData("levels.plist").get("version"));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnConfigurationReady", 10000));
        File bundle = new File(game.activity.getExternalCacheDir(), "ttpsdk/gld/1.0");
        // The downloaded bundle is unpacked under ttpsdk/gld/1.0, and its version.txt holds 2.
        assertEquals("2", new String(Files.readAllBytes(new File(bundle, "version.txt").toPath())).trim());
        Map<String, Object> levels = game.serviceManager.getGameLevelData().getData("levels");
        assertEquals("remote", levels.get("version"));
        // The remote levels list is read as parsed maps; its first entry has id 2.
        assertEquals(2, ((Map<?, ?>) ((List<?>) levels.get("levels")).get(0)).get("id"));
        assertEquals("Made by Privotec", game.serviceManager.getGameLevelData().getData("credits", "txt"));
        // Asking for data that exists neither remotely nor locally gives null instead of throwing.
        assertNull(game.serviceManager.getGameLevelData().getData("missing"));

        restart(game.psdkJson(GLD));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnConfigurationReady", 10000));
        // The server's log spans both starts, so exactly one bundle download proves that the
        // second start reused the installed bundle.
        assertEquals(1, game.server.requests.stream().filter(r -> r.startsWith("GET /gld/bundle.zip")).count());
    }

    @Test
    public void aBundleStagedAfterTheTimeoutIsNotReportedAsInUse() {
        // A timeout of 0 makes the bundle arrive too late, so it is staged under gld_tmp together
        // with an abort.txt marker.
        game.start(game.psdkJson(GLD.replace("\"timeout\":10", "\"timeout\":0")));
        game.resumeAndReady();
        File abort = new File(game.activity.getExternalCacheDir(), "ttpsdk/gld_tmp/1.0/abort.txt");
        assertTrue(UnityGame.idleUntil(abort::exists, 10000));
        UnityGame.idleUntil(() -> false, 500);
        // Half a second more lets any pending step run; the runtime config must still report no
        // GLD version in use.
        assertNull(game.serviceManager.getRuntimeConfig().getGldVersion());
    }
}
