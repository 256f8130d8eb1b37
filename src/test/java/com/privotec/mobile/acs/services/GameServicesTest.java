/*
 * Robolectric tests that drive the game's Java services the way its native side calls them. setUp
 * writes a cached remote configuration and then starts the application and launches MainActivity,
 * so the configuration service reads that file. Each test takes its services from DI's root
 * injector. Services that work asynchronously are awaited with waitFor, which runs pending
 * main-looper work between polls. Other checks go through Robolectric shadows, such as the
 * permission requests, started intents, dialogs, files on disk and connectivity broadcasts.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.CocosStartExample;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The cocos2d-x game's storage, file, configuration, screenshot and busy-indicator services, called as the game's C++ side calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    /**
     * Controller of the running game activity; it is destroyed after each test.
     */
    private ActivityController<MainActivity> game;
    private Application app;

    /** The remote configuration the game's downloader left in the cache dir at an earlier run. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The file is written before startApplication so the configuration loaded at start already
        // sees store=amazon and the 0.2 busy-indicator delay that later tests rely on.
        Files.write(new File(app.getExternalCacheDir(), "globalExternalConfig.json").toPath(), "{\"store\":\"amazon\",\"busyIndicatorDelay\":\"0.2\"}".getBytes());
        CocosStartExample.startApplication();
        game = CocosStartExample.launch();
    }

    @After
    public void tearDown() {
        game.destroy();
    }

    /**
     * Gives the test the same instance the injector would give the game, so the state a call
     * leaves behind is visible to later calls.
     */
    private static <T> T service(Class<T> type) {
        return DI.getRootInjector().getInstance(type);
    }

    /**
     * Polls up to 50 times, 100 ms apart, for about 5 s in all. Each round idles the main looper
     * so posted callbacks can run. The final assert fails the test if the condition still does not
     * hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Checks the whole screenshot path: a storage permission request, the save after the grant,
     * and a mail chooser that attaches the saved file.
     */
    @Test
    public void screenshotIsSavedOnceStorageIsGrantedAndMailedAsAttachment() throws Exception {
        // Marks external storage as mounted so the public Pictures directory can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EmailComposerService mail = service(EmailComposerService.class);
        mail.saveToPhotoGallery(0, 0, 50, 50);
        // With storage not yet granted, the save is expected to ask for it with request code 3
        // instead of writing.
        assertEquals(3, shadowOf(game.get()).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the result with the same code 3 is what lets the pending save go ahead.
        game.get().onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        waitFor(() -> pictures.list() != null && pictures.list().length == 1 && pictures.list()[0].endsWith(".jpg"));

        // Earlier started intents are cleared so the peek below can only see the mail chooser.
        shadowOf(game.get()).clearNextStartedActivities();
        mail.sendMail("friend@example.com", "My drawing", "<b>Look</b>", null, 0, 0, 100, 100, true);
        waitFor(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(game.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both actions are joined into one string so a single assertion checks the chooser and the
        // SEND intent it wraps.
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + send.getAction());
        assertEquals("friend@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.fromFile(new File(pictures, "PrivoTecScreenShot.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(pictures, "PrivoTecScreenShot.jpg").length() > 0);
    }

    /**
     * Covers three things: a key-value round trip and delete, the default and overridden preferred
     * language, and user data saved as JSON in the app's private directory.
     */
    @Test
    public void keyValuesUserDataAndLanguageAreKept() throws Exception {
        KeyValueStorage storage = service(KeyValueStorage.class);
        storage.writeKeyValue("level", "3");
        // The write is awaited because the key may only appear after queued work runs.
        waitFor(() -> storage.hasKey("level"));
        assertEquals("3", storage.readKeyValue("level"));
        assertTrue(storage.deleteKeyValue("level"));
        assertFalse(storage.hasKey("level"));
        assertEquals("Privotec Game", storage.getApplicationName());

        UserDataService userData = service(UserDataService.class);
        LanguageService language = service(LanguageService.class);
        assertEquals("en", language.getPreferredLanguage());
        userData.put("preferred_language", "fr");
        userData.save();
        // With preferred_language set to fr, the true argument makes the expected answer carry a
        // region suffix, fr-US instead of fr.
        assertEquals("fr-US", language.getPreferredLanguage(true));
        String saved = new String(Files.readAllBytes(new File(app.getDir("privateDir", Context.MODE_PRIVATE), "userData.json").toPath()));
        assertTrue(saved, saved.contains("\"preferred_language\":\"fr\""));
    }

    /**
     * Relies on the 0.2 s busyIndicatorDelay from setUp: right after the show call no dialog
     * exists yet, and it appears only after the delay.
     */
    @Test
    public void busyIndicatorShowsAfterTheConfiguredDelayUntilHidden() throws Exception {
        ProgressDialogService busy = service(ProgressDialogService.class);
        busy.showProgressDialog(false);
        assertFalse(busy.isProgressDialogShown());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(busy.isProgressDialogShown());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        busy.hideProgressDialog();
        // The main looper is idled so any posted dismissal runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Exercises repository path resolution, including the language-specific variant, then file
     * operations and device id and bitmap access.
     */
    @Test
    public void repositoryResolvesLanguageVariantsAndHandlesFiles() throws Exception {
        RepositoryService repository = service(RepositoryService.class);
        File bundle = new File(app.getExternalFilesDir(null), "bundle");
        // A bare name is expected to resolve under externalFiles/bundle, where Default.png already
        // exists after start.
        assertEquals(new File(bundle, "Default.png").getPath(), repository.resolveFilename("Default.png"));
        assertTrue(new File(bundle, "Default.png").exists());
        File german = new File(bundle, "language/de/gld/credits.txt");
        german.getParentFile().mkdirs();
        Files.write(german.toPath(), "Gemacht von Privotec".getBytes());
        service(UserDataService.class).put("preferred_language", "de");
        // Once preferred_language is de and language/de/gld/credits.txt exists, that file is
        // expected to win over the default.
        assertEquals(german.getPath(), repository.resolveFilename("gld/credits.txt"));

        // getFileContent is expected to return the default text, not the German file written
        // above.
        assertEquals("Made by Privotec\n", repository.getFileContent("gld/credits.txt"));
        assertEquals("credits.txt", repository.getDirContents("gld", ".txt", false));
        String saves = app.getExternalFilesDir(null) + "/saves";
        // The directory is created with a trailing slash; the copy, rename, delete and existence
        // checks then run against it.
        repository.createDir(saves + "/");
        assertTrue(repository.copyFile(german.getPath(), saves + "/a.txt", true));
        repository.renameFile(saves + "/a.txt", saves + "/b.txt");
        assertEquals("b.txt", repository.getDirContents(saves, ".txt", false));
        assertTrue(repository.deleteFile(saves + "/b.txt"));
        repository.deleteDirectory(saves);
        assertFalse(repository.checkFileExistence(saves));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        assertEquals("device-42", repository.getDeviceUUID());
        Bitmap image = repository.open("Default.png");
        int[] pixels = new int[repository.getWidth(image) * repository.getHeight(image)];
        repository.getPixels(image, pixels);
        // The pixel buffer is sized as width times height, so this expects Default.png to hold 16
        // pixels.
        assertEquals(16, pixels.length);
        repository.close(image);
    }

    /**
     * The cached file sets store to amazon over the asset value, while keys it lacks, such as
     * orientation, come from the assets.
     */
    @Test
    public void configurationMergesTheCachedRemoteFileOverTheAssets() {
        ConfigurationService config = service(ConfigurationService.class);
        assertEquals("amazon", config.get("store"));
        assertEquals("portrait", config.getOrientation());
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.privotec.mpandroid", config.getApplicationLink());
        config.set("orientation", "landscape");
        assertTrue(config.isLandscapeOrientation());
        assertEquals(null, config.get("missing"));
        config.set("s3BucketName", "com.privotec.books.content.name");
        // The bucket name gains the platform and store before its last segment, so a.b.name
        // becomes a.b.android.amazon.name.
        assertEquals("com.privotec.books.content.android.amazon.name", config.getS3BucketName());
    }

    /**
     * With mobile data absent and only Wi-Fi connected, a service injected fresh is expected to
     * record itself as connected; the private lastIsConnected field is read through reflection.
     */
    @Test
    public void wifiAloneCountsAsConnectedAtStart() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ConfigurationService config = new ConfigurationService();
        DI.getRootInjector().injectMembers(config);
        assertTrue(ReflectionHelpers.<Boolean>getField(config, "lastIsConnected"));
    }

    @Test
    public void connectivityBackWithNoNewConfigurationKeepsTheCachedOne() {
        // A loss of connectivity and then its return are broadcast, and the 11 s idle lets any
        // delayed refresh run; the cached file must still exist afterwards.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(new File(app.getExternalCacheDir(), "globalExternalConfig.json").exists());
    }

    @Test
    public void aCorruptCachedConfigurationIsSkippedWhenTheServiceIsInjected() throws Exception {
        // The specific config file is truncated JSON, and injection must neither throw nor lose
        // the store value taken from the global cached file.
        Files.write(new File(app.getExternalCacheDir(), "specificExternalConfig.json").toPath(), "{\"store\":".getBytes());
        ConfigurationService config = new ConfigurationService();
        DI.getRootInjector().injectMembers(config);
        assertEquals("amazon", config.get("store"));
    }
}
