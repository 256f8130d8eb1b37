package com.privotec.publishing.ttunity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Unity game's start, as the README runs it: prints each message that the game's C# side receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
    @Test
    public void start() throws Exception {
        UnityGame game = new UnityGame();
        System.out.println("PSDK server stand-in on localhost:" + game.server.getPort());
        System.out.println("unityStart returned " + game.start(game.psdkJson("")));
        game.resumeAndReady();
        // The result is not checked; the example prints whatever arrived, even if the PSDK was not
        // ready within 10 seconds.
        game.awaitMessage("OnPSDKReady", 10000);
        // One more second so late requests appear in the printout.
        UnityGame.idleUntil(() -> false, 1000);
        System.out.println("requests the server got: " + game.server.requests);
        game.stop();
    }
}
