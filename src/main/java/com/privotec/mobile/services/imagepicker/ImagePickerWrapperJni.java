/*
 * Native methods that report to native code either a picked image's pixels with its size and
 * transform, or that picking was cancelled.
 */
package com.privotec.mobile.services.imagepicker;

public class ImagePickerWrapperJni {
    public native void notifySuccessfulPick(int[] pixels, int width, int height, float scale, float x, float y, float rotation, boolean flag);
    public native void notifyPickingCancelled();
}
