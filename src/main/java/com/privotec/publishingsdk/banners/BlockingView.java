/*
 * Builds a background strip that sits behind a banner inside a host layout, and works out where
 * the banner goes. configureView reads the banner configuration and sets the flags, margin and
 * color that getLayoutParams later uses. getLayoutParams only reflects the configuration after
 * configureView has run. getLayoutParams picks layout params that match the host layout's type and
 * sizes them to the banner size chosen for the orientation. It can also widen and heighten them to
 * cover the blocking area. Background changes are posted to the activity's UI thread, so
 * configureView may be called from any thread.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.utils.Utils;

public class BlockingView extends View {
    private final Activity mActivity;
    private final ViewGroup mLayout;
    /**
     * Passed to Utils.calculateBannerSize, and compared with "landscape" when getLayoutParams
     * widens the area.
     */
    private final String mOrientation;

    /**
     * Extra strip thickness in dp, clamped to 0..25 by configureView and set to 0 when the scene
     * is scaled; getLayoutParams multiplies it by the display density.
     */
    private int mMargin;
    private boolean mShowBlockingAdsView;
    private boolean mScaleScene;
    private boolean mShowAtTop;

    public BlockingView(final Activity activity, final ViewGroup layout, final String orientation) {
        super(activity);

        this.mActivity = activity;
        this.mLayout = layout;
        this.mOrientation = orientation;
    }

    public void configureView(final BannersConfiguration config) {
        mScaleScene = config.getBool("scaleScene", false);
        // Scaling the scene forces the blocking view on even when showBlockingAdsView is false.
        mShowBlockingAdsView = config.getBool("showBlockingAdsView", false) || mScaleScene;
        mShowAtTop = config.getBool("showAdsAtTop", false);

        // When disabled, the view detaches itself from the host layout if it currently has a
        // parent, and the margin and color keep their previous values.
        if (!mShowBlockingAdsView) {
            if(BlockingView.this.getParent() != null && this.mLayout != null) {
                this.mLayout.removeView(BlockingView.this);
            }
            return;
        }

        if (mScaleScene) {
            mMargin = 0;
            setBackgroundColor(Color.BLACK);

        } else {
            // Out-of-range values are clamped, e.g. 40 becomes 25 and -3 becomes 0.
            mMargin = config.getInt("blockingAdsViewMargin", 2);
            if (mMargin > 25) {
                mMargin = 25;
            }
            else if (mMargin < 0) {
                mMargin = 0;
            }

            String color = config.getString("blockingAdsViewColor");

            if (color != null) {
                // Only a 10-character value is accepted: its first two characters are dropped and
                // the remaining eight must all be hex digits; any other value, or a missing key,
                // falls back to the default.
                if (color.length() == 10) {
                    color = color.substring(2);
                    if (color.matches("[0-9a-fA-F]+") == false) {
                        color = "b2000000";
                    }
                }
                else {
                    color = "b2000000";
                }
            }
            else {
                color = "b2000000";
            }

            // Color.parseColor reads the eight digits as alpha, red, green and blue.
            setBackgroundColor(Color.parseColor("#" + color));
        }
    }

    @Override
    public void setBackgroundColor(final int color) {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BlockingView.super.setBackgroundColor(color);
            }
        });
    }

    public boolean showBlockingAdsView() {
        return mShowBlockingAdsView;
    }

    /**
     * Returns null when there is no host layout; otherwise the params carry the pixel size and
     * centering margin of the banner.
     */
    public ViewGroup.MarginLayoutParams getLayoutParams(final Activity activity, final boolean addTransparentAreaToBanner) {
        if(this.mLayout == null) {
            return null;
        }

        ViewGroup.MarginLayoutParams params = null;
        // getRealMetrics reports the full display size, not reduced by system bars; older APIs
        // fall back to getMetrics.
        DisplayMetrics metrics = new DisplayMetrics();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        if (this.mLayout instanceof RelativeLayout) {
            RelativeLayout.LayoutParams relativeParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (mShowAtTop)
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params = relativeParams;
        }

        if (this.mLayout instanceof FrameLayout) {
            FrameLayout.LayoutParams frameParams =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);

            if (mShowAtTop)
                frameParams.gravity = Gravity.TOP;
            else
                frameParams.gravity = Gravity.BOTTOM;
            params = frameParams;
        }

        // Any other host type gets plain margin params with no alignment.
        if (null == params) {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Utils.BannerSize requestedBannerSize = Utils.calculateBannerSize(activity, this.mOrientation);
        switch (requestedBannerSize) {
            // Pixel size is the dp size times density, centered through the left margin; e.g.
            // density 2 on a 1080-pixel-wide display gives width 640 and leftMargin (1080 - 640) /
            // 2 = 220.
            default: // 320 x 50
                params.width = (int) (320.0f * metrics.density);
                params.height = (int) (50.0f * metrics.density);
                params.leftMargin = (metrics.widthPixels - (int) (320.0f * metrics.density))/2;
                break;
            case BannerSizeMedium:
                params.width = (int) (468.0f * metrics.density);
                params.height = (int) (60.0f * metrics.density);
                params.leftMargin = (metrics.widthPixels - (int) (468.0f * metrics.density))/2;
                break;
            case BannerSizeLarge:
                params.width = (int) (728.0f * metrics.density);
                params.height = (int) (90.0f * metrics.density);
                params.leftMargin = (metrics.widthPixels - (int) (728.0f * metrics.density))/2;
                break;
        }

        // A scaled scene spans the full display width from the left edge.
        if (mScaleScene) {
            params.width = metrics.widthPixels;
            params.leftMargin = 0;
        }

        // Covers the whole width; in landscape it takes the larger display dimension, so it still
        // spans the width if the metrics are reported in portrait. The margin strip is added to
        // the height, e.g. 100 + 2 * 2.0 = 104 pixels.
        if (addTransparentAreaToBanner) {
            if (mOrientation.equals("landscape")) {
                if (metrics.widthPixels > metrics.heightPixels) {
                    params.width = metrics.widthPixels;
                }
                else {
                    params.width = metrics.heightPixels;
                }
            }
            else {
                params.width = metrics.widthPixels;
            }
            params.leftMargin = 0;
            params.height = (int) (params.height + mMargin * metrics.density);
        }

        return params;
    }
}
