/*
 * Runs a full-screen camera capture screen built entirely in code. onCreate injects services,
 * watches the auto-rotate setting, locks orientation, picks a camera and stacks the preview,
 * overlay, instruction image and buttons into one shared RelativeLayout. onResume opens the chosen
 * camera and onPause releases it. On the first window focus with a bitmap available from
 * CameraService, that bitmap is drawn as a scaled, optionally mirrored overlay and its geometry is
 * stored. Taking a picture turns the JPEG bytes into pixels, closes the screen and hands the
 * pixels plus the overlay transform to the native side through ImagePickerWrapperJni; back reports
 * a cancel through the same wrapper.
 */
package com.privotec.mobile.services.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePickerActivityBase extends Activity {

	private static final String TAG = "ImagePickerActivity";

	/**
	 * Intent extra keys read with getIntent(); the defaults used are 0 for target sizes, false for
	 * front camera and flips, true for the gallery button and 0xFF for opacity.
	 */
	public static final String EXTRA_TARGET_SIZE_X = "targetSizeX";
	public static final String EXTRA_TARGET_SIZE_Y = "targetSizeY";
	public static final String EXTRA_FRONT_CAMERA = "frontCamera";
	public static final String EXTRA_SHOW_GALLERY_BUTTON = "showGalleryButton";
	public static final String EXTRA_OVERLAY_OPACITY = "overlayOpacity";
	public static final String EXTRA_OVERLAY_FLIP_X = "overlayFlipX";
	public static final String EXTRA_OVERLAY_FLIP_Y = "overlayFlipY";

	/**
	 * Initial layout sizes for the bar and instruction images; setImageViewImageAndSize overwrites
	 * them with the scaled asset size whenever the asset decodes.
	 */
	public static final int imageBarWidthSize  = 521 ;
	public static final int imageBarHeightSize  = 119 ;
	public static final int imageInstuctionsWidthSize  = 345 ;
	public static final int imageInstuctionsHeightSize  = 29 ;

	/**
	 * Multiplier from asset pixel sizes to screen sizes, set in setCameraInfo; every image and
	 * button sizing call reads it, so it must be set before the layout is built.
	 */
	private PointF mCocosToAndroidFactor;
	/**
	 * Set in startPreview from the opened camera's info and passed to transformBitmapData so front
	 * captures are handled differently.
	 */
	private boolean mIsCurrentCameraFrontFacing;

	@Inject private UtilsService mUtilsService;
	@Inject private ApplicationService applicationService;
	@Inject protected AnalyticsService mAnalyticsService;
	@Inject private ConfigurationService mConfigurationService;
    @Inject private CameraService mCameraService;
	@Inject private RepositoryService mRepositoryService;

	protected ImageView mOverlayImageView;
	protected Camera mCamera;
	/**
	 * Display orientation in degrees from setCameraDisplayOrientation; it is also passed to
	 * transformBitmapData when a picture is taken.
	 */
	protected int mRotation;
	protected CameraPreview mPreview;
	/**
	 * mScaleFactor stays 1 and mRotationAngle stays 0 in this class; mTranslationOffset and
	 * mCenterPoint start equal on focus, so the offsets sent with a pick are 0 unless something
	 * changes mTranslationOffset.
	 */
	protected float mScaleFactor;
	protected PointF mTranslationOffset;
	protected PointF mCenterPoint;
	protected PointF mBaseOverlayTranslation;
	protected PointF mBaseOverlayScale;
	protected float mRotationAngle ;
    /**
     * Loaded at most once from CameraService; once non-null, later focus events skip the overlay
     * setup.
     */
    Bitmap mOverlay;
	protected Point mTargetSize ;
	private int mCurrentCameraId;

	ImageView mImgInstructionsText;
	OrientationEventListener mOrientationListener;
	View mRootView;
    /**
     * Static root layout replaced by each onCreate; every add method and the shutter flash add
     * their views to it.
     */
    public static RelativeLayout relativeLayout;
	/**
	 * Reapplies setOrientation whenever the auto-rotate system setting changes; registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			ImagePickerActivityBase.this.setOrientation();
		}
	};

    public ImagePickerActivityBase() {
	}

    /**
     * Locks the screen to the configured axis. With auto-rotate on (setting 1) the sensor may
     * switch between the two directions of that axis; otherwise a single fixed direction is used.
     * Example: landscape config with auto-rotate off gives SCREEN_ORIENTATION_LANDSCAPE.
     */
    public void setOrientation() {
		int autoRotate = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
        boolean landscape = mConfigurationService.isLandscapeOrientation();

        if (landscape) {
            if (autoRotate == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (autoRotate == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
    /**
     * Passed as the JPEG callback of takePicture. The flash and closeMe run first, then the bytes
     * are decoded, converted to a pixel array and the bitmap is recycled because only the pixels
     * are sent on.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            animateTakePicture();
            closeMe();
            ImagePickerWrapperJni helper = new ImagePickerWrapperJni();
            Point portraitPoint = new Point(mTargetSize.x, mTargetSize.y);
            Point landscapePoint = new Point(mTargetSize.y, mTargetSize.x);
            // The unswapped size is used when the configuration is landscape and the swapped one
            // otherwise; notifySuccessfulPick still receives mTargetSize in its original order.
            Point targetSize = mConfigurationService.isLandscapeOrientation() ? portraitPoint : landscapePoint;
            Bitmap pictureBitmap = mUtilsService.transformBitmapData(data, targetSize, mIsCurrentCameraFrontFacing, mRotation);
            int[] pixels = mUtilsService.getBitmapPixels(pictureBitmap);
            pictureBitmap.recycle();
            // Without an overlay the pick is reported with scale 1 and zero offset and rotation.
            if (mOverlay == null) {
                helper.notifySuccessfulPick(pixels,mTargetSize.x, mTargetSize.y,1.0f, 0.0f, 0.0f, 0.0f, false);
            } else {
                // Converts the overlay's screen-pixel shift from its centred position back into
                // logical units by dividing by the base scale; y also has its sign inverted.
                // Example: offset.x 498, centre.x 468, scale 1.5 gives x = 20.
                float x = ((mTranslationOffset.x - mCenterPoint.x) / mBaseOverlayScale.x);
                float y = -1.0f*(mTranslationOffset.y - mCenterPoint.y) / mBaseOverlayScale.y;
                helper.notifySuccessfulPick(pixels,mTargetSize.x,mTargetSize.y,mScaleFactor , x, y, mRotationAngle, false);
            }
        }
    };

	/**
	 * Plays the shutter sound, then adds a full-screen view whose background fades from
	 * transparent to white over 150 ms. After 200 ms it fades back over 250 ms, producing a flash
	 * over everything already in the layout.
	 */
	private void animateTakePicture() {

        Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/camera.mp3"), 1, 0f, 1.0f, 1);

        ColorDrawable[] color = { new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.WHITE) };
        final TransitionDrawable trans = new TransitionDrawable(color);

        FrameLayout flash = new FrameLayout(this);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        flash.setBackgroundColor(Color.parseColor("#00000000"));
        relativeLayout.addView(flash, lp);
        flash.setBackgroundDrawable(trans);

        trans.startTransition(150);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                trans.reverseTransition(250);
            }
        }, 200);
    }

	/**
	 * Clears the bitmap held by CameraService, then finishes with a fade instead of the default
	 * transition.
	 */
	private void closeMe(){
        mCameraService.setBitmapToTransfer(null);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Decodes the asset at its repository path and shows it. If decoding gives a bitmap, the
	 * view's layout size becomes the bitmap size times the factor, e.g. 100x40 with factor 1.5
	 * gives 150x60; otherwise the existing size is kept.
	 */
	private void setImageViewImageAndSize(ImageView image , String imageFilename){
		BitmapDrawable drawable = new BitmapDrawable(this.mRepositoryService.resolveFilename(imageFilename));
		image.setImageDrawable(drawable);
		if(drawable.getBitmap()!=null) {
			int width = drawable.getBitmap().getWidth();
			int height = drawable.getBitmap().getHeight();
			image.getLayoutParams().width = (int) (width * mCocosToAndroidFactor.x);
			image.getLayoutParams().height = (int) (height * mCocosToAndroidFactor.y);
		}
	}

    /**
     * The pressed state is added before the empty state set because StateListDrawable uses the
     * first matching entry and the empty set matches every state. The button size comes from the
     * unpressed image, scaled as in setImageViewImageAndSize.
     */
    private void setButtonImagesAndSize(Button button , String imageFilename, String imagePressedFilename){
        BitmapDrawable drawable = new BitmapDrawable(this.mRepositoryService.resolveFilename(imageFilename));
        BitmapDrawable pressedDrawable = new BitmapDrawable(this.mRepositoryService.resolveFilename(imagePressedFilename));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        states.addState(new int[] { }, drawable);
        button.setBackgroundDrawable(states);

        if(drawable.getBitmap()!=null) {
            int width = drawable.getBitmap().getWidth();
            int height = drawable.getBitmap().getHeight();

            button.setWidth((int) (width * mCocosToAndroidFactor.x));
            button.setHeight((int) (height * mCocosToAndroidFactor.y));
        }
    }

	@Override
	public void onBackPressed() {
		backPressed();
	}

    /**
     * Shared by the hardware back key and the on-screen back button: logs, plays a tap sound,
     * closes, then tells the native side the pick was cancelled.
     */
    private void backPressed() {
        mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Back", false);
        Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1.0f, 0f, 1.0f, 1);
        closeMe();
        ImagePickerWrapperJni helper = new ImagePickerWrapperJni();
		helper.notifyPickingCancelled();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerObserver in onCreate so the observer stops calling into this activity
		// after it is destroyed.
		getContentResolver().unregisterContentObserver(rotationObserver);
	}

	/**
	 * Resets overlay geometry and chooses the first camera whose facing matches the requested
	 * extra. If none matches, id 0 is kept. The orientation listener recomputes the preview
	 * rotation on each sensor change but only runs between onResume and onPause.
	 */
	private void setCameraInfo() {
		mCurrentCameraId = 0;
		mScaleFactor = 1;
		mTranslationOffset = new PointF(0,0);
		mRotationAngle = 0.0f;
		mCocosToAndroidFactor = mUtilsService.getFactorFromCocosToAndroid(this);

        mOrientationListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				setCameraDisplayOrientation();
			}
		};

		boolean isOwnerFrontCamera = getIntent().getBooleanExtra(EXTRA_FRONT_CAMERA, false);

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if ((!isOwnerFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ||
					(isOwnerFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
				mCurrentCameraId = i;
				break;
			}
		}
	}

	private void registerObserver() {
		final ContentResolver cr = getContentResolver();
		// Registered with notifyForDescendants true on the auto-rotate setting URI.
		cr.registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				true, rotationObserver);
	}

	private void injectServices() {
		try {
			DI.createInjector(new DIModule(this.getApplicationContext())).injectMembers(this);
		} catch (Exception e) {
			if (Cocos2dxActivity.LOG_ENABLE) System.out.println("ImagePickerActivity - Injector failed.");
		}
	}

	/**
	 * The four parent-align rules stretch the preview over the whole layout; it is added first, so
	 * views added later draw on top of it.
	 */
	private void addCameraPreviewToLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mPreview = new CameraPreview(this);
		relativeLayout.addView(mPreview, params);
	}

	private void addButtonBackToLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button btnBack = new Button(this);
		btnBack.setBackgroundResource(R.drawable.image_picker_back);

        // The repository images replace the background resource set just above, and they also size
        // the button.
        setButtonImagesAndSize(btnBack, "platform/camera/back.png","platform/camera/back_press.png");

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backPressed();
			}
		});
		relativeLayout.addView(btnBack, params);
	}

	/**
	 * When hidden, the button is still added as INVISIBLE, with no listener, so it keeps its place
	 * in the layout. The click opens GalleryActivity with request code 0; a successful result
	 * closes this screen in onActivityResult.
	 */
	private void addGalleryButtonToLayout() {
		boolean showGalleryButton = getIntent().getBooleanExtra(EXTRA_SHOW_GALLERY_BUTTON, true);
		final Button btnGallery = new Button(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (showGalleryButton) {
			btnGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "PhotoAlbum", false);
					Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"),
							1.0f, 0f, 1.0f, 1);
                    int targetX = getIntent().getIntExtra(EXTRA_TARGET_SIZE_X, 0);
                    int targetY = getIntent().getIntExtra(EXTRA_TARGET_SIZE_Y, 0);

                    Intent openGallery = new Intent(ImagePickerActivityBase.this, GalleryActivity.class);
                    openGallery.putExtra(GalleryActivity.IS_OWNER, false);
                    openGallery.putExtra(GalleryActivity.TARGET_SIZE_X, targetX);
                    openGallery.putExtra(GalleryActivity.TARGET_SIZE_Y, targetY);
					startActivityForResult(openGallery, 0);
				}
			});
			btnGallery.setBackgroundResource(R.drawable.image_picker_close);
            setButtonImagesAndSize(btnGallery, "platform/camera/gallery.png","platform/camera/gallery_press.png");

		} else {
			btnGallery.setVisibility(View.INVISIBLE);
		}
		relativeLayout.addView(btnGallery, params);
	}

	private void addButtonTakeToLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.LEFT_OF);

		final Button btnTake = new Button(this);
		btnTake.setBackgroundResource(R.drawable.image_picker_take);
        setButtonImagesAndSize(btnTake, "platform/camera/take.png","platform/camera/take_press.png");
		btnTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Take", false);
				// Only acts when a camera is open. Disabling the button stops a second capture
				// while the first is pending; the activity closes in the callback, so it is never
				// re-enabled.
				if (mCamera != null) {
					mCamera.takePicture(null, null, mPictureCallback);
					btnTake.setEnabled(false);
				}
			}
		});
		relativeLayout.addView(btnTake, params);
	}

    private void addButtonRotateToLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		final Button btnRotate = new Button(this);

		// Switching cameras needs at least two, so with zero or one the button is hidden and has
		// no listener.
		if (Camera.getNumberOfCameras() <= 1)
		{
			btnRotate.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnRotate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Rotate", false);
					Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"),
							1.0f, 0f, 1.0f, 1);
                    rotateCamera();
				}
			});
			btnRotate.setBackgroundResource(R.drawable.image_picker_switch);
            setButtonImagesAndSize(btnRotate, "platform/camera/rotate.png","platform/camera/rotate_press.png");
		}

		relativeLayout.addView(btnRotate, params);
	}

	/**
	 * Uses the MATRIX scale type so the matrix built in onWindowFocusChanged fully controls where
	 * the overlay bitmap is drawn.
	 */
	private void addOverlayImageViewToLayout() {
		mOverlayImageView = new ImageView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mOverlayImageView.setScaleType(ImageView.ScaleType.MATRIX);
		relativeLayout.addView(mOverlayImageView, params);
	}

	private void addImageInstructionsToLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageInstuctionsHeightSize, imageInstuctionsWidthSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		ImageView imgInstructionsText = new ImageView(this);
		mImgInstructionsText = imgInstructionsText;
		// Starts hidden; animateInstructionsText makes it visible only when the instructions
		// button is tapped.
		mImgInstructionsText.setVisibility(View.INVISIBLE);
		relativeLayout.addView(imgInstructionsText, params);
		imgInstructionsText.setBackgroundResource(R.drawable.image_picker_instructions_text);
		setImageViewImageAndSize(imgInstructionsText, "platform/camera/instructions_text.png");
	}

	private void addImageBarToLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageBarHeightSize, imageBarWidthSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ImageView imgBar = new ImageView(this);
		imgBar.setAdjustViewBounds(false);
		imgBar.setScaleType(ImageView.ScaleType.FIT_XY);
		imgBar.setVisibility(View.VISIBLE);
		imgBar.setImageResource(R.drawable.image_picker_bar);
		relativeLayout.addView(imgBar, params);

		setImageViewImageAndSize(imgBar, "platform/camera/bar.png");
	}

	/**
	 * Unlike the other add methods, this one takes the target layout as a parameter and is
	 * protected rather than private.
	 */
	protected void addButtonInstructionsToLayout(RelativeLayout rootLayout) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		final Button btnInstructions = new Button(this);
		btnInstructions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Instructions", false);
				animateInstructionsText();
			}
		});
		btnInstructions.setBackgroundResource(R.drawable.image_picker_instructions);
        setButtonImagesAndSize(btnInstructions, "platform/camera/instructions.png","platform/camera/instructions_press.png");
		btnInstructions.setVisibility(View.VISIBLE);
		rootLayout.addView(btnInstructions, params);
	}

	/**
	 * Must run before any add method, since they all add to the static field it assigns.
	 */
	private void initRelativeLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(params);
	}

    private void addButtonsToLayout() {
        addImageBarToLayout();
        addButtonBackToLayout();
        addGalleryButtonToLayout();
        addButtonTakeToLayout();
        addButtonRotateToLayout();
    }

	private void addImagesToLayout(){
		addOverlayImageViewToLayout();
        addImageInstructionsToLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate start");
        super.onCreate(savedInstanceState);
        // Services are injected first because the observer, orientation and camera setup all call
        // them.
        injectServices();
        registerObserver();
        setOrientation();
        // Must precede the layout steps because button and image sizing read
        // mCocosToAndroidFactor.
        setCameraInfo();
        initRelativeLayout();
        // Add order sets drawing order: preview at the bottom, then overlay and instructions, then
        // the bar and the buttons on top.
        addCameraPreviewToLayout();
        addImagesToLayout();
        addButtonsToLayout();
        setContentView(relativeLayout);
        Log.d(TAG, "onCreate end");
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) { //an image was picked from the gallery, so close this activity too
			closeMe();
		}
	}

	/**
	 * Slides in from 100 self-widths to the left while fading in over 0–400 ms. It holds, then
	 * slides and fades out over 3400–3800 ms. fillAfter keeps the final transparent, off-screen
	 * state, so the view stays hidden even though its visibility is VISIBLE.
	 */
	private void animateInstructionsText() {
		mImgInstructionsText.setVisibility(View.VISIBLE);

		AnimationSet animationSet = new AnimationSet(true);

		Animation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -100f, Animation.RELATIVE_TO_SELF, 0f,  Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		slideInAnimation.setStartOffset(0);
		slideInAnimation.setDuration(400);
		animationSet.addAnimation(slideInAnimation);

		Animation fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setStartOffset(0);
		fadeInAnimation.setDuration(400);
		animationSet.addAnimation(fadeInAnimation);

		Animation slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -100f,  Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		slideOutAnimation.setStartOffset(3400);
		slideOutAnimation.setDuration(400);
		animationSet.addAnimation(slideOutAnimation);

		Animation fadeOutAnimaion = new AlphaAnimation(1, 0);
		fadeOutAnimaion.setStartOffset(3400);
		fadeOutAnimaion.setDuration(400);
		animationSet.addAnimation(fadeOutAnimaion);

		animationSet.setFillAfter(true);

		mImgInstructionsText.startAnimation(animationSet);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            mUtilsService.hideSystemUI(getWindow());
            if (mOverlay != null) {
                return;
            }
            mOverlay = mCameraService.getTransferedBitmap();
            if (mOverlay != null) {
                mOverlayImageView.setImageBitmap(mOverlay);
                int opacity = getIntent().getIntExtra(EXTRA_OVERLAY_OPACITY, 0xFF);
                mOverlayImageView.setAlpha(opacity);
                Matrix transformation = new Matrix();
                boolean flipX = getIntent().getBooleanExtra(EXTRA_OVERLAY_FLIP_X, false);
                boolean flipY = getIntent().getBooleanExtra(EXTRA_OVERLAY_FLIP_Y, false);

                boolean landscapeOrientation = mConfigurationService.isLandscapeOrientation();
                // The overlay is laid out on a logical 1024x768 canvas (768x1024 in portrait);
                // each scale maps that canvas to the view's pixels and becomes negative on a flip.
                float logicalWidth = landscapeOrientation ? 1024 : 768;
                float logicalHeight = landscapeOrientation ? 768 : 1024;

                float scaleX = (float)mOverlayImageView.getWidth() / logicalWidth * (flipX ? -1 : 1);
                float scaleY = (float)mOverlayImageView.getHeight() / logicalHeight * (flipY ? -1 : 1);

                mBaseOverlayTranslation = new PointF(0, 0);
                // A flip first shifts the bitmap by its own size, then the negative scale mirrors
                // it back into positive space. For width w and scale s, x maps to (w - x) * s, so
                // pixel 0 lands at w*s.
                if (flipY) {
                    mBaseOverlayTranslation.y = -mOverlay.getHeight();
                }
                if (flipX) {
                    mBaseOverlayTranslation.x = -mOverlay.getWidth();
                }
                transformation.postTranslate(mBaseOverlayTranslation.x, mBaseOverlayTranslation.y);

                // Centring offset in view pixels. Example: landscape, view 1536 wide gives scaleX
                // 1.5; an overlay 400 wide gives (512 - 200) * 1.5 = 468. It is stored for the
                // pick but not added to the matrix.
                mTranslationOffset = new PointF(
                        (logicalWidth / 2.0f - (mOverlay.getWidth()/2)) * scaleX,
                        (logicalHeight / 2.0f - (mOverlay.getHeight()/2)) * scaleY);

                mCenterPoint = new PointF(mTranslationOffset.x, mTranslationOffset.y);

                mBaseOverlayScale = new PointF(scaleX, scaleY);

                transformation.postScale(scaleX, scaleY);

                mOverlayImageView.setScaleType(ImageView.ScaleType.MATRIX);
                mOverlayImageView.setImageMatrix(transformation);
            }
            // Read on each focus gain until an overlay is loaded; after that the early return
            // leaves it unchanged.
            mTargetSize = new Point(getIntent().getIntExtra(EXTRA_TARGET_SIZE_X, 0), getIntent().getIntExtra(EXTRA_TARGET_SIZE_Y, 0));
        }
	}

	/**
	 * Requests the camera permission only when it is missing, with request code 1, which
	 * onRequestPermissionsResult matches and only logs.
	 */
	private void requestPermissions() {
        Context context = this.getApplicationContext();
		if (!PermissionsManager.getInstance().hasSelfPermission(context, Manifest.permission.CAMERA, this)) {
			PermissionsManager.getInstance().requestAllPermissions(this, PermissionsManager.getInstance().asArray(Manifest.permission.CAMERA),
					1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (1 == requestCode &&
				PermissionsManager.getInstance().hasGranted(grantResults)) {
			Log.d(TAG, "we got permissions for: = " + requestCode);
		} else {
			Log.d(TAG, "we did not get permissions for: = " + requestCode);
		}
	}

	/**
	 * If opening fails the exception is printed and mCamera keeps its previous value, null after
	 * stopPreview. setCameraDisplayOrientation then returns early and the preview receives that
	 * value.
	 */
	private void startPreview() {
		try {
			mCamera = Camera.open(mCurrentCameraId);
			android.hardware.Camera.CameraInfo info =
					new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(mCurrentCameraId, info);
			mIsCurrentCameraFrontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		} catch (Exception e) {
			e.printStackTrace();
		}
		setCameraDisplayOrientation();
		mPreview.SetCamera(mCamera);
	}

	/**
	 * Converts the display rotation to degrees, with 0 for any other value, and combines it with
	 * the sensor mount angle. Front: orientation 270, display 90 gives (360 % 360) = 0, then
	 * mirrored (360 - 0) % 360 = 0. Back: orientation 90, display 90 gives 0. Adding 360 before
	 * the modulo keeps the back-camera result non-negative.
	 */
	private void setCameraDisplayOrientation() {
		if (mCamera == null) {
			return;
		}
		android.hardware.Camera.CameraInfo info =
				new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCurrentCameraId, info);
		int rotation = getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			mRotation = (info.orientation + degrees) % 360;
			mRotation = (360 - mRotation) % 360;  // compensate the mirror
		} else {  // back-facing
			mRotation = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(mRotation);
	}

	/**
	 * Stops, releases and nulls the camera so other code skips it and the device camera is free
	 * for the next open.
	 */
	private void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Cycles to the next camera id, wrapping to 0. With two cameras, id 1 becomes 0, and the
	 * preview is reopened on the new id.
	 */
	private void rotateCamera() {
		stopPreview();
		// Select the next camera.
		if (++mCurrentCameraId >= Camera.getNumberOfCameras()) {
			mCurrentCameraId = 0;
		}
		startPreview();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart start");
		super.onStart();
		requestPermissions();
		mUtilsService.hideSystemUI(getWindow());
		Log.d(TAG, "onStart end");
	}


	@Override
	protected void onResume() {
		Log.d(TAG, "onResume start");
		super.onResume();
		mPreview.reset();
		startPreview();
		mOrientationListener.enable();
		Log.d(TAG, "onResume end");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause start");
		super.onPause();
		stopPreview();
		mOrientationListener.disable();
		Log.d(TAG, "onPause end");
	}
}
