/*
 * Shows a startup splash sequence of PNG images and MP4 videos over the activity's content view,
 * and removes it once the sequence has run out and the host app has signalled readiness.
 * readConfig turns the configuration into an ordered list of (path, minimum milliseconds) pairs,
 * and show() resets the index and has showSplash() walk that list. Each image schedules the next
 * step on a Timer, and each video moves on from its completion or error callback, with both
 * returning through main-looper Handlers. A background thread started by show() blocks first on
 * this object's monitor until appIsReady() and then on mSplashIsDoneSync until the list is
 * exhausted, then posts to mRemoveSplashHandler. Lifecycle callbacks pause and resume the video,
 * or replay the whole sequence on an app restart.
 */
package com.privotec.publishingsdk.splash;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the lifecycle manager in the constructor, so onResume and onPaused drive
 * playback and replays of the sequence.
 */
public class SplashImpl extends AppLifeCycleDelegate implements Splash {
    private static final String TAG = SplashImpl.class.getSimpleName();

    /**
     * Separate monitor for the end of the sequence, distinct from the instance monitor that
     * appIsReady uses for readiness, so the waiting thread can block on each condition in turn.
     */
    private final Object mSplashIsDoneSync = new Object();

    private final Activity mActivity;
    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    private ImageView mSplashView;
    private final Timer mTimer;
    private final ViewGroup mLayout;
    /**
     * Ordered (asset path, minimum display time in milliseconds) entries; stays null when the
     * configuration was null, which makes show() log and bail out.
     */
    private List<Pair<String, Long>> mSplashScreens;
    /**
     * Index of the next entry showSplash will take; any value at or past the list size means the
     * sequence is finished.
     */
    private int mCurrentDisplayImageIndex;
    /**
     * Ensures onSplashAdded fires at most once between removals; removeSplash clears it and fires
     * onSplashRemoved only when it was set.
     */
    private boolean mSplashAddedDelegateCalled;
    private Thread mMediaPlayerThread;
    private boolean mVideoCompleted;
    private AssetFileDescriptor mVideoFileDescriptor;
    private final AppLifeCycleMgr mAppLifeCycleMgr;
    private boolean mAppIsReady;
    /**
     * Keeps the readiness seen before going to the background, because onPaused clears
     * mAppIsReady; showSplash checks both so the waiting thread is still released.
     */
    private boolean mAppIsReadyStateWhenGoingToBackground;
    private boolean mSplashIsDone;
    private final boolean mIsUnityGameEngine;
    /**
     * Under the Unity engine the sequence plays only once per instance; later show() calls report
     * the splash as done at once.
     */
    private boolean mSplashAlreadyShownInGame;
    /**
     * First PNG of a list that starts with a video, shown 1.2 seconds after the video begins.
     */
    private String mAfterVideoSplashImagePath;

    /**
     * Lets the "gameLoaded" analytics event go out only on the first removal.
     */
    private boolean sendSceneDuration;

    /**
     * Receives onSplashAdded and onSplashRemoved: the caller's delegate first and only when
     * non-null, then the analytics delegate, which is always added.
     */
    private List<SplashDelegate> mDelegates = new ArrayList<>();

    public SplashImpl(Activity activity, AppLifeCycleMgr appLifeCycleMgr,
                      String licenseKey, JSONObject configuration, Boolean isUnityGameEngine,
                      SplashDelegate splashDelegate, SplashDelegate analyticsSplashDelegate) {
        if(splashDelegate != null) mDelegates.add(splashDelegate);
        mDelegates.add(analyticsSplashDelegate);

        sendSceneDuration = true;
        mAppIsReady = false;
        mSplashIsDone = false;
        mActivity = activity;
        mTimer = new Timer();
        // android.R.id.content holds the app's own views; adding the splash views to it overlays
        // them, and bringChildToFront keeps them on top.
        mLayout = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        mAppLifeCycleMgr = appLifeCycleMgr;
        mAppLifeCycleMgr.register(this);
        mAppIsReadyStateWhenGoingToBackground = false;
        mMediaPlayer = null;
        mSurfaceView = null;
        mSplashAddedDelegateCalled = false;

        mMediaPlayerThread = null;

        mIsUnityGameEngine = isUnityGameEngine;
        mSplashAlreadyShownInGame = false;

        mAfterVideoSplashImagePath = null;

        // Runs after the fields are set, though it only fills mSplashScreens.
        readConfig(configuration);

        Log.d(TAG, "PSDK FULL VERSION 4.20.1.937.7");
    }

