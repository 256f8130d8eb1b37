/*
 * Checks that breadcrumbs added through the crash monitoring tool are appended to breadCrumbs.data
 * under the external cache's ttpsdk/crashTool folder, one per line in call order, and that
 * clearAllBreadCrumbs deletes the file. The game is stopped in finally, so a failed assertion
 * still releases it.
 */
package com.privotec.publishingsdk.crashTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.privotec.publishing.ttunity.UnityGame;
import com.privotec.publishingsdk.services.CrashTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashToolImplTest {
    @Test
    public void breadCrumbsAreKeptAndCleared() throws Exception {
        UnityGame game = new UnityGame();
        try {
            assertNotNull(game.start(game.psdkJson("\"crashMonitoringTool\":{\"included\":true,\"hockeyAppKey\":\"0123456789abcdef0123456789abcdef\"}")));
            CrashTool crashTool = game.serviceManager.getCrashMonitoringToolService();
            crashTool.addBreadCrumb("opened shop");
            crashTool.addBreadCrumb("bought gems");
            File file = new File(game.activity.getExternalCacheDir(), "ttpsdk/crashTool/breadCrumbs.data");
            // Each crumb ends with a newline, the last one included.
            assertEquals("opened shop\nbought gems\n", new String(Files.readAllBytes(file.toPath())));
            crashTool.clearAllBreadCrumbs();
            assertFalse(file.exists());
        } finally {
            game.stop();
        }
    }
}
