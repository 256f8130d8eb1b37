/*
 * Starts the sample cocos2d-x activity and calls the social game service through
 * SocialGameServiceBridge as native code would. It checks sign-in, scores, achievements, and the
 * leaderboard and achievement screens. The CppSocialGame shadow turns the JNI callbacks into
 * entries in the static events list, which await polls while idling the main looper. Games keeps
 * the signed-in player and everything submitted, and it is reset after each test together with
 * events and the activity. Screens opened for a result are answered through receiveResult on the
 * activity's shadow.
 */
package com.privotec.publishingsdk.socialgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.SocialGameDelegateWrapperJni;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.mpandroid.CocosStartExample;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The cocos2d-x game's social game (Google Play Games stand-in), called as the game's C++ side calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialGameServiceImplTest.CppSocialGame.class)
public class SocialGameServiceImplTest {
    /**
     * It is static because the shadow's methods fill it. It is copy-on-write, so an iteration by
     * the test is never disturbed by an event added meanwhile.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> game;

    /** The C++ side receiving the social game's events. */
    @Implements(SocialGameDelegateWrapperJni.class)
    public static class CppSocialGame {
        @Implementation protected void leaderboardWillShow() { events.add("leaderboardWillShow"); }
        @Implementation protected void leaderboardDidClose(boolean userClosed) { events.add("leaderboardDidClose " + userClosed); }
        @Implementation protected void achievementsWillShow() { events.add("achievementsWillShow"); }
        @Implementation protected void achievementsDidClose(boolean userClosed) { events.add("achievementsDidClose " + userClosed); }
        @Implementation protected void socialServiceConnected() { events.add("socialServiceConnected"); }
        @Implementation protected void connectDialogWillShow() { events.add("connectDialogWillShow"); }
        @Implementation protected void connectDialogDidClose() { events.add("connectDialogDidClose"); }
        /**
         * Only the event name is kept and the error text is dropped, so tests match one fixed
         * string.
         */
        @Implementation protected void connectionFailed(String error) { events.add("connectionFailed"); }
    }

    @After
    public void tearDown() {
        // Games and events are static and would carry one test's player, submissions and callbacks
        // into the next.
        game.destroy();
        Games.reset();
        events.clear();
    }

    /** Launches the game; its native code says it is ready; waits for the PSDK's ready. */
    private SocialGameServiceBridge start() {
        CocosStartExample.startApplication();
        game = CocosStartExample.launch();
        ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
        // The bridge is fetched from the DI root injector once startup and appIsReady have run.
        return DI.getRootInjector().getInstance(SocialGameServiceBridge.class);
    }

    private static void await(String event) {
        // Idles for up to 10 s; on failure the message lists the events seen so far.
        assertTrue(events.toString(), UnityGame.idleUntil(() -> events.contains(event), 10000));
    }

    @Test
    public void aPlayerKnownOnTheDeviceIsSignedInSilentlyAtStart() {
        // The player is signed in before start, so the silent sign-in at launch finds them without
        // a screen.
        Games.signIn(new Player("Alice"));
        SocialGameServiceBridge cpp = start();
        await("socialServiceConnected");
        assertTrue(cpp.isConnected());
        assertEquals("Alice", cpp.getUserName());
    }

    @Test
    public void aPlayerSignedInMeanwhileIsConnectedWhenTheGameComesBack() {
        SocialGameServiceBridge cpp = start();
        // With nobody known the start fails. Signing in while the activity is stopped, and then
        // restarting it, must produce a connection.
        await("connectionFailed");
        game.pause().stop();
        Games.signIn(new Player("Alice"));
        game.restart().start().resume();
        await("socialServiceConnected");
        assertEquals("Alice", cpp.getUserName());
    }

    @Test
    public void withNobodyKnownTheSignInScreenConnectsOnOkAndFailsOnCancel() {
        SocialGameServiceBridge cpp = start();
        await("connectionFailed");
        assertFalse(cpp.isConnected());
        // Without a connection, submitScore returns false.
        assertFalse(cpp.submitScore("best", 10));

        cpp.fullConnect();
        // fullConnect opens a sign-in screen for a result under REQUEST_RESOLVE_ERROR.
        IntentForResult screen = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(SocialGameService.REQUEST_RESOLVE_ERROR, screen.requestCode);
        // Events are cleared so that the awaits below see only this screen's outcome, not the
        // connectionFailed from start.
        events.clear();
        shadowOf(game.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        await("connectDialogDidClose");
        await("connectionFailed");
        assertFalse(cpp.isConnected());

        cpp.fullConnect();
        // Signing in before the OK result lets the reconnection find the new player.
        Games.signIn(new Player("Bob"));
        shadowOf(game.get()).receiveResult(shadowOf(game.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await("socialServiceConnected");
        assertEquals("Bob", cpp.getUserName());
    }

    @Test
    public void scoresAndAchievementsReachPlayGamesUnderTheMappedIds() {
        Games.signIn(new Player("Alice"));
        SocialGameServiceBridge cpp = start();
        await("socialServiceConnected");

        assertTrue(cpp.submitScore("best", 120));
        assertTrue(cpp.unlockAchievement("win"));
        assertTrue(cpp.revealAchievement("coins"));
        assertTrue(cpp.submitAchievements("coins", 3));
        // Names with no mapping return false and add nothing to Games.
        assertFalse(cpp.submitScore("unknown", 1));
        assertFalse(cpp.unlockAchievement("unknown"));

        // Only mapped ids appear. The achievements go through a TreeMap so their order is fixed
        // for the comparison, while coins is both revealed and given 3 steps.
        assertEquals("{CgkIboard=120}", Games.scores.toString());
        assertEquals("{CgkIcoins=revealed, CgkIwin=unlocked}", new TreeMap<>(Games.achievements).toString());
        assertEquals("{CgkIcoins=3}", Games.steps.toString());
    }

    @Test
    public void leaderboardAndAchievementScreensOpenAndTheirResultsReachTheGameEachTime() {
        Games.signIn(new Player("Alice"));
        SocialGameServiceBridge cpp = start();
        await("socialServiceConnected");

        assertTrue(cpp.showLeaderboards("best"));
        // The leaderboard screen carries the mapped id as its leaderboard extra.
        IntentForResult leaderboard = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(SocialGameService.GOOGLE_SERVICE_SHOW_LEADER, leaderboard.requestCode);
        assertEquals("CgkIboard", leaderboard.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        // RESULT_CANCELED is reported to the game as closed by the user, so didClose true.
        shadowOf(game.get()).receiveResult(leaderboard.intent, Activity.RESULT_CANCELED, null);
        await("leaderboardDidClose true");

        assertTrue(cpp.showAchievements());
        IntentForResult achievements = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(SocialGameService.GOOGLE_SERVICE_SHOW_ACHIEVEMENT, achievements.requestCode);
        shadowOf(game.get()).receiveResult(achievements.intent, Activity.RESULT_CANCELED, null);
        await("achievementsDidClose true");

        // A second leaderboard show must again report both of its events.
        assertTrue(cpp.showLeaderboards("best")); // a second time in the session
        shadowOf(game.get()).receiveResult(shadowOf(game.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The wait for exactly 7 events is not asserted; the comparison of the whole list then
        // catches any event that is missing, doubled or out of order.
        UnityGame.idleUntil(() -> events.size() == 7, 10000);
        assertEquals("[socialServiceConnected, leaderboardWillShow, leaderboardDidClose true, achievementsWillShow, achievementsDidClose true,"
                + " leaderboardWillShow, leaderboardDidClose true]", events.toString());
    }
}
