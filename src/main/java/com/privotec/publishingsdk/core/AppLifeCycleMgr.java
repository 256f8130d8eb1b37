/*
 * Tracks the host activity's lifecycle, classifies each fresh resume as a plain resume, a new
 * session or an app restart by how long the app sat in the background, and forwards every
 * lifecycle callback to the registered delegates while holding the lock on the delegate list.
 * After each fresh resume a background thread waits for the sessionStart location (restart only),
 * the splash screen and consent before releasing readiness to the location manager, then waits for
 * appIsReady before telling the startup delegate that the SDK is ready. The session number and the
 * last pause time are persisted in local storage, so a first-ever launch can be told apart after
 * the process restarts. Paired flags handle onPaused arriving before onResume.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.Splash;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLifeCycleMgr
{

    private static final String TAG = AppLifeCycleMgr.class.getSimpleName();

    /**
     * The stored value is the time of the last pause; when it is absent (read as -1), the
     * analytics titles use the "first" launch wording.
     */
    private static final String PSDK_ENTER_BACKGROUND_DATE = "PSDK_BACKGROUND_TIME";
    private static final String PSDK_SESSION_NUMBER = "PSDK_SESSION_NUMBER";
    /**
     * Compared against differences of Utils.now(), so these share its unit; the ready timeout is
     * multiplied by 1000 before being passed to Object.wait.
     */
    public static final long DEFAULT_SESSION_TIME = 300;
    public static final long DEFAULT_RESTART_TIME = 3600;
    public static final long DEFAULT_PSDK_READY_TIMEOUT = 8;

    private static final String PSDK_USERPREFS_LANG_KEY = "psdkPersistencyLanguage";
    private static final String PSDK_USERPREFS_DEVICE_LANGUAGE = "psdkDeviceLanguage";

    private final DelegateSyncMgr mStartupDelegate;

    private long mSessionTime = DEFAULT_SESSION_TIME;
    private long mRestartTime = DEFAULT_RESTART_TIME;
    private long mPsdkReadyTimeout = DEFAULT_PSDK_READY_TIMEOUT;
    /**
     * Stays -1 until the first onPaused; any value not above 0 makes onResume treat the resume as
     * a first activation, i.e. a restart.
     */
    private long mGoToBackgroundTime = -1;
    private Splash mSplash;
    /**
     * Set by onSplashScreenDone; the restart thread blocks on this object's monitor until it is
     * true.
     */
    private boolean mSplashIsDone = false;
    private final List<AppLifeCycleDelegate> mDelegates = new ArrayList<AppLifeCycleDelegate>();
    /**
     * Counts fresh resumes in this process; the value 1 separates "post first" launches from
     * returns from the background in analytics titles.
     */
    private long mOnResumeCount = 0;
    /**
     * This flag and the next must both be true before sendPSDKReadyAnalytics reports; it clears
     * both afterwards, so each resume reports once.
     */
    private boolean mSplashTimerIsDone = false;
    private boolean mSessionStartAndRuntimeConfigReady = false;
    /**
     * timeToReport subtracts this from Utils.now() to bucket launch durations.
     */
    private long mStartTime; // stamp time of activity onResume execution

    private final LocalStorage mLocalStorage;
    private long mSessionNumber;
    private final Activity mActivity;
    /**
     * Rejects a second onResume that has no onPaused in between; onPaused clears it.
     */
    private boolean mResumeAlreadyCalled = false;
    /**
     * Set by appIsReady and cleared by onStop; while it is false, the release threads wait on
     * mAppIsReadyLock.
     */
    private boolean mAppIsReadyAlreadyCalled=false;
    /**
     * True while the restart thread waits on the location manager; releasePsdkReady returns early
     * during that time.
     */
    private boolean mWaitingForSessionStartLock = false;
    private final Object mAppIsReadyLock;

    /**
     * Handshake for callbacks that arrive out of order: an onPaused before any onResume only sets
     * mOnPausedCalled, and the next onResume replays the pause once it has finished.
     */
    protected boolean mOnPausedCalled;
    protected boolean mOnResumeCalled;
        
    /**
     * Restores the persisted session number, with 0 when none was stored; mOnPSDKReadySent is
     * declared near the end of the class but is initialised here.
     */
    public AppLifeCycleMgr(DelegateSyncMgr _startupDelegate, Activity activity)
    {
        super();
        mStartupDelegate = _startupDelegate;
        mLocalStorage = new LocalStorage(activity);
        mActivity = activity;

        mSessionNumber = mLocalStorage.getLong(PSDK_SESSION_NUMBER, 0);
        mAppIsReadyAlreadyCalled = false;
        mAppIsReadyLock = new Object();
        mOnPausedCalled = false;
        mOnResumeCalled = false;
        mOnPSDKReadySent = false;
    }

    public void setSplash(Splash _splash)
    {
        mSplash = _splash;
    }

    /**
     * The list lock keeps register from changing the list during the iteration.
     */
    public void onStart() {
    
    	synchronized(mDelegates) {
    		for (AppLifeCycleDelegate alcd : mDelegates) {
        		alcd.onStart();
        	}
    	}
        
    }

    
    public void onStop() {
    	// Clearing the flag makes the next release thread wait for a new appIsReady call.
    	mAppIsReadyAlreadyCalled=false;
    	synchronized(mDelegates) {
	    	for (AppLifeCycleDelegate alcd : mDelegates) {
	    		alcd.onStop();
	    	}
    	}
    }
    
    public void onDestroy() {
    	
    	synchronized(mDelegates) {
    		for (AppLifeCycleDelegate alcd : mDelegates) {
        		alcd.onDestroy();
        	}
    	}

        // ServiceManager's onDestroy is invoked through reflection with setAccessible, so it is
        // reached regardless of its access modifier; each reflection failure is logged and
        // swallowed, and stack frame 2 supplies the caller's method name for the log line.
        try {
            if (null != ServiceManager.instance()) {
                Class serviceManagerClass = Class.forName("com.privotec.publishingsdk.core.ServiceManager");
                Method onDestroyMethod = serviceManagerClass.getDeclaredMethod("onDestroy");
                onDestroyMethod.setAccessible(true);
                onDestroyMethod.invoke(ServiceManager.instance());
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
        }
        
        
    }
    
    
    /**
     * Returns true if any delegate handled the press; because of |=, every delegate is still
     * called after one returns true.
     */
    public boolean onBackPressed() {
    	boolean res;
    	res = false;
    	synchronized(mDelegates) {
    		for (AppLifeCycleDelegate alcd : mDelegates) {
        		res |= alcd.onBackPressed();
        	}
    	}
    	return res;
    	
    }

    /**
     * Starts one thread per fresh resume that releases readiness in two phases:
     * releasePsdkReady(true) notifies the location manager, then after appIsReady,
     * releasePsdkReady(false) fires onPSDKReady on the startup delegate.
     */
    private void updateStartupDelegate(final AppLifeCycleResumeState _resumeState) {
        if(_resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long start, dt;
                    start = Utils.now();
                    // dt is the remaining wait budget; because start was just taken, it equals
                    // mPsdkReadyTimeout, e.g. the default 8 gives an 8000 ms wait.
                    dt = mPsdkReadyTimeout - (Utils.now() - start);
                    if(dt > 0){
                        LocationMgrInternal locationMgr = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        // Waits only when sessionStart is configured and
                        // isLocationReadyIgnorePsdkReadyness returns 0; the wait ends on a notify
                        // on locationMgr or on the timeout.
                        if(null != locationMgr && locationMgr.isLocationConfigured("sessionStart") && locationMgr.isLocationReadyIgnorePsdkReadyness("sessionStart") == 0) {
                            try {
                                synchronized (locationMgr) {
                                    Log.d(TAG, "Waiting for sessionStart "+(dt*1000)+" mili");
                                    // While this is true, releasePsdkReady calls made by other
                                    // threads return without doing anything.
                                    mWaitingForSessionStartLock = true;
                                    locationMgr.wait(dt * 1000);
                                    mWaitingForSessionStartLock = false;
                                }
                            }catch(InterruptedException e) {
                                Log.e(TAG,"Wait for sessionStart, InterruptedException: " + e.getMessage());
                            }
                        }
                    }
                    Log.d(TAG, "Finish Waiting for sessionStart");
                    mSessionStartAndRuntimeConfigReady = true;

                    // Waits for onSplashScreenDone to notify this object; mSplashIsDone is checked
                    // inside the monitor, so a splash that has already finished causes no wait.
                    if(null != mSplash) {
                        synchronized(AppLifeCycleMgr.this) {
                            if(!mSplashIsDone) {
                                try {
                                    AppLifeCycleMgr.this.wait();
                                } catch (InterruptedException e) {
                                    Log.e(TAG,"Wait for Splash, InterruptedException: " + e.getMessage());
                                }
                            }
                        }
                    }
                    sendPSDKReadyAnalytics();
                    releasePsdkReady(true);

                    // Second phase: proceeds at once if appIsReady has already run, otherwise
                    // waits for its notify.
                    synchronized(mAppIsReadyLock) {
                        if(!mAppIsReadyAlreadyCalled){
                            try {
                                mAppIsReadyLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The delegate lock serialises this release with the delegate callbacks.
                    synchronized (mDelegates) {
                        releasePsdkReady(false);
                    }
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Non-restart resumes have no splash timer to wait for; if a splash exists and
                    // is not done, the thread ends without releasing.
                    mSplashTimerIsDone = true;
                    if(null != mSplash) {
                        synchronized(AppLifeCycleMgr.this) {
                            if(!mSplashIsDone) {
                                return; // No point releasing - Splash is not done
                            }
                        }
                    }
                    mSessionStartAndRuntimeConfigReady = true;
                    sendPSDKReadyAnalytics();
                    releasePsdkReady(true);

                    synchronized(mAppIsReadyLock){
                        if(!mAppIsReadyAlreadyCalled){
                            try {
                                mAppIsReadyLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synchronized (mDelegates) {
                        releasePsdkReady(false);
                    }
                }
            }).start();
        }
    }

    /**
     * Reports launch time once both readiness flags are set; the title depends on whether a pause
     * time was ever stored and on mOnResumeCount, e.g. a stored time and count 1 give "PSDK launch
     * - post first".
     */
    private void sendPSDKReadyAnalytics() {
        // Reports how long it took until PSDK became ready
        if( (null != ServiceManager.instance())  && (null  == ServiceManager.instance().getAnalytics()) )
        {
            return;
        }

        if(mSplashTimerIsDone && mSessionStartAndRuntimeConfigReady) {
            String firstOnResumeTitle ="";
            if (mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1) == -1) {
                firstOnResumeTitle = "PSDK launch - first";
            } else {
                firstOnResumeTitle = (mOnResumeCount == 1) ? "PSDK launch - post first" : "PSDK on return from BG";
            }
            try {
                JSONObject params = new JSONObject();
                params.put(firstOnResumeTitle, timeToReport());
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Application Launch Time", params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // After the reset, later calls from onSplashScreenTimerDone or releasePsdkReady do
            // nothing until the next resume sets both flags again.
            mSessionStartAndRuntimeConfigReady = false;
            mSplashTimerIsDone = false;
        }

    }

    /**
     * Logs the app launch time with the same title scheme on every call, but only the first call
     * since onStop wakes the waiting release thread and forwards to the splash.
     */
    public void appIsReady(){
        if(ServiceManager.instance().getAnalytics() != null) {
            String firstOnResumeTitle = "";
            if (mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1) == -1) {
                firstOnResumeTitle = "App launch - first";
            } else {
                firstOnResumeTitle = (mOnResumeCount == 1) ? "App launch - post first" : "App returns from BG";
            }
            try {
                JSONObject params = new JSONObject();
                params.put(firstOnResumeTitle, timeToReport());
                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Application Launch Time", params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!mAppIsReadyAlreadyCalled) {
            mAppIsReadyAlreadyCalled =true;

            synchronized(mAppIsReadyLock) {
                // notify wakes a single thread waiting on the lock.
                mAppIsReadyLock.notify();
            }

            if(null != mSplash) {
                mSplash.appIsReady();
            }
        }
    }

    /**
     * Buckets the time since the last fresh onResume, in Utils.now() units: a diff of 7 gives
     * "6-10", 20 gives "16-20" and 21 gives "21+".
     */
    private String timeToReport() {
        long now = Utils.now();
        long diff = now - mStartTime;

        if(diff < 6) {
            return "1-5";
        } else if(diff < 11) {
            return "6-10";
        } else if(diff < 16) {
            return "11-15";
        } else if(diff < 21) {
            return "16-20";
        } else {
            return "21+";
        }
    }

    public void onSplashScreenDone() {
        // The flag is set before the notify, so a thread that checks it later skips the wait.
        mSplashIsDone = true;
        synchronized(AppLifeCycleMgr.this) {
            AppLifeCycleMgr.this.notify();
        }
    }

    /**
     * Overrides the defaults used by onResume's classification and the restart thread's timeout.
     */
    public void setConfigParams(long sessionTime,
            long restartTime,
            long psdkReadyTimeout) {
        mSessionTime = sessionTime;
        mRestartTime = restartTime;
        mPsdkReadyTimeout = psdkReadyTimeout;
    }
    
    /**
     * Leaves the ready timeout unchanged.
     */
    public void setConfigParams(long sessionTime,
            long restartTime) {
        mSessionTime = sessionTime;
        mRestartTime = restartTime;
    }
    
    public void register(AppLifeCycleDelegate appDelegate){
    	
    	synchronized(mDelegates) {
    		mDelegates.add(appDelegate);	
    	}
        
    }

    /**
     * Dispatches to one delegate off the main thread: a non-null first state calls onResume, and a
     * null one calls onPaused.
     */
    private class AppLifeCycleMgrAsyncTask extends AsyncTask <AppLifeCycleResumeState, Void, Void> {
        final AppLifeCycleDelegate mAppLifeCycleDelegate;
        
        AppLifeCycleMgrAsyncTask(AppLifeCycleDelegate appLifeCycleDelegate) {
            mAppLifeCycleDelegate = appLifeCycleDelegate;
        }

        @Override
        protected Void doInBackground(AppLifeCycleResumeState... params) {
            if(params[0] != null) {
                mAppLifeCycleDelegate.onResume(params[0], null);
            } else {
                mAppLifeCycleDelegate.onPaused();
            }
            return null;
        }
        
    }

    /**
     * Classifies the resume by background time: with session 300 and restart 3600, 100 gives
     * RESUME, 400 gives NEW_SESSION and 4000 gives RESTART_APP. Any non-plain state increments and
     * persists the session number and starts a new session before the delegates run.
     */
    public AppLifeCycleResumeState onResume(){
        // A repeated resume returns NONE without calling the delegates, but it still replays a
        // pause that arrived early.
        if (this.mResumeAlreadyCalled) {
            this.mOnResumeCalled = true;
            if(this.mOnPausedCalled) {
                Log.w(TAG, "calling onPaused to compensate for unity life cycle disorder.");
                this.onPaused();
                this.mOnPausedCalled = false;
                this.mOnResumeCalled = false;
                this.mOnPSDKReadySent = false;
            }
            return AppLifeCycleResumeState.ALCRS_NONE;
        }

        this.logCurrentLanguageToPresistency();
        this.mResumeAlreadyCalled = true;
        mOnResumeCount++;
        mStartTime = Utils.now();

    	AppLifeCycleResumeState state=AppLifeCycleResumeState.ALCRS_RESUME;
        // With a splash, launch analytics waits until onSplashScreenTimerDone sets this.
        if(mSplash != null) {
            mSplashTimerIsDone = false;
        } else {
            mSplashTimerIsDone = true;
        }

        mSessionStartAndRuntimeConfigReady = false;

    	if (mGoToBackgroundTime > 0) {
	        long timeInBackground = Utils.now() - mGoToBackgroundTime;
	        if (timeInBackground > mRestartTime) {
                // A restart makes the release thread wait for the splash again.
                mSplashIsDone = false;
	        	state=AppLifeCycleResumeState.ALCRS_RESTART_APP;
	        } else if (timeInBackground > mSessionTime) {
	        	state=AppLifeCycleResumeState.ALCRS_NEW_SESSION;
	        }
    	} else { // no background time yet: first activation
    	    mSplashIsDone = false;
    	    state=AppLifeCycleResumeState.ALCRS_RESTART_APP;
    	}

    	if(state != AppLifeCycleResumeState.ALCRS_RESUME) {
            mSessionNumber++;
            mLocalStorage.setLong(PSDK_SESSION_NUMBER, mSessionNumber);
            mStartupDelegate.startNewSession();
        }

    	// Delegates run in registration order, and each one's duration is logged; an exception
    	// skips the remaining delegates and updateStartupDelegate, and it is only logged.
    	try {
            long afterTime;
            synchronized(mDelegates) {
                for(AppLifeCycleDelegate alcDelegate : mDelegates) {
                    long beforeTime;
                    long deltaTime;
    	            beforeTime = System.currentTimeMillis();

                    alcDelegate.onResume(state, null);

                    String className = alcDelegate.getClass().toString();
                    afterTime = System.currentTimeMillis();
                    deltaTime = afterTime - beforeTime;
                    Log.d(TAG, "Processing delegate " + className + " took " + deltaTime);
    	        }
            }
            updateStartupDelegate(state);
        } catch (Exception e) {
            Log.e(TAG,  e.toString());
        }

    	// Connect analytics to language change
        this.handleDeviceLanguageChanged();

        // Lets a later onPaused proceed; if a pause arrived before this resume, it is replayed
        // now.
        this.mOnResumeCalled = true;
        if(this.mOnPausedCalled) {
            Log.w(TAG, "calling onPaused to compensate for unity life cycle disorder.");
            this.onPaused();
            this.mOnPausedCalled = false;
            this.mOnResumeCalled = false;
        }
        return state;
    }
    
    /**
     * Without a prior resume, the pause is only recorded for onResume to replay.
     */
    public void onPaused() {
        if (! this.mOnResumeCalled){
            this.mOnPausedCalled = true;
            return;
        }

        // Clearing these lets the next onResume run in full and send onPSDKReady again.
        this.mOnPSDKReadySent = false;
        this.mResumeAlreadyCalled = false;
    	mGoToBackgroundTime = Utils.now(); 
        // Persisting the pause time marks that the app has run before, which changes the analytics
        // titles.
        mLocalStorage.setLong(PSDK_ENTER_BACKGROUND_DATE, mGoToBackgroundTime);

        LocationMgrInternal locationMgr = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
        if(null != locationMgr) {
            // The location manager is told that the SDK is not ready before the delegates pause.
            locationMgr.onPsdkNotReady();
        }
        synchronized(mDelegates) {
            for(AppLifeCycleDelegate alcDelegate : mDelegates){
                Log.v(TAG, "onPaused is called for delegate: " + alcDelegate);
                alcDelegate.onPaused();
            }
        }
    }

    /**
     * Reports only if the release thread has also set mSessionStartAndRuntimeConfigReady.
     */
    public void onSplashScreenTimerDone() {
        mSplashTimerIsDone = true;
        sendPSDKReadyAnalytics();
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }

    /**
     * Every delegate sees the result, and true means at least one handled it.
     */
    public boolean onActivityResult(int requestCode, int resultCode,
            Intent data) {
        boolean res = false;
        synchronized(mDelegates) {
            for (AppLifeCycleDelegate alcd : mDelegates) {
                res |= alcd.onActivityResult(requestCode, resultCode, data);
            }
        }
        return res;
    }

    /**
     * Logs a change event when no language was stored yet or the default locale's language
     * differs, storing the new value with an asynchronous apply.
     */
    private void handleDeviceLanguageChanged() {
        String currentDeviceLanguage = Locale.getDefault().getLanguage();

        SharedPreferences psdkLanguagePrefs = mActivity.getSharedPreferences(PSDK_USERPREFS_LANG_KEY, Context.MODE_PRIVATE);
        String lng = psdkLanguagePrefs.getString(PSDK_USERPREFS_DEVICE_LANGUAGE, "");
        if(lng.isEmpty() || currentDeviceLanguage.compareTo(lng) != 0) {
            SharedPreferences.Editor editor = psdkLanguagePrefs.edit();
            editor.putString(PSDK_USERPREFS_DEVICE_LANGUAGE, currentDeviceLanguage);
            editor.apply();

            if(ServiceManager.instance().getAnalytics() != null) {
                try {
                    JSONObject param = new JSONObject();
                    param.put("Language Code", currentDeviceLanguage);
                    ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS
                            , "Device Language Changed"
                            , param
                            , false
                            , true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void logCurrentLanguageToPresistency() {}

    /**
     * True once onPSDKReady has been sent for the current foreground period; onPaused and the
     * early-pause replay clear it.
     */
    public boolean mOnPSDKReadySent;
    /**
     * Without consent, registers a listener that calls this again with the same argument, then
     * returns. The location path notifies the location manager on every call, while the startup
     * path sends onPSDKReady at most once until the flag is cleared.
     */
    private void releasePsdkReady(boolean isLocationRelated) {
        if(ServiceManager.instance() != null && ServiceManager.instance().getConsentInstructor() != null &&
                !((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).recievedConsent()){
            if(isLocationRelated){
                ((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).registerToConsentStatus(mLocationMgrConsentListener);
            } else if (! mOnPSDKReadySent) {
                ((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).registerToConsentStatus(mStartupConsentListener);
            } else {
                Log.d(TAG, "releasePsdkReady called mOnPsdkReady is true. will not register listener.");
            }
            Log.d(TAG, "releasePsdkReady called, but do not have consent yet.");
            return;
        }
        if(mWaitingForSessionStartLock){
            Log.d(TAG, "releasePsdkReady called, but sessionStart location is waiting for lock to be released");
            return;
        }

        if(isLocationRelated){
            if (ServiceManager.instance() != null){
                if (ServiceManager.instance().getLocationMgr() != null) {
                    LocationMgrInternal locationMgr = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                    if (null != locationMgr) {
                        locationMgr.onPsdkReady();
                    }
                }
            }
        } else if(!mOnPSDKReadySent) {
            Log.d(TAG, "onPSDKReady was sent");
            mStartupDelegate.onPSDKReady();
            mOnPSDKReadySent = true;
            sendPSDKReadyAnalytics();
        } else {
            Log.d(TAG, "releasePsdkReady called mOnPsdkReady is true");
        }
    }

    /**
     * Retries the startup release once a valid consent status arrives.
     */
    private final ConsentManager.ConsentListener mStartupConsentListener = new ConsentManager.ConsentListener() {
        @Override
        public void onReceivedValidConsentStatus() {
            releasePsdkReady(false);
        }
    };


    /**
     * Retries the location release once a valid consent status arrives.
     */
    private final ConsentManager.ConsentListener mLocationMgrConsentListener = new ConsentManager.ConsentListener() {
        @Override
        public void onReceivedValidConsentStatus() {
            releasePsdkReady(true);
        }
    };

    /**
     * Mirrors mOnPSDKReadySent for the current foreground period.
     */
    public boolean isPsdkReady() {
        return mOnPSDKReadySent;
    }
}