    /**
     * Builds mSplashScreens from the "images" array. Each object with "imagepath" becomes an
     * entry, and "mintime" is given in seconds with a default of 1. An entry whose fields fail to
     * parse is logged and skipped.
     */
    private void readConfig(JSONObject configuration) {
        if (configuration == null) {
            return;
        }
        // Parses only once; later calls keep the existing list.
        if(mSplashScreens == null) {
            mSplashScreens = new ArrayList<>();
            JSONArray images = new ConfigurationFetcherHelper(configuration,null).getJSONArray("images");
            if(images != null) {

                for(int i = 0; i < images.length(); i++) {
                    try {
                        JSONObject imageInfo = images.getJSONObject(i);
                        if (imageInfo != null && imageInfo.has("imagepath")) {
                            String splashImagePath = null;
                            long splashImageMinTime = 1;
                            try {
                                splashImagePath = imageInfo.getString("imagepath");
                                if (imageInfo.has("mintime")) {
                                    splashImageMinTime = imageInfo.getLong("mintime");
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to parse splash json image info - " + e.toString());
                            }
                            if (splashImagePath != null) {
                                // Converts seconds to milliseconds for Timer.schedule, e.g.
                                // mintime 3 becomes 3000.
                                mSplashScreens.add(new Pair<>(splashImagePath, splashImageMinTime * 1000));
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse splash json image info - " + e.toString());
                    }
                }
            }
            // When no entry was usable, for example an empty or missing "images" array, the list
            // falls back to Default.png for 1000 ms so it is never empty.
            if(mSplashScreens.isEmpty()) {
                mSplashScreens.add(new Pair<>("Default.png", (long) 1000));
            }
        }
    }

    /**
     * Starts one pass through the list; reached through mShowHandler, which onResume posts to on
     * an app restart.
     */
    private void show() {
        if(mSplashScreens == null) {
            Log.e(TAG, "ERROR Splash no images, wrong configuration  !");
            return;
        }

        if (mIsUnityGameEngine) {
            if (mSplashAlreadyShownInGame) {
                // Skips the visuals but still reports timer done and splash done, so the lifecycle
                // manager goes on as if a splash had finished.
                mAppLifeCycleMgr.onSplashScreenTimerDone();
                mAppLifeCycleMgr.onSplashScreenDone();
                return;
            }
            else {
                mSplashAlreadyShownInGame = true;
            }
        }

        mCurrentDisplayImageIndex = 0;

        // Runs before showSplash so that, when the list opens with a video, a still image is
        // placed first.
        showFirstSplashImageIfNeeded();

        showSplash();

        // Waits in two stages, app readiness first and then the end of the sequence, so removal
        // needs both. For example, if the images finish before appIsReady is called, the first
        // wait blocks, and the second wait is skipped because mSplashIsDone is already true.
        new Thread(new Runnable() {
                public void run() {
                    try {
                        synchronized (SplashImpl.this) {
                            // Readiness already flagged means there is nothing to wait for;
                            // otherwise appIsReady's notify wakes this wait.
                            if(!mAppIsReady) {
                                SplashImpl.this.wait();
                            }
                        }

                        Log.d(TAG, "waiting for splashes!");
                            synchronized (mSplashIsDoneSync) {
                                // showSplash sets mSplashIsDone when the index passes the end and
                                // notifies this monitor only when the app was ready.
                                if(!mSplashIsDone) {
                                    mSplashIsDoneSync.wait();
                                }
                            }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Wait for appIsReady, InterruptedException: " + e.getMessage());
                    }
                    Log.d(TAG, "closing splashes !");
                    // Removal goes through the Handler so it runs on that handler's looper thread
                    // and not on this worker thread.
                    mRemoveSplashHandler.obtainMessage(1).sendToTarget(); // remove splash after game has finished loading
                }
            }).start();
    }

    /**
     * Only acts when the list has a video before any PNG. It then puts a fallback still
     * (splash.png for Unity, else Default.png) behind the video and schedules the first later PNG.
     * For [intro.mp4, logo.png] it acts with logo.png as the later image; for [logo.png,
     * intro.mp4] the PNG is seen first, so it returns.
     */
    private void showFirstSplashImageIfNeeded() {
        // Also called from surfaceCreated, so once an ImageView exists repeated calls do nothing.
        if(mSplashView != null) {
            //already done
            return;
        }
        if(mCurrentDisplayImageIndex >= mSplashScreens.size()) {
            //we already finished showing all splashes
            return;
        }
        Log.d(TAG, "showFirstSplashImageIfNeeded !!!");
        String splashImagePath = null;
        String splashImageAfterVideoPath = null;
        boolean videoIsBeforeImageSplashScreens = false;
        boolean videoExists = false;
        for (Pair<String, Long> splashInfo : mSplashScreens) {
            // Records only the first PNG; a video seen while this is still null counts as
            // preceding the images.
            if (splashInfo.first.endsWith(".png") && splashImageAfterVideoPath == null ) {
                splashImageAfterVideoPath = splashInfo.first;
            }
            if(splashInfo.first.endsWith(".mp4")) {
                videoExists = true;
                if(splashImageAfterVideoPath == null) {
                    videoIsBeforeImageSplashScreens = true;
                }
            }
        }

        if(!videoExists || !videoIsBeforeImageSplashScreens) {
            return;
        }

        List<String> splashImagesPaths = new ArrayList<String>();
        boolean shouldRotate = true;
        // Tries the candidates in order and uses the first one that opens. Unity images are drawn
        // unrotated, while the others get the -90 degree rotation in prepareSplashImage.
        if(mIsUnityGameEngine) {
            splashImagesPaths.add("bin/Data/splash.png");
            splashImagesPaths.add("bin.Data/splash.png");
        } else {
            splashImagesPaths.add(ServiceManager.instance().getLanguage() + ".lproj/Default.png");
            splashImagesPaths.add("Default.png");
        }
        for (String imagePath : splashImagesPaths) {
            try {
                InputStream in = mActivity.getAssets().open(imagePath);
                if(in != null) {
                    splashImagePath = imagePath;
                    if(mIsUnityGameEngine) {
                        shouldRotate = false;
                    }
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if(splashImagePath != null) {
                if(prepareSplashImage(splashImagePath, shouldRotate)) {
                    // View changes must happen on the UI thread; this method runs both from the
                    // handler path and from surfaceCreated, so it adds the view directly or posts
                    // it.
                    if(Looper.myLooper() == Looper.getMainLooper()) {
                        // in the main looper thread
                        if (mSplashView != null) {
                            if (mSplashView.getParent() == null)
                                mLayout.addView(mSplashView);
                            Log.d(TAG, "put initial splash in main thread looper !!!");
                            mLayout.bringChildToFront(mSplashView);
                        }
                    } else {
                        // not in the main looper thread
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSplashView != null) {
                                    if (mSplashView.getParent() == null) {
                                        Log.d(TAG, "add view initial splash 1 !!!");
                                        mLayout.addView(mSplashView);
                                    }
                                    Log.d(TAG, "bringChildToFront initial splash 1 !!!");

                                    mLayout.bringChildToFront(mSplashView);
                                }
                            }
                        });
                    }
                }

            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        if(splashImageAfterVideoPath != null) {
            // show the image splash 1.2 seconds later
            mAfterVideoSplashImagePath = splashImageAfterVideoPath;
            // After 1200 ms, on the UI thread, swaps the PNG into the shared ImageView; the index
            // check skips this when the sequence has already finished.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mCurrentDisplayImageIndex < mSplashScreens.size()
                                        && prepareSplashImage(mAfterVideoSplashImagePath, true) && mSplashView != null) {
                                    if (mSplashView.getParent() == null) {
                                        Log.d(TAG, "add second splash view 2 !!!");
                                        mLayout.addView(mSplashView);
                                    }
                                    Log.d(TAG, "bringChildToFront 2 !!!");
                                    mLayout.bringChildToFront(mSplashView);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 1200);
        }
    }

    /**
     * Takes the entry at the index and advances it. PNGs wait their minimum time before
     * re-entering here, and videos re-enter on completion. Unknown extensions or IOExceptions
     * recurse at once to the next entry. With two 1000 ms images: A shows, 1000 ms later B shows,
     * and 1000 ms after that the index reaches 2 and the sequence ends.
     */
    private void showSplash() {
        if(mCurrentDisplayImageIndex >= mSplashScreens.size())
        {
            mSplashIsDone = true;
            mAppLifeCycleMgr.onSplashScreenTimerDone();
            // Wakes the waiting thread only when readiness is known; otherwise that thread is
            // still in its first wait and will see mSplashIsDone already set afterwards.
            if(mAppIsReady || mAppIsReadyStateWhenGoingToBackground) {
                synchronized (mSplashIsDoneSync) {
                    mSplashIsDoneSync.notify();
                }
            }
            return;
        }

        Pair<String, Long> splashInfo = mSplashScreens.get(mCurrentDisplayImageIndex);
        mCurrentDisplayImageIndex++;

        final String splashImagePath = splashInfo.first;
        final long splashImageMinTime = splashInfo.second;

        try {
            if (splashImagePath.endsWith(".png")) {
                showSplashWithTimout(splashImagePath, splashImageMinTime);
            } else if(splashImagePath.endsWith(".mp4")) {
                playVideo(splashImagePath);
            } else {
                Log.e(TAG, "ERROR Splash extension not supported !");
                showSplash();
            }
        } catch (final IOException e) {
            e.printStackTrace();
            showSplash();
        }
    }

    /**
     * Schedules the next step only when the image was prepared. The Timer thread posts to
     * mShowSplashHandler so showSplash runs on the handler's looper and not on the Timer thread.
     */
    private void showSplashWithTimout(String splashImagePath, long splashImageMinTime) throws IOException {
        if(showSplashImage(splashImagePath)) {
            Log.d(TAG, "next splash in: " + splashImageMinTime);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mShowSplashHandler.obtainMessage(1).sendToTarget(); // show the next splash after the minimum time
                }
            }, splashImageMinTime);
        }
    }

    /**
     * Decodes the image into a fresh ARGB_8888 bitmap, optionally turned -90 degrees into swapped
     * dimensions, and sets it on the single reused full-screen FIT_XY ImageView. For 1080x1920,
     * the canvas is 1920x1080, rotated about (540,960), with the source drawn at offset (420,420),
     * which centres it.
     */
    private boolean prepareSplashImage(String inputSplashImagePath, boolean shouldRotate) throws IOException {
        InputStream in = readImageFromFile(inputSplashImagePath);
        if (in == null) {
            return false;
        }

        Bitmap originalBitmap = BitmapFactory.decodeStream(in);
        mActivity.getResources().getDisplayMetrics();
        final Bitmap transformedBitmap = shouldRotate ? Bitmap.createBitmap(
                originalBitmap.getHeight(), originalBitmap.getWidth(), Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transformedBitmap);

        if (shouldRotate) {
            canvas.rotate(-90, originalBitmap.getWidth()/2, originalBitmap.getHeight()/2);
            canvas.drawBitmap(originalBitmap,
                    (originalBitmap.getHeight() - originalBitmap.getWidth())/2,
                    (originalBitmap.getHeight() - originalBitmap.getWidth())/2,
                    null);
        } else {
            canvas.drawBitmap(originalBitmap, 0, 0, null);
        }
        if(mSplashView == null) {
            mSplashView = new ImageView(mActivity);
        }
        // The first visible splash element, image or video, notifies delegates.
        if(!mSplashAddedDelegateCalled) {
            mSplashAddedDelegateCalled = true;
            for (SplashDelegate delegate : mDelegates) {
                delegate.onSplashAdded();
            }
        }

        mSplashView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
        mSplashView.setAdjustViewBounds(false);
        mSplashView.setImageBitmap(transformedBitmap);
        return true;
    }

    /**
     * Shows a prepared image on top and hides any video surface before it. Clearing mSurfaceView
     * makes the next video build a new SurfaceView.
     */
    private boolean showSplashImage(String inputSplashImagePath) throws IOException {
        if(!prepareSplashImage(inputSplashImagePath, true)) {
            return false;
        }
        if(mSplashView != null) {
            if (mSplashView.getParent() == null)
                mLayout.addView(mSplashView);
            mLayout.bringChildToFront(mSplashView);
            if (mSurfaceView != null) {
                mSurfaceView.setVisibility(View.INVISIBLE);
            }
            mSurfaceView = null;
        }
        return true;
    }

    /**
     * Plays one video entry, looking for "<language>.lproj/<path>" first and then "<path>" in
     * assets; if neither opens, it moves to the next entry. The MediaPlayer is created once and
     * reset for later videos. A new SurfaceView starts playback in surfaceCreated, while an
     * existing one prepares and starts right away.
     */
    public void playVideo(final String path) {
        if (path == null || path.length() == 0) {
            Log.e(TAG, "ERROR Splash file URL/path is empty !!");
            Toast.makeText(mActivity, "File URL/path is empty", Toast.LENGTH_LONG).show();
            return;
        }
        Log.v(TAG, "splash video view path: " + path);
        mVideoFileDescriptor = null;
        if(mVideoFileDescriptor == null) {
            try {
                mVideoFileDescriptor = mActivity.getAssets().openFd(ServiceManager.instance().getLanguage() + ".lproj/" + path);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            if(mVideoFileDescriptor == null) {
                mVideoFileDescriptor = mActivity.getAssets().openFd(path);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (mVideoFileDescriptor == null) {
            Log.e(TAG, "file descriptor is null !");
            Toast.makeText(mActivity, "Splash video file descriptor is null: " + path + " !!!", 5).show();
            showSplash();
            return;
        }
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                // mVideoCompleted keeps the descriptor close and showSplash from running twice for
                // one video. Clearing mMediaPlayerThread lets the next surfaceCreated start a
                // fresh worker.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG, "Splash video completed !");
                        if(mVideoCompleted) {
                            return;
                        }
                        mVideoCompleted = true;
                        if (mVideoFileDescriptor != null) {
                            try {
                                mVideoFileDescriptor.close();
                                mVideoFileDescriptor = null;
                            } catch (IOException ex) {
                                Log.e(TAG, ex.toString());
                                ex.printStackTrace();
                            }
                        }
                        mMediaPlayerThread = null;
                        //show next splash
                        showSplash();
                    }
                });

                // Returning false makes MediaPlayer go on to call the completion listener, so a
                // playback error also moves to the next entry.
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e(TAG, String.format("Error Splash Video%d %d", what, extra));
                        return false;
                    }
                });

            } else {
                mMediaPlayer.reset();
            }

            // Reset for each video so the completion listener handles this video's completion.
            mVideoCompleted = false;

            mMediaPlayer.setDataSource(
                    mVideoFileDescriptor.getFileDescriptor(),
                    mVideoFileDescriptor.getStartOffset(),
                    mVideoFileDescriptor.getLength());

            if (mSurfaceView == null) {
                mSurfaceView = new SurfaceView(mActivity);
                // Puts the surface above the window, so the video covers the still image added
                // behind it.
                mSurfaceView.setZOrderOnTop(true);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
                surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(final SurfaceHolder holder) {
                        // The first creation prepares on a worker thread so the blocking prepare
                        // stays off the UI thread. If prepare fails, it marks the video complete
                        // and posts through mShowSplashHandler to advance. A surface recreated
                        // while the worker field is still set, for example after returning from
                        // the background, prepares and starts inline.
                        if(mMediaPlayerThread == null) {
                            mMediaPlayerThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Splash video starting !");
                                    mMediaPlayer.setDisplay(holder);
                                    mMediaPlayer.setScreenOnWhilePlaying(true);
                                    try {
                                        mMediaPlayer.prepare();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        closeVideoFileDescriptor();
                                        mVideoCompleted = true;
                                        mMediaPlayerThread = null;
                                        mShowSplashHandler.obtainMessage(1).sendToTarget(); // show the next splash
                                        return;
                                    }
                                    try {
                                        mMediaPlayer.start();
                                    } catch (Exception e) {
                                        mMediaPlayer.stop();
                                        mMediaPlayer.release();
                                        mMediaPlayer = null;
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mMediaPlayerThread.start();
                        } else {
                            Log.d(TAG, "Splash video starting on same thread !");
                            mMediaPlayer.setDisplay(holder);
                            mMediaPlayer.setScreenOnWhilePlaying(true);
                            try {
                                Log.d(TAG, "Splash video starting not in thread!");
                                try {
                                    mMediaPlayer.prepare();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!mMediaPlayer.isPlaying()) {
                                    mMediaPlayer.start();
                                }
                            } catch (Exception e) {
                                mMediaPlayer.stop();
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                                e.printStackTrace();
                                return;
                            }
                        }
                        // Now that the surface exists, places the fallback still behind the video
                        // if the list calls for one.
                        showFirstSplashImageIfNeeded();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            try {
                                mMediaPlayer.pause();
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                mLayout.addView(mSurfaceView);
            } else {
                // An existing surface already has its holder, so no surfaceCreated follows and
                // playback is started directly.
                if (mSurfaceView.getParent() == null)
                    mLayout.addView(mSurfaceView);

                mSurfaceView.setVisibility(View.VISIBLE);

                Log.d(TAG, "Splash video starting same surface view !");
                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }

            mLayout.bringChildToFront(mSurfaceView);

            if(!mSplashAddedDelegateCalled) {
                mSplashAddedDelegateCalled = true;
                for (SplashDelegate delegate : mDelegates) {
                    delegate.onSplashAdded();
                }
            }

            return;
        } catch (Exception ex) {
            Log.w(TAG, "got exception: ", ex);
            ex.printStackTrace();
            closeVideoFileDescriptor();
            showSplash();
        }
    }

    private void closeVideoFileDescriptor() {
        try {
            mVideoFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mVideoFileDescriptor = null;
    }

    /**
     * For "logo.png", tries "<language>.lproj/logo.png" in assets, then "logo.png" in assets, then
     * "logo.png" as a file path. Only the last failure is rethrown to the caller.
     */
    private InputStream readImageFromFile(String inputSplashImagePath) throws IOException {
        InputStream in = null;

        try {
            in = mActivity.getAssets().open(ServiceManager.instance().getLanguage() + ".lproj/" + inputSplashImagePath);

            if (in != null) {
                return in;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            in = mActivity.getAssets().open(inputSplashImagePath);
            if (in != null) {
                return in;
            }
        } catch (IOException e) {
            e.printStackTrace();
        };

        try {
            return new BufferedInputStream(new FileInputStream(inputSplashImagePath));
        } catch (IOException e) {
            Log.d(TAG, "showSplash exception on FileInputStream for path:" + inputSplashImagePath);
            throw e;
        }
    }

    // remove splash
    private void removeSplash() {
        if (mSurfaceView != null) {
            mLayout.removeView(mSurfaceView);
            mSurfaceView = null;
        }

        if (mSplashView != null) {
            mLayout.removeView(mSplashView);
            mSplashView = null;
        }

        if(mSplashAddedDelegateCalled) {
            mSplashAddedDelegateCalled = false;
            notifyOnSplashScreenRemoved();
        }

        // Sends the "gameLoaded" event at most once per instance, and only when an analytics
        // service is available.
        if(sendSceneDuration) {
            sendSceneDuration = false;
            if(ServiceManager.instance().getAnalytics() != null) {
                try {
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("psdkVersion", "4.20.99.1");

                    ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA,
                            "gameLoaded", eventObject, false, true);
                }
                catch(JSONException e) {
                    Log.e(TAG, "failed to create gameLoaded exception - " + e.toString());
                }
            }
        }
    }

    /**
     * Each no-argument Handler binds to the Looper of the thread that constructs this object, so
     * Timer and worker threads use these Handlers to get back onto it.
     */
    public final Handler mShowSplashHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, "mShowSplashHandler splash");
            showSplash();
        }
    };

    public final Handler mShowHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, "mShowHandler splash ");
            show();
        }
    };

    /**
     * Runs on the handler's looper after both readiness and the end of the sequence.
     */
    public final Handler mRemoveSplashHandler = new Handler() {
        // called when the splash should be removed
        public void handleMessage(Message msg) {
            Log.d(TAG, "mRemoveSplashHandler splash ");
            removeSplash();                 // remove splash from hierarchy
            mAppLifeCycleMgr.onSplashScreenDone();
            // Resets the completion flags so a later pass through show() waits again.
            mSplashIsDone = false;
            mAppIsReadyStateWhenGoingToBackground = false;
        }
    };

    /**
     * Wakes the first-stage wait in show()'s worker thread and records readiness for later passes
     * and for showSplash.
     */
    @Override
    public void appIsReady() {
        synchronized (this) {
            Log.d(TAG, "appIsReady splash ");
            this.notify();
            mAppIsReady = true;
        }
    }

    /**
     * While a rewarded ad plays or the location view is visible, no splash is shown: the manager
     * and delegates are told it is done and removed. A restart replays the sequence from the first
     * entry through mShowHandler. Any other resume restarts a paused video.
     */
    @Override
    public void onResume(AppLifeCycleResumeState state, Object data) {
        if(ServiceManager.instance().getRewardedAdsService() != null &&
                ServiceManager.instance().getRewardedAdsService().isAdPlaying())
        {
            mAppLifeCycleMgr.onSplashScreenTimerDone();
            mAppLifeCycleMgr.onSplashScreenDone();
            notifyOnSplashScreenRemoved();
        }
        else {
            if(ServiceManager.instance().getLocationMgr() != null &&
               ServiceManager.instance().getLocationMgr().isViewVisible()) {
                mAppLifeCycleMgr.onSplashScreenTimerDone();
                mAppLifeCycleMgr.onSplashScreenDone();
                notifyOnSplashScreenRemoved();
            } else {
                if (state == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
                    Log.d(TAG, "onResume splash restart app");
                    mCurrentDisplayImageIndex = 0;
                    mShowHandler.obtainMessage(1).sendToTarget();
                    return;
                }
                if (mMediaPlayer != null && mSurfaceView != null && !mMediaPlayer.isPlaying()) {
                    try {
                        mMediaPlayer.start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Pauses the video and clears mAppIsReady, so a later show() waits for a fresh appIsReady. If
     * a splash view is up, any earlier readiness is kept in mAppIsReadyStateWhenGoingToBackground.
     */
    @Override
    public void onPaused() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        if(mSplashView != null || mSurfaceView != null) {
            if(mAppIsReady) {
                mAppIsReadyStateWhenGoingToBackground = true;
            }
        }
        else {
            mAppIsReadyStateWhenGoingToBackground = false;
        }
        mAppIsReady = false;
    }

    /**
     * Notifies each delegate in registration order.
     */
    private void notifyOnSplashScreenRemoved() {
        for (SplashDelegate delegate : mDelegates) {
            delegate.onSplashRemoved();
        }
    }
}
