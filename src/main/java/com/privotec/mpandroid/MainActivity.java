/*
 * Runs the game activity built on Cocos2d-x. The native libraries load when the class initializes,
 * and services are injected by Guice and given the activity before the base onCreate builds the GL
 * view. On the first window focus, or directly in onCreate after a saved-state recreation, it adds
 * an overlay RelativeLayout and starts the publishing ServiceManager with its web view, banner,
 * location, rewarded-ads, social and in-app delegates. It then logs device info and starts ads.
 * Later lifecycle, back-press and activity-result callbacks are forwarded to the AppLifeCycleMgr
 * and social game service only once those exist, which is why each forward is null-checked.
 * Orientation follows the configured landscape or portrait mode and the system auto-rotate
 * setting, and a content observer re-applies it when that setting changes.
 */
package com.privotec.mpandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.AppLauncherService;
import com.privotec.mobile.acs.services.AppRewardedAdsDelegate;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.InAppServiceBridge;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LanguageService;
import com.privotec.mobile.acs.services.LocalNotificationCallback;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.NotificationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.TakeScreenShotInterface;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.VideoPlayerService;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.AudioManagerService;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.LocalNotificationReceiver;
import com.privotec.mobile.services.PSDKBannersServiceDelegateJni;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.SocialGameDelegateWrapper;
import com.privotec.mobile.services.StartupDelegateImpl;
import com.privotec.mobile.services.WebViewActivity;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MainActivity extends Cocos2dxActivity {
    static {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("box2d");
        System.loadLibrary("cocos2d");
        System.loadLibrary("lua");
        System.loadLibrary("acs");
        System.loadLibrary("game");

    }
    
    /**
     * Whole-inch diagonal thresholds used by getDeviceIdiom: below 6 is a phone, 6 or 7 a mini
     * tablet, and 8 or more a tablet.
     */
    public static final int MINI_TABLET_INCHES = 8;
    public static final int PHONE_MAX_INCHES = 6;   
	/**
	 * onActivityResult matches this request code to report that the web view activity has closed.
	 */
	public final static int WEBVIEW_ACTIVITY_INTENT_REQUESTCODE = 1;
	
	/**
	 * Guice fills these fields in onCreate; if the injector throws, they stay null.
	 */
	@Inject AppLauncherService appLauncherService;
	@Inject  EmailComposerService mailService;
	@Inject  CameraService cameraService;
	@Inject  AudioRecorder audioRecorder;
	@Inject  AudioManagerService audioManagerService;
	@Inject  WebViewService webViewService;
	@Inject  LocalNotificationService mLocalNotificationService;
	@Inject  KeyValueStorage mKeyValueStorage;
	@Inject  ProgressDialogService mProgressDialog;
	@Inject	 ConfigurationService configurationService;
	@Inject	 UtilsService mUtilsService;
	@Inject  LanguageService languageService;
	@Inject  PSDKBannersServiceWrapper mBannerService;
	@Inject  AnalyticsService analyticsService;
	@Inject  NotificationService notificationService;
	@Inject  VideoPlayerService videoPlayerService;
	@Inject  ApplicationService applicationService;
	@Inject  RepositoryService mRepositoryService;
	@Inject  UserDataService userDataService;
	
	/**
	 * Guards initRelativeLayout so that the overlay, PSDK start, device-info event and ads happen
	 * at most once per activity instance.
	 */
	private boolean mAdsStarted = false;
	/**
	 * True only between the end of onResume and the start of onPause; isForeground and
	 * isAppInBackGround read it.
	 */
	private boolean mIsForeground = false;
	/**
	 * Static, so it outlives a single activity instance; initPSDK assigns it whatever
	 * ServiceManager.start returns, which may be null.
	 */
	private static ServiceManager sm = null;
	private PSDKBannersServiceDelegateJni mBannerServiceDelegate;
	private AppLifeCycleMgr mAppLifeCycleMgr;
	/**
	 * Set in onSaveInstanceState and consumed by the next onCreate, so a recreated activity starts
	 * the overlay and ads at once instead of waiting for focus.
	 */
	private static boolean mActivityDestroyed = false;
	
	@Override
	public boolean isForeground(){
		return mIsForeground;
	}
	
	@Override
	public void handleNotification(Intent intent, int source) {
		if (intent == null) 
			return;
		try {
			Bundle bundle = intent.getExtras();
			
			if ( bundle == null ) {
				return;
			}
			
			String notificationId = bundle.getString( "notification_id" );
			if ( notificationId == null ) {
				return;
			}
			
			String extraParams = bundle.getString( "extra_params" );
			String message = bundle.getString( "notification_message" );
			new LocalNotificationCallback().notificationTapped(notificationId, message, extraParams, source);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isAppInBackGround(){
		return !isForeground();
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the already running activity is reported with source 2.
		handleNotification(intent, 2);
	}

    @Override
    protected void onDestroy(){
    	 super.onDestroy();
    	 // Removes the auto-rotate observer that onCreate registered.
    	 this.getContentResolver().unregisterContentObserver(this.rotationObserver);

    	 if (mAppLifeCycleMgr != null) {
             mAppLifeCycleMgr.onDestroy();
         }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Injection must come before the setMainActivity calls below; a failure is only logged
		// when logging is enabled.
		try {
			DI.createInjector(new DIModule(getApplicationContext())).injectMembers(this);
		}catch (Exception e) {
			if ( Cocos2dxActivity.LOG_ENABLE ) {
				System.out.println("MainActivity - Injector failed.");
			}
		}

		// All of these run before super.onCreate, so the services hold the activity before the
		// base class builds the GL view.
		this.appLauncherService.setMainActivity(this);
		this.mailService.setMainActivity(this);
		this.cameraService.setMainActivity(this);
		this.audioRecorder.setMainActivity(this);
		this.audioManagerService.setMainActivity(this);
		this.webViewService.setMainActivity(this);
		this.webViewService.setWebViewActivityClass(WebViewActivity.class);
		this.mLocalNotificationService.setMainActivity(this);
		this.mLocalNotificationService.setLocalNotificationReceiverClass(LocalNotificationReceiver.class);
		LocalNotificationReceiver.setMainActivity(this);
		// Pending local notifications are cleared on every creation of the activity.
		this.mLocalNotificationService.removeAllNotification();
		
		XmlService.setMainActivity(this);
		this.mKeyValueStorage.setMainActivity(this);
		this.configurationService.setMainActivity(this);
		this.mUtilsService.setMainActivity(this);
		this.mRepositoryService.setMainActivity(this);
		
		// mGLSurfaceView, read further down, is used only after this call.
		super.onCreate(savedInstanceState);
		// Mini-game libraries load after the core libraries from the static block.
		loadMiniGames();
		
		// Resource ids are looked up by name at run time and stored in static
		// ProgressDialogService fields; getIdentifier yields 0 if a name is absent.
		ProgressDialogService.TransparentProgressDialog = getResources().getIdentifier("TransparentProgressDialog", "style", this.getPackageName());
		ProgressDialogService.progress_dialog = getResources().getIdentifier("progress_dialog", "layout", this.getPackageName());
		
		this.configurationService.setHandler(mHandler);
		// The GL renderer serves as the screenshot source for the email composer.
		this.mailService.setScreenShotInterface(this.mGLSurfaceView.getRenderer());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.setOrientation();
		
		// The second argument, true, also reports changes to descendant URIs; each change calls
		// setOrientation through rotationObserver.
		this.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, this.rotationObserver);

		// Only after a saved-state recreation; the static flag is reset so a later ordinary
		// creation waits for focus again.
		if (mActivityDestroyed)
		{
			mActivityDestroyed = false;
			initRelativeLayout();
			handleAds();
		}

		// The launch intent is reported with source 1.
		handleNotification(getIntent(), 1);
		this.mProgressDialog.initService(this);
		mUtilsService.hideSystemUI(getWindow());
	}
	
	@Override
	public void setOrientation(){
		// A missing setting reads as 0. With auto-rotate 1, a sensor mode allows both directions
		// of the configured orientation; otherwise the orientation is fixed.
		int autoRotate = Settings.System.getInt(this.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION,0);
		
		if(this.configurationService.isLandscapeOrientation()){
			if(autoRotate == 1)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}else{
			if(autoRotate == 1)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * The Handler binds to the thread that initializes this field, the main thread during activity
	 * construction, so onChange runs there.
	 */
	private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {      
        	setOrientation();
        }
    };
	

	
	/**
	 * Returns at once if getGL is non-null; otherwise it waits once on the renderer's monitor,
	 * returning after a notify on it or an interrupt, which is only logged.
	 */
	public void waitForSurfaceCreation() {
		final TakeScreenShotInterface glRenderer = mGLSurfaceView.getRenderer();
		synchronized (glRenderer) {
			if (glRenderer.getGL() == null) {
				try {
					glRenderer.wait();
				} catch (InterruptedException e) {
					if (  Cocos2dxActivity.LOG_ENABLE ) {
						System.out.println("waitForSurfaceCreation failed to wait, InterruptedException: " + e.getMessage());
					}
				}
			} 
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	      String TAG = "ImagePickerActivity";

	      switch (requestCode) {    
	      case 2:
			if (PermissionsManager.getInstance().hasGranted(grantResults)) {
				Log.d(TAG, "we got permissions for: = " + requestCode);
				try {
					audioRecorder.startAfterPermissions();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			break;
	      case 3:
			if (PermissionsManager.getInstance().hasGranted(grantResults)) {
				Log.d(TAG, "we got permissions for: = " + requestCode);
				try {
					DI.getRootInjector().getInstance(EmailComposerService.class).saveAfterGettingPermissions();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			break;
	      }
	 }
	

	
	@Override
	protected void onStart() {
		super.onStart();

		// Any web view still open is closed whenever the activity becomes visible again.
		this.webViewService.closeWebView();
		
		mUtilsService.hideSystemUI(getWindow());
		
		// sm is null until initPSDK has run, so an onStart before the first focus skips
		// connecting.
		if (sm != null) {
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null) {
				sgs.connect();
			}
		}
		
	    if (mAppLifeCycleMgr != null) {
	        mAppLifeCycleMgr.onStart();
	    }

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (sm != null) {
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null) {
				sgs.disConnect();
			}
		}
		if (mAppLifeCycleMgr != null) {
			mAppLifeCycleMgr.onStop();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    // Tells the onCreate of the recreated instance to initialize the overlay and ads without
	    // waiting for focus.
	    mActivityDestroyed = true;
	}

	@Override
	public void onBackPressed()
	{
		// The lifecycle manager handles back first; default handling runs only when the manager is
		// absent or returns false.
		if (mAppLifeCycleMgr == null || !mAppLifeCycleMgr.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		mUtilsService.hideSystemUI(getWindow());
		return super.onCreateView();
	}
	

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Called when the current Window of the activity gains or loses focus.

        if (hasFocus) {
        	mUtilsService.hideSystemUI(getWindow());
        }
        
		// Called on every focus change, gained or lost, but initRelativeLayout does real work only
		// on the first call.
		this.initRelativeLayout();
    }
	
	private void initRelativeLayout() 
	{
		// The flag is set before any work, so a nested or repeated call returns here.
		if (mAdsStarted == true) {
			return;
		}
		
		mAdsStarted = true;
		
		mRelativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(rParams);
        
        // The overlay must be in place before initPSDK, because initBannerService hands
        // mRelativeLayout to the ServiceManager.
        mFramelayout.addView(mRelativeLayout);
        
		initPSDK();
		
		// The device-info event carries the size class, Build.MODEL and the OS release string.
		Map<String, String> deviceInfoProperties = new HashMap<String, String>();
		deviceInfoProperties.put(AnalyticsService.ANALYTICS_PARAM_DEVICE_IDIOM, getDeviceIdiom());
		deviceInfoProperties.put(AnalyticsService.ANALYTICS_PARAM_DEVICE_MODEL, Build.MODEL);
		deviceInfoProperties.put(AnalyticsService.ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION, Build.VERSION.RELEASE);
		this.analyticsService.logEventWithParams(AnalyticsService.ANALYTICS_EVENT_DEVICE_INFO, deviceInfoProperties, false);
		
		super.initAds();
	}

	private void initPSDK() 
	{
		// Delegates are registered before ServiceManager.start, so they are set when the manager
		// starts.
		initPSDKAppShelfService();
		initBannerService();
		ServiceManager.setRewardedAdsDelegate(new AppRewardedAdsDelegate(this));
		ServiceManager.setSocialGameDelegate(new SocialGameDelegateWrapper());
		ServiceManager.setInAppDelegate(new InAppServiceBridge());
		
		ServiceManager manager = sm = ServiceManager.start(this,  new StartupDelegateImpl(this), languageService.getPreferredLanguage());
		
		if (manager != null) {
			// psdkLogLevel must be an integer string; a non-numeric value is ignored and the log
			// level is left unchanged.
			String levelStr = configurationService.get("psdkLogLevel");
			if (levelStr != null && !levelStr.isEmpty()) {
				int level;
				try {
					level = Integer.parseInt(levelStr);
					manager.setLogLevel(level);
				} catch (NumberFormatException e) {
				}
			}
			
			mAppLifeCycleMgr = manager.getAppLifeCycleMgr();
			// Defaults are 3600 s for the restart interval and 300 s for the new-session timeout.
			// pauseMinutesBeforeRestart is in minutes, so "2.5" gives 150 s, while
			// pauseSecondsBeforeNewSession is already in seconds; both are truncated to long.
			float sessionIntervalSeconds = 3600;
			String clearSessionIntervalMinutesstr = configurationService.get("pauseMinutesBeforeRestart");
			if (clearSessionIntervalMinutesstr != null && !clearSessionIntervalMinutesstr.isEmpty()) {
				sessionIntervalSeconds = (float) (Float.parseFloat(clearSessionIntervalMinutesstr) * 60.0);
			}
			
			float sessionTimeoutSeconds = 300;
			String sessionTimeoutstr = configurationService.get("pauseSecondsBeforeNewSession");
			if (sessionTimeoutstr != null && !sessionTimeoutstr.isEmpty()) {
				sessionTimeoutSeconds = Float.parseFloat(sessionTimeoutstr);
			}
			mAppLifeCycleMgr.setConfigParams((long)sessionTimeoutSeconds, (long) sessionIntervalSeconds);
			// When reached from onWindowFocusChanged, the activity's own onResume ran while the
			// manager was still null, so the resume is reported here.
			mAppLifeCycleMgr.onResume();
		}		
	}
	
	private void initBannerService() {
		Log.d("MainActivity", "IVAN initBannerService");
		// Banner events are forwarded to the JNI delegate; the layout passed is the overlay built
		// in initRelativeLayout.
		mBannerServiceDelegate = new PSDKBannersServiceDelegateJni();
		ServiceManager.setBannersDelegateAndLayout( mRelativeLayout, new BannersDelegate() {
			@Override
			public void onBannerShown() {
				mBannerServiceDelegate.onBannerShown();
			}
			
			@Override
			public void onBannerHidden() {
				mBannerServiceDelegate.onBannerHidden();
			}
			
			@Override
			public void onBannerFailed() {
				mBannerServiceDelegate.onBannerFailed();
			}

			@Override
			public void onBannerConfigurationUpdate() {
				mBannerServiceDelegate.onBannerConfigurationUpdate();
			}			
		} );

		mBannerService.init(this);
	}

	private void initPSDKAppShelfService() {

		// App-shelf web view events play a sound effect through Cocos2dxHelper and report the end
		// of the start animation through ActionUtilsWrapperJni.
		ServiceManager.setWebViewDelegate(new WebViewDelegate() {

			@Override
			public void onPlaySound(String sound) {
				Cocos2dxHelper.playEffectWithPitch(sound, 1f,0.0f,1.0f,1);

				System.out.println("please play me: "+sound);
			}

			@Override
			public void onStartAnimationEnded() {
				new ActionUtilsWrapperJni().onAppshelfStartAnimationEnded();

			}

		});
		// A single bridge object acts as both the location manager delegate and the configuration
		// delegate.
		LocationMgrServiceBridge locationMgrServiceBridge = new LocationMgrServiceBridge();
		locationMgrServiceBridge.setMainActivity(this);
		ServiceManager.setLocationMgrDelegate(locationMgrServiceBridge);
		ServiceManager.setConfigurationDelegate(locationMgrServiceBridge);

	}

	@Override
	public void onAppshelfClosed() {
		// State 0 means the app shelf was closed by the back button; any other close gives state
		// 1.
		if (ServiceManager.instance().getLocationMgr().isClosedByBackButton()) {
			setState(0);
		}
		else {
			setState(1);
		}
	
	}

	@Override
	protected void onPause() {
		// The flag is cleared before the manager and base pause run, and onResume sets it only
		// after both, so isForeground stays false throughout either transition.
		mIsForeground = false;
		if (mAppLifeCycleMgr != null) {
			mAppLifeCycleMgr.onPaused();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAppLifeCycleMgr != null) {
			mAppLifeCycleMgr.onResume();
		}
        mIsForeground = true;
	}
	
	/* Iterates the native libs folder and loads every "libMG_" mini game library. */
	private void loadMiniGames(){
		Log.d("[IDEBUG]","loadMiniGames");
		
		// A file such as "libMG_x.so" loses its first three and last three characters, becoming
		// "MG_x" for System.loadLibrary. Load order follows listFiles, which guarantees no order.
		String nativelibDir = this.getContext().getApplicationInfo().nativeLibraryDir;
		File libDir = new File(nativelibDir);
		
		Log.d("[IDEBUG]","libraryPath: " + nativelibDir);
		Log.d("[IDEBUG]","ff: " + libDir.getAbsolutePath());
		
		if(libDir.isDirectory()){
			Log.d("[IDEBUG]","ff IS Directory");
			File[] files = new File(nativelibDir).listFiles();				
			for (File file : files) {
				Log.d("[IDEBUG]","file: "+ file.getName());
				if(file.isFile() && file.getName().startsWith("libMG_")){
					String libName = file.getName().substring(3, file.getName().length()-3);
					Log.d("[IDEBUG]","   libName: "+ libName);
					System.loadLibrary(libName);
				}
			}
		}else{
			Log.d("[IDEBUG]","ff IS NOT Directory");
		}
	}
	
	private int getScreenInches() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		// Width and height in inches come from pixels divided by dpi; 1080x1920 at 400 dpi gives
		// 2.7 and 4.8, so sqrt(7.29 + 23.04) ≈ 5.5, truncated to 5.
		double x = Math.pow(metrics.widthPixels/metrics.xdpi, 2);
		double y = Math.pow(metrics.heightPixels/metrics.ydpi, 2);
		double inches = Math.sqrt(x + y); 
		
		return (int)inches;
	}
	
	private String getDeviceIdiom() {
    	// Because getScreenInches truncates, a 7.9-inch diagonal counts as 7 and is classed as a
    	// mini tablet.
    	int screenInches = getScreenInches();
    	
    	if (screenInches < PHONE_MAX_INCHES) {
    		return AnalyticsService.ANALYTICS_VALUE_DEVICE_IDIOM_PHONE;
    	} else if (screenInches < MINI_TABLET_INCHES) {
    		return AnalyticsService.ANALYTICS_VALUE_DEVICE_IDIOM_MINI_TABLET;
    	} else {
    		return AnalyticsService.ANALYTICS_VALUE_DEVICE_IDIOM_TABLET;
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This local sm shadows the static field and comes from ServiceManager.instance().
		ServiceManager sm = ServiceManager.instance();
		// The web view result returns early without calling super.
		if (requestCode == WEBVIEW_ACTIVITY_INTENT_REQUESTCODE) {
			webViewService.onWebViewClosed();
			return;
		} else if(requestCode == SocialGameService.REQUEST_RESOLVE_ERROR || requestCode == SocialGameService.GOOGLE_SERVICE_SHOW_LEADER || requestCode == SocialGameService.GOOGLE_SERVICE_SHOW_ACHIEVEMENT) {
            if (sm != null) {
            	SocialGameService sgs = sm.getSocialGameService();
            	if (sgs != null) {
            		sgs.onActivityResult(requestCode, resultCode, data);
            	}
            	if (sm.getAppLifeCycleMgr() != null) {
                    sm.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
                }
            }
        } else {
	    	if (sm != null && sm.getAppLifeCycleMgr() != null) {
	    		sm.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
	    	}
	    	// Every other result goes to the lifecycle manager, if one exists, and then to the
	    	// base class.
	    	super.onActivityResult(requestCode, resultCode, data);
        }
		
	}

	public void displayMuteAlert(final String title, final String message, final String okButton, final String moreButton, final String dontShowAgainButton)
	{
		final MainActivity ctx = this;
		// The dialog is built on the UI thread, so this method may be called from any thread.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	String buttonDataStr = null;
					        // Only the two buttons log an event; "don't show again" also stores
					        // show_mute_alert as "0" and saves it before logging.
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					            buttonDataStr = AnalyticsService.ANALYTICS_VALUE_MUTE_ALERT_BUTTON_OK;
					            break;
					        case DialogInterface.BUTTON_NEGATIVE:
					        	userDataService.put("show_mute_alert", "0");
					        	userDataService.save();
					        	buttonDataStr = AnalyticsService.ANALYTICS_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN;
					            break;
					        }
					        
					        if (buttonDataStr != null) {
					        	analyticsService.logEventWithParam(AnalyticsService.ANALYTICS_EVENT_MUTE_ALERT, AnalyticsService.ANALYTICS_PARAM_MUTE_ALERT_BUTTON, buttonDataStr, false);
					        }
					    }
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					
					builder.setTitle(title)
						    .setMessage(message)
						    .setPositiveButton(okButton, dialogClickListener)
						    .setNegativeButton(dontShowAgainButton, dialogClickListener);
					
					builder.show();

				} catch (Exception e) {
					System.out.println("mainActivity - displayMuteAlert failed: " + e.getMessage());
				}
				
			}
		});
		
	}
	
	/**
	 * Returns null until initRelativeLayout has run.
	 */
	public RelativeLayout getRelativeLayout() { return mRelativeLayout; }
}
