/*
 * Replaces the JNI classes that Java calls back into with Robolectric shadows. They record each
 * call as a line in the shared calls list, so a test can assert what reached the game's C++ side
 * and in what order. The picked image's pixels are kept separately in pixels. JpegCamera answers
 * takePicture at once with an in-memory JPEG built by jpeg(), so the camera flow works with no
 * device.
 */
package com.privotec.mpandroid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.LocalNotificationCallback;
import com.privotec.mobile.acs.services.WebViewJniBridge;
import com.privotec.mobile.services.imagepicker.ImagePickerWrapperJni;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The game's C++ side for tests: shadows of the JNI classes that record what Java hands over; a camera that takes a jpeg. */
public class CppSide {
    /**
     * Static and shared by every shadow, so entries pile up across tests in one JVM unless a test
     * clears the list itself.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Holds the ARGB array from the last successful pick, and is null until a pick happens.
     */
    public static int[] pixels;

    @Implements(ImagePickerWrapperJni.class)
    public static class ImagePicker {
        /**
         * The trailing boolean is not recorded; for example, a 40x30 pick at scale 1 records
         * "notifySuccessfulPick 40x30 1.0 ...".
         */
        @Implementation protected void notifySuccessfulPick(int[] argb, int w, int h, float scale, float x, float y, float rotation, boolean b) {
            pixels = argb;
            calls.add("notifySuccessfulPick " + w + "x" + h + " " + scale + " " + x + " " + y + " " + rotation);
        }
        @Implementation protected void notifyPickingCancelled() { calls.add("notifyPickingCancelled"); }
    }

    @Implements(ActionUtilsWrapperJni.class)
    public static class ActionUtils {
        @Implementation protected void notifyCameraTookPicture() { calls.add("notifyCameraTookPicture"); }
    }

    @Implements(WebViewJniBridge.class)
    public static class WebView {
        /** The game takes over links of its own scheme "game". */
        @Implementation protected boolean shouldOverrideUrlLoading(String scheme, String[] keys, String[] values) {
            calls.add("shouldOverrideUrlLoading " + scheme + Arrays.toString(keys) + Arrays.toString(values));
            // Returns true only for the scheme "game", and a null scheme throws a
            // NullPointerException.
            return scheme.equals("game");
        }
        @Implementation protected void onWebViewClosed(String soundFile, boolean flag) { calls.add("onWebViewClosed " + soundFile + " " + flag); }
        /**
         * The design resolution reported to Java is 768 wide by 1024 high.
         */
        @Implementation protected float getDesignResolutionWidth() { return 768; }
        @Implementation protected float getDesignResolutionHeight() { return 1024; }
    }

    @Implements(LocalNotificationCallback.class)
    public static class Notifications {
        @Implementation protected void notificationTapped(String id, String message, String extraParams, int source) {
            calls.add("notificationTapped " + id + " " + message + " " + extraParams + " " + source);
        }
    }

    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are skipped; only the jpeg callback gets a 40x30
            // image, and the Camera argument passed to it is null.
            jpeg.onPictureTaken(jpeg(40, 30), null);
        }
    }

    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red fill means any decoded pixel of the image can be checked against a single
        // colour.
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is compressed as JPEG at quality 90 into memory, so no file is written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
