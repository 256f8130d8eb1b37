/*
 * Drives the cross-device persistency service through a started Unity game and checks how its
 * key/values meet the saved game of a signed-in Play Games player. Each test enables the social
 * game and persistency sections, waits for OnPSDKReady and then uses the Games helpers to sign in,
 * seed or read the saved game kept under CrossDevicePersistencyImpl.STORE_NAME. Local/remote
 * conflicts reach the game as OnCDPStoreChange messages, and onStoreChangeResponse settles them.
 * tearDown stops the game and resets Games, so one test's player and saved game don't carry into
 * the next.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Unity game's key/values shared through the player's Google Play saved game (Play Games stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CrossDevicePersistencyImplTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own game.
     */
    private final UnityGame game = new UnityGame();
    /**
     * One player object is used both to sign in and to read the saved game, so both steps refer to
     * the same account.
     */
    private final Player alice = new Player("Alice");

    /**
     * Java needs this throws clause if a field initialiser above can throw a checked exception,
     * which is why an empty constructor is declared at all.
     */
    public CrossDevicePersistencyImplTest() throws Exception {
    }

    /** The C# side's social game delegate (an AndroidJavaProxy there); the PSDK creates the social game only when one is set. */
    public static class CsSocialGame implements SocialGameDelegate {
        /**
         * Every callback is empty: the tests need a delegate to exist, not to watch connection
         * events.
         */
        public void leaderboardWillShow() {}
        public void leaderboardDidClose(boolean userDidAuthorize) {}
        public void achievementsWillShow() {}
        public void achievementsDidClose(boolean userDidAuthorize) {}
        public void socialServiceConnected() {}
        public void connectDialogWillShow() {}
        public void connectDialogDidClose() {}
        public void connectionFailed(String errorMsg) {}
    }

    @After
    public void tearDown() {
        game.stop();
        // Runs after the game is stopped, so the next test doesn't start with this test's
        // signed-in player and saved game.
        Games.reset();
    }

    private CrossDevicePersistency start() {
        // Must come before game.start; otherwise the social game is never created and connect has
        // nothing to use.
        ServiceManager.setSocialGameDelegate(new CsSocialGame());
        assertNotNull(game.start(game.psdkJson("\"socialGame\":{\"included\":true},\"crossDevicePersistency\":{\"included\":true}")));
        game.resumeAndReady();
        assertTrue(game.awaitMessage("OnPSDKReady", 20000));
        // Reached only after the 20 s wait for OnPSDKReady has passed, so the service returned is
        // the one the started game uses.
        return ServiceManager.instance().getCrossDevicePersistency();
    }

    private String savedGame() {
        // Decodes the raw saved-game bytes with the default charset so they can be compared with
        // the expected JSON text.
        return new String(Games.readSavedGame(alice, CrossDevicePersistencyImpl.STORE_NAME));
    }

    @Test
    public void valuesAreKeptAndReachThePlayersSavedGameOnceSignedIn() {
        CrossDevicePersistency cdp = start();
        assertTrue(cdp.setObject("level", "3"));
        assertTrue(cdp.setObject("coins", "120"));
        assertEquals("3", cdp.objectForKey("level"));
        assertEquals("120", cdp.objectForKey("coins"));
        // A key that was never set gives null, not an empty string.
        assertNull(cdp.objectForKey("hat"));

        Games.signIn(alice);
        ServiceManager.instance().getSocialGameService().connect();
        // The map is written as one JSON object with keys in the order they were set: level before
        // coins.
        assertEquals("{\"level\":\"3\",\"coins\":\"120\"}", savedGame());
    }

    @Test
    public void anotherDevicesValuesAreTakenOrResolvedAsTheGameAnswers() {
        // Seeded before start, so the remote data (level 7, hat red) is already present on connect
        // and clashes with the local level 3 set below.
        Games.writeSavedGame(alice, CrossDevicePersistencyImpl.STORE_NAME, "{\"level\":\"7\",\"hat\":\"red\"}".getBytes());
        CrossDevicePersistency cdp = start();
        cdp.setObject("level", "3");
        Games.signIn(alice);
        SocialGameService socialGame = ServiceManager.instance().getSocialGameService();
        socialGame.connect();
        assertTrue(game.awaitMessage("OnCDPStoreChange", 5000));
        // hat exists only remotely, so it is taken in silently and reported as an update, not as a
        // conflict.
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains(UnityGame.GAME_OBJECT + ".OnCDPUpdate({\"keysChanged\":\"hat\"})"));
        // level differs on the two sides, so it is reported as a store change and keeps its local
        // value until the game answers.
        assertTrue(UnityPlayer.messages.contains(UnityGame.GAME_OBJECT + ".OnCDPStoreChange({ \"reason\":1, \"keysChanged\":\"level\"})"));
        assertEquals("red", cdp.objectForKey("hat"));
        assertEquals("3", cdp.objectForKey("level"));

        // Answering REMOTE replaces the local 3 with the remote 7 and reports level as updated.
        cdp.onStoreChangeResponse("REMOTE");
        assertEquals("7", cdp.objectForKey("level"));
        assertTrue(UnityPlayer.messages.contains(UnityGame.GAME_OBJECT + ".OnCDPUpdate({\"keysChanged\":\"level\"})"));

        // Another device writes 9, so reconnecting raises a new conflict on level.
        Games.writeSavedGame(alice, CrossDevicePersistencyImpl.STORE_NAME, "{\"level\":\"9\",\"hat\":\"red\"}".getBytes());
        socialGame.disConnect();
        socialGame.connect();
        // Answering LOCAL keeps 7 and writes the local map back over the remote 9, as the
        // saved-game check shows.
        cdp.onStoreChangeResponse("LOCAL");
        assertEquals("7", cdp.objectForKey("level"));
        assertEquals("{\"level\":\"7\",\"hat\":\"red\"}", savedGame());
    }
}
