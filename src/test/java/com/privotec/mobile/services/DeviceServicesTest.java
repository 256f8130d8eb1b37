/*
 * Robolectric tests of device services on the running game, including the camera and gallery
 * pickers, audio recording, gesture detectors, the mute alert, local notifications and the web
 * popup. CppSide shadows record in CppSide.calls what the native side would receive. setUp clears
 * that list and launches a fresh game. next builds whichever activity the game just started, from
 * its intent, so a test can go on inside it. Local shadows and hand-made MotionEvents cover the
 * recorder failures and the multi-touch cases.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.gesturedetectors.MoveGestureDetector;
import com.privotec.mobile.services.gesturedetectors.RotateGestureDetector;
import com.privotec.mobile.services.imagepicker.ImagePickerActivity;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityBase;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityWithOverlayManip;
import com.privotec.mpandroid.CocosStartExample;
import com.privotec.mpandroid.CppSide;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The cocos2d-x game's device services, called as the game's C++ side calls them, on the running game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CppSide.ImagePicker.class, CppSide.ActionUtils.class, CppSide.WebView.class, CppSide.Notifications.class, CppSide.JpegCamera.class })
public class DeviceServicesTest {
    private ActivityController<MainActivity> game;

    @Before
    public void setUp() {
        CppSide.calls.clear();
        CocosStartExample.startApplication();
        game = CocosStartExample.launch();
    }

    @After
    public void tearDown() {
        game.destroy();
    }

    // getNextStartedActivity takes the intent off the queue, so each call builds the next activity
    // the game started. The window focus change lets activities that lay out on focus finish their
    // setup.
    private <T extends Activity> ActivityController<T> next(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(game.get()).getNextStartedActivity()).setup().windowFocusChanged(true);
    }

    @Test
    public void cameraPickerHandsThePictureAndOverlayMoveOrTheCancelToTheGame() {
        // A camera is registered so the picker has one to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraService camera = DI.getRootInjector().getInstance(CameraService.class);
        camera.pickImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), true, false, false, 200, false, true, 64, 48);
        ActivityController<ImagePickerActivityWithOverlayManip> picker = next(ImagePickerActivityWithOverlayManip.class);
        // The picker is expected to ask for camera permission with request code 1.
        assertEquals(1, shadowOf(picker.get()).getLastRequestedPermission().requestCode);

        View preview = ImagePickerActivityBase.relativeLayout.getChildAt(0);
        // A drag of 30 px to the right across the preview, before the confirm button at child 6 is
        // clicked.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 130, 100, 0));
        ImagePickerActivityBase.relativeLayout.getChildAt(6).performClick();

        assertEquals("[notifySuccessfulPick 64x48 1.0 72.0 -0.0 0.0]", CppSide.calls.toString());
        // The pixels handed to the game match the requested 64 by 48 size, 3072 values.
        assertEquals(64 * 48, CppSide.pixels.length);
        assertTrue(picker.get().isFinishing());

        // Passing no overlay bitmap is expected to open the plain picker instead of the overlay
        // one.
        camera.pickImage(null, false, false, false, 255, false, true, 64, 48);
        ActivityController<ImagePickerActivity> plain = next(ImagePickerActivity.class);
        plain.get().onBackPressed();
        // Index 1, because the first pick already recorded one call.
        assertEquals("notifyPickingCancelled", CppSide.calls.get(1));
        assertTrue(plain.get().isFinishing());
    }

    // Starts a gallery pick and returns the gallery activity after it has handled the picked
    // photo. The content resolver is set up to answer the photo's path for any column and to
    // stream its file. The ACTION_PICK request is then answered with RESULT_OK.
    private ActivityController<GalleryActivity> pickInGallery(File photo) throws Exception {
        DI.getRootInjector().getInstance(CameraService.class).pickFromGallery(30, 60);
        ActivityController<GalleryActivity> gallery = next(GalleryActivity.class);
        Uri picked = Uri.parse("content://photos/" + photo.getName());
        shadowOf(gallery.get().getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return photo.getPath(); }
            public void close() { }
        });
        shadowOf(gallery.get().getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try { return new FileInputStream(photo); } catch (IOException e) { throw new IllegalStateException(e); }
        });
        Intent pick = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(gallery.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return gallery;
    }

    @Test
    public void galleryPickIsRotatedByExifScaledAndSavedOrCancelledWhenGone() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.jpg");
        // A 40 by 20 JPEG is tagged to rotate by 90 degrees, so it is 20 by 40 once upright.
        // Scaling by 1.5 then gives the requested 30 by 60.
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(CppSide.jpeg(40, 20)); }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        ActivityController<GalleryActivity> gallery = pickInGallery(photo);
        assertEquals("[notifyCameraTookPicture, notifySuccessfulPick 30x60 1.0 0.0 0.0 0.0]", CppSide.calls.toString());
        // The scaled result is expected to be saved as camera.jpg in the app's external files
        // directory.
        Bitmap saved = BitmapFactory.decodeFile(new File(gallery.get().getExternalFilesDir(null), "camera.jpg").getPath());
        assertEquals(30, saved.getWidth());
        assertEquals(60, saved.getHeight());
        assertTrue(gallery.get().isFinishing());

        // A file that does not exist is expected to end in a cancel, recorded at index 2 after the
        // two calls of the first pick.
        gallery = pickInGallery(new File(photo.getParent(), "deleted.jpg"));
        assertEquals("notifyPickingCancelled", CppSide.calls.get(2));
        assertTrue(gallery.get().isFinishing());
    }

    @Test
    public void voiceRecordingStartsOnceRecordAudioIsGranted() throws Exception {
        AudioRecorder recorder = DI.getRootInjector().getInstance(AudioRecorder.class);
        // Without the audio permission, start is expected to request it with code 2 and not record
        // yet.
        recorder.start("voice/take1", 5);
        assertEquals(2, shadowOf(game.get()).getLastRequestedPermission().requestCode);
        assertFalse(recorder.isRecording());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result with the same code 2 starts the pending recording, which creates the voice
        // directory for the voice/take1 path.
        game.get().onRequestPermissionsResult(2, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(recorder.isRecording());
        assertTrue(new File(game.get().getExternalFilesDir(null), "voice").isDirectory());
        recorder.stop();
        assertFalse(recorder.isRecording());
    }

    /** A recorder whose output file can't be prepared, or that captured no audio before its stop. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Names the method to fail, prepare or stop; other values leave the recorder working
         * normally.
         */
        static String failing;
        @Implementation protected void prepare() { if ("prepare".equals(failing)) throw new IllegalStateException("prepare failed"); super.prepare(); }
        @Implementation protected void stop() { if ("stop".equals(failing)) throw new RuntimeException("stop failed"); super.stop(); }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aRecordingThatFailsToStartLeavesTheRecorderReset() {
        FailingRecorder.failing = "prepare";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecorder recorder = DI.getRootInjector().getInstance(AudioRecorder.class);
        // The prepare failure is expected to reach the caller, and the recorder is expected back
        // in its initial state, not left half set up.
        assertThrows(IllegalStateException.class, () -> recorder.start("voice/take1", 5));
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, ((ShadowMediaRecorder) Shadow.extract(recorder.recorder)).getState());
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aStopRightAfterTheStartEndsTheRecording() throws Exception {
        FailingRecorder.failing = "stop";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecorder recorder = DI.getRootInjector().getInstance(AudioRecorder.class);
        recorder.start("voice/take1", 5);
        // MediaRecorder.stop throws here, yet the service must still report that recording has
        // ended.
        recorder.stop();
        assertFalse(recorder.isRecording());
    }

    // Builds one event from x,y pairs, one pointer per pair with ids 0, 1 and so on. With an odd
    // count the last value is ignored.
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aRotationAcrossTheHalfTurnIsTheSmallAngle() {
        RotateGestureDetector rotate = new RotateGestureDetector(game.get(), new RotateGestureDetector.SimpleOnRotateGestureListener());
        // The second finger sits at about 179.4 degrees from the first and then at about -179.4,
        // just across the half turn. Each is 0.573 degrees from 180, so the expected delta is
        // 1.146, not almost 359.
        rotate.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, -100, 1));
        rotate.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, -100, -1));
        assertEquals(-1.146f, rotate.getRotationDegreesDelta(), 0.01f);
    }

    @Test
    public void aMoveAfterAFingerLiftsFollowsTheFingersLeft() {
        MoveGestureDetector move = new MoveGestureDetector(game.get(), new MoveGestureDetector.SimpleOnMoveGestureListener());
        move.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // The second finger, at index 1, goes down at 110,10; it then lifts, leaving one finger at
        // 10,10.
        move.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 110, 10));
        move.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 110, 10));
        move.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 10));
        // The focus is expected to move by 2 from the remaining finger at 10 to 12. It does not
        // jump from the two-finger focus at x=60.
        assertEquals(2f, move.getFocusDelta().x, 0.01f);
    }

    @Test
    public void muteAlertDontShowAgainIsKept() {
        AudioManagerService audio = DI.getRootInjector().getInstance(AudioManagerService.class);
        ((AudioManager) game.get().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertTrue(audio.initMuteTest());

        audio.displayMuteAlert("Sound is off", "Turn it up", "OK", "More", "Don't show again");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Turn it up", shadowOf(alert).getMessage().toString());
        // The negative button is expected to store show_mute_alert as 0.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", DI.getRootInjector().getInstance(UserDataService.class).get("show_mute_alert"));
        // Reloading user data checks that the choice was persisted, not just held in memory.
        DI.getRootInjector().getInstance(UserDataService.class).internalInit();
        assertEquals("0", DI.getRootInjector().getInstance(UserDataService.class).get("show_mute_alert"));
    }

    @Test
    public void localNotificationAlarmPostsOrTellsTheGameAndIsClearedAtLaunch() throws Exception {
        LocalNotificationService notifications = DI.getRootInjector().getInstance(LocalNotificationService.class);
        notifications.scheduleNotification("daily", 2000000000, "Come back!", "sounds/bell.mp3", "level=3");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The time is passed in seconds and is expected at 1000 times that in milliseconds:
        // 2000000000 s gives 2000000000000 ms.
        assertEquals(2000000000000L, alarm.triggerAtTime);

        // While the game is paused, the alarm is expected to post a system notification whose
        // channel sound points at the resolved sound file.
        game.pause();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("Come back!", shadowOf(posted).getContentText().toString());
        String sound = "content:///" + DI.getRootInjector().getInstance(RepositoryService.class).resolveFilename("sounds/bell.mp3");
        assertEquals(sound, manager.getNotificationChannel(posted.getChannelId()).getSound().toString());

        // While the game is in front, the same alarm is expected to go straight to the game with
        // the id, message and payload, not to post a notification.
        game.resume();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[notificationTapped daily Come back! level=3 3]", CppSide.calls.toString());

        game.pause().stop().destroy();
        // A new launch is expected to cancel every scheduled alarm.
        game = CocosStartExample.launch();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aTapOnTheNotificationOpensTheLatestMessage() throws Exception {
        LocalNotificationService notifications = DI.getRootInjector().getInstance(LocalNotificationService.class);
        notifications.scheduleNotification("daily", 2000000000, "Come back!", "sounds/bell.mp3", "level=3");
        notifications.scheduleNotification("bonus", 2000000001, "Your bonus is ready", "sounds/bell.mp3", "level=4");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
        game.pause();
        // Both alarms fire while paused; notification 0 is expected to carry the later message, so
        // the second post replaces the first.
        alarms.getNextScheduledAlarm().operation.send();
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Your bonus is ready", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notification_message"));
    }

    @Test
    public void webPopupLoadsLinksAsksTheGameForItsSchemeAndReportsTheClose() {
        DI.getRootInjector().getInstance(WebViewService.class).openWebView("http://example.com/news", 50, 50, 80, 60, 90, 90, "close.png", "sounds/close.mp3");
        // The popup is started for a result and must use a translucent theme. The WebView is found
        // as the first child of the content root's first child.
        Intent opened = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        ActivityController<WebViewActivity> popup = Robolectric.buildActivity(WebViewActivity.class, opened).setup().windowFocusChanged(true);
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) popup.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(popup.get().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent }).getBoolean(0, false));
        assertEquals("http://example.com/news", shadowOf(web).getLastLoadedUrl());

        // http and https links stay in the WebView, and other schemes are handed to the game with
        // their query split into keys and values.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/more"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shop://item?id=3"));
        assertEquals("shop://item?id=3", shadowOf(web).getLastLoadedUrl());
        // A link with the game scheme is expected to close the popup as well.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "game://level?n=4&mode=hard");
        assertTrue(popup.get().isFinishing());

        popup.get().onBackPressed();
        // onWebViewClosed is expected twice, once for the close caused by the game link and once
        // for the back press.
        assertEquals("[shouldOverrideUrlLoading shop[id][3], shouldOverrideUrlLoading game[n, mode][4, hard], onWebViewClosed sounds/close.mp3 true, onWebViewClosed sounds/close.mp3 true]",
                CppSide.calls.toString());
    }

    @Test
    public void aPhoneLinkInTheWebPopupIsHandedToTheGame() {
        DI.getRootInjector().getInstance(WebViewService.class).openWebView("http://example.com/news", 50, 50, 80, 60, 90, 90, "close.png", "sounds/close.mp3");
        ActivityController<WebViewActivity> popup = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game.get()).getNextStartedActivityForResult().intent).setup().windowFocusChanged(true);
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) popup.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // A tel link has no query, so the game gets empty key and value lists, and the WebView
        // does not load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5551234"));
        assertEquals("[shouldOverrideUrlLoading tel[][]]", CppSide.calls.toString());
    }
}
