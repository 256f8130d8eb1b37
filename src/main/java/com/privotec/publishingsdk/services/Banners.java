/*
 * Banner contract: show, optionally for tablets, hide, report ad height, and tell layout whether
 * to scale, block or top-align.
 */
package com.privotec.publishingsdk.services;

public interface Banners {

    boolean show();
    boolean show(boolean isTablet);
    void hide();
    float getAdHeight ();
    boolean isActive();
    boolean isShown();
    boolean shouldScaleScene();
    boolean isBlockingViewNeeded();
    boolean isAlignedToTop();
}
