/*
 * Wraps Chartboost interstitials with one TTChartboost per ad location, kept in the static
 * mInterstitials map that cacheInterstitial fills. init stores the activity, creates the global
 * delegate list, registers app lifecycle callbacks and starts the SDK at most once; when the start
 * completes, every registered location is cached. Each instance moves through NotCached, Caching,
 * Cached and Showing: a dismiss or show error returns it to NotCached, and a dismiss recaches
 * after one second. Load failures in the foreground retry after 30 seconds through a Timer that
 * pausing the app cancels. Global delegates hear about start, cache and load results, while
 * delegates passed to show hear about display, click and dismiss.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.LoggingLevel;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.chartboost.sdk.events.StartError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TTChartboost {

	private static final String TAG = TTChartboost.class.getSimpleName();
	/**
	 * Wait before retrying a failed load, in milliseconds: 30 * 1000 = 30000.
	 */
	private static final long CROSS_PROMOTION_CACHING_DELAY = 30 * 1000; //30 seconds
	/**
	 * True between the lifecycle onPaused and onResume callbacks; while set, handleCaching
	 * requests nothing and failed loads schedule no retry.
	 */
	private static boolean mApplicationInBG;
	/**
	 * Only the first activity given to init is kept; it is used to start the SDK and to check the
	 * network.
	 */
	private static Activity mActivity;
	/**
	 * Cleared by the first init that has both keys, so the SDK is started at most once.
	 */
	private static boolean shouldInit = true;
	
	private Interstitial mChartboostInterstitial;
	private String mLocation = null;
	/**
	 * Checked by handleCaching, show, hasInterstitial and isAnyViewVisible to decide whether to
	 * cache, show or report readiness.
	 */
	private CrossPromotionStatus mStatus = CrossPromotionStatus.NotCached;
	
	/**
	 * Each instance only reads and writes its own mLocation key, so this map holds at most one
	 * list: the delegates that called show.
	 */
	private final Map<String, List<TTChartboostDelegate>> locationToDelegatesMap = new HashMap<>();

	/**
	 * Null until init, so addDelegate calls made before init are dropped.
	 */
	private static List<TTChartboostDelegate> mDelegates = null;
	
	private static boolean mRegisterdALCM = false;
	private static final Object lock = new Object();
		
	private static Map<String, TTChartboost> mInterstitials = new HashMap<String, TTChartboost>();
	
	/**
	 * Non-null while a load retry is pending, which stops a second retry from being scheduled.
	 */
	private Timer mTimer;
	/**
	 * Set by the first onStartCompleted, whatever error it reports.
	 */
	private static boolean isChartboostInitialized = false;
	
	private static enum CrossPromotionStatus {
		NotCached,
		Cached,
		Caching,
		Showing
	}

	protected TTChartboost() {
		this.mLocation = null;
	}
	
    /**
     * Creates the SDK interstitial at once, but loading only starts when handleCaching runs.
     */
    protected TTChartboost(String location) {
    	this.mLocation = location;
    
    	createInterstitial();
    }
    
	private void createInterstitial() {
		this.mChartboostInterstitial = new Interstitial(mLocation, new InterstitialCallback() {
			public void onImpressionRecorded(ImpressionEvent impressionEvent) {
			}

			@Override
			public void onAdDismiss(DismissEvent dismissEvent) {

				Log.d(TAG, "onAdDismiss: " + mLocation + " - " + dismissEvent.getAd().getLocation());

				synchronized (this) {
					mStatus = CrossPromotionStatus.NotCached;
				}
				
				// The show delegates are told first and then cleared, so the next show starts with
				// an empty list.
				List<TTChartboostDelegate> delegates = locationToDelegatesMap.get(mLocation);
				if (delegates != null) {
					for (TTChartboostDelegate delegate : delegates) {
						delegate.didDismissInterstitial(mLocation);
					}
					delegates.clear();
				}

				// Handler uses the calling thread's Looper; after 1000 ms handleCaching requests a
				// new ad, since status is now NotCached.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleCaching();
					}
				}, 1000);
			}

			@Override
			public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {

				// Success is decided by the ad's own isCached, not by whether cacheError is null.
				if (cacheEvent.getAd().isCached()) {
					Log.d(TAG, "onAdLoaded: "  + mLocation + ", id: " + cacheEvent.getAdID());

					synchronized (this) {
						mStatus = CrossPromotionStatus.Cached;
					}

					for (TTChartboostDelegate delegate : mDelegates) {
						delegate.didCacheInterstitial(mLocation);
					}
				} else {
					Log.d(TAG, "onAdLoaded: failed: " + mLocation + ", " + (cacheError != null ? cacheError.getCode().name() : null));

					synchronized (this) {
						mStatus = CrossPromotionStatus.NotCached;
					}

					for (TTChartboostDelegate delegate : mDelegates) {
						// Error code 0 is passed when the SDK gives no error object.
						delegate.didFailToLoadInterstitial(mLocation, cacheError != null ? cacheError.getCode().getErrorCode() : 0);
					}

					// A retry is scheduled only in the foreground and only when none is pending;
					// handleAppPaused cancels a pending one.
					if (!mApplicationInBG &&  mTimer == null) {
						mTimer = new Timer();
						mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								onAppPaused(); // the retry has fired: stop and clear its timer, so that a later failure schedules the next retry
								// Runs on the Timer's thread, not the thread that handled the load
								// failure.
								handleCaching();
							}
						}, CROSS_PROMOTION_CACHING_DELAY);
					}          
				}
			}

			@Override
			public void onAdRequestedToShow(ShowEvent showEvent) {
				Log.v(TAG, "onAdRequestedToShow: " + mLocation + " - " + showEvent.getAd().getLocation());
			}

			@Override
			public void onAdShown(ShowEvent showEvent, ShowError showError) {
				if (showError != null) {
					Log.d(TAG, "onAdShown: " + mLocation + ", error: "+ showError.getCode().name());

					synchronized (this) {
						mStatus = CrossPromotionStatus.NotCached;
					}

					final List<TTChartboostDelegate> delegates = locationToDelegatesMap.get(mLocation);
					if (delegates != null) {
						for (TTChartboostDelegate delegate : delegates) {
							// Show errors pass the error enum's ordinal, while load failures pass
							// getErrorCode.
							delegate.didFailToLoadInterstitial(mLocation, showError.getCode().ordinal());
						}
						delegates.clear();
					}
				} else {
					Log.d(TAG, "onAdShown: " + mLocation + " - " + showEvent.getAd().getLocation());
					
					// These delegates are not cleared here; they stay for click and dismiss
					// events.
					final List<TTChartboostDelegate> delegates = locationToDelegatesMap.get(mLocation);
					if (delegates != null) {
						for (TTChartboostDelegate delegate : delegates) {
							delegate.didDisplayInterstitial(mLocation);
						}
					}
				}
			}
					
			@Override
			public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
				// Click errors are only logged; no delegate is told.
				if (clickError != null) {
					Log.d(TAG, "onAdClicked: " + mLocation + ", error: " + clickError.getCode().name());
				} else {
					Log.d(TAG, "onAdClicked: " + mLocation);
					
					final List<TTChartboostDelegate> delegates = locationToDelegatesMap.get(mLocation);
					if (delegates != null) {
						for (TTChartboostDelegate delegate : delegates) {
							delegate.didClickInterstitial(mLocation);
						}				
					}
				}
			}
			
		},null);
	}
	
    private void handleCaching() {  	

    	Log.d(TAG, "handleCaching: isChartboostInitialized=" + isChartboostInitialized);
    	if(!isChartboostInitialized) {
    	    Log.d(TAG, "handleCaching: chartboost not initialized");
    		return;
    	}
    	
    	CrossPromotionStatus status;
    	synchronized(lock) {
    		status = mStatus;
        }

    	// Only NotCached leads to a request, so repeated calls while Caching, Cached or Showing do
    	// not start a second load.
    	if (!mApplicationInBG && status == CrossPromotionStatus.NotCached && Utils.isNetworkAvailable(mActivity)){
    		cacheAd();
    	}
    }
    
    /**
     * Marks Caching before asking the SDK; if the SDK already holds a cached ad, no request is
     * made and global delegates hear didCacheInterstitial at once.
     */
    private void cacheAd() {
        mStatus = CrossPromotionStatus.Caching;	
		if (!mChartboostInterstitial.isCached()) {
			Log.d(TAG, "cacheAd: caching... " + mLocation);
			mChartboostInterstitial.cache();
		} else {
			Log.d(TAG, "cacheAd: chartboost already has cached, " + mLocation);
			mStatus = CrossPromotionStatus.Cached;

			for (TTChartboostDelegate delegate : mDelegates) {
				delegate.didCacheInterstitial(mLocation);
			}		
		}	
    }
    
    public boolean show(TTChartboostDelegate delegate) {
		Log.d(TAG, "show: " + mLocation);

		// The delegate is added before the readiness check, so after a false return for a
		// not-Cached status it stays listed and hears the next show's events; two such calls leave
		// it listed twice.
		List<TTChartboostDelegate> delegates = locationToDelegatesMap.get(mLocation);
		if (delegates == null) {
			locationToDelegatesMap.put(mLocation, delegates = new ArrayList<>());
		}
		delegates.add(delegate);
		
		if (mStatus != CrossPromotionStatus.Cached) {
			Log.d(TAG, "show: chartboost is not ready");
			return false;
		}
		
		// Status can say Cached while the SDK no longer holds the ad; then the delegate is
		// removed, status is reset and a new load is requested.
		if (mChartboostInterstitial.isCached()) {
			mChartboostInterstitial.show();
		} else {
			Log.e(TAG, "show:: chartboost is not loaded yet");
			delegates.remove(delegate);
			synchronized(this) {
				mStatus = CrossPromotionStatus.NotCached;
			}
			handleCaching();
			return false;
		}

		// Stays Showing until dismiss or a show error resets it to NotCached.
		synchronized(this) {
			mStatus = CrossPromotionStatus.Showing;
		}

		return true;
    }
    
    /**
     * Also called by the retry task itself, so mTimer is null again before the next failure.
     */
    private void onAppPaused() {
        
        if (mTimer == null) {
            return;
        }
        
        mTimer.cancel();
        mTimer = null;
    }
    
    /**
     * cacheInterstitial may come before or after init: before the SDK start completes,
     * handleCaching returns early, and the start callback then caches every registered location.
     */
    public static void init(String id, String signature, Activity activity)
    {
    	Log.v(TAG, "init called - id: " + id + ", signature: " + signature);
    	
    	if (mActivity == null) {
    		mActivity = activity;
    	}
    	
    	if (mDelegates == null) {
    		mDelegates = new ArrayList<TTChartboostDelegate>();
    	}
    	
    	registerdALCM();
    
    	synchronized(lock) {
	    	initChartboost(id, signature);
    	}
    }

    private static void initChartboost(String id, String signature) {
    	// With an empty id or signature nothing starts and shouldInit stays true, so a later call
    	// with keys can still start the SDK.
    	if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(signature)) {
	    	if (!shouldInit)
	    	{
	    		Log.v(TAG, "initChartboost: TTChartboost was already initiated - will not intiate again (if you are using multiple instances of CB it will show from the first key that was introduced)");
	    		return;
	    	}
	    	
	    	shouldInit = false;
	
	    	Chartboost.startWithAppId(mActivity, id, signature, new StartCallback() {
				@Override
				public void onStartCompleted(StartError error) {
					Log.v(TAG, "onStartCompleted:: " + error);
					 // Guarded so that didInitialize and the first caching pass run only once.
					 if (!isChartboostInitialized) {
						 isChartboostInitialized = true;
						 
							for (TTChartboostDelegate delegate : mDelegates) {
								delegate.didInitialize();
							}
							
			    	     handleAllCaching();
					 }
				}
	    	});
	
	    	Chartboost.setLoggingLevel(LoggingLevel.ALL);
	    
    	} else {
    		Log.d(TAG, "initChartboost: not initialized: key is empty");	
    	}
    }
    
    private static void registerdALCM() {
    	
    	// The static flag keeps the lifecycle delegate from being registered more than once.
    	if (mRegisterdALCM) {
    		return;
    	}
    	
    	mRegisterdALCM = true;
    	
    	ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate(){
			@Override
			public void onResume(AppLifeCycleResumeState lastState,
					Object userData) {
				super.onResume(lastState, userData);
				Log.d(TAG, "onResume: isChartboostInitialized=" + isChartboostInitialized);
				mApplicationInBG = false;
				if (isChartboostInitialized) {
            		// Caching resumes on return to the foreground only after the SDK has started.
            		handleAllCaching();
            	}
			}

			@Override
			public void onPaused() {
				super.onPaused();
				mApplicationInBG = true;
            	// Cancels every pending retry timer.
            	handleAppPaused();
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onStop() {
				super.onStop();
			}

			@Override
			public boolean onBackPressed() {
		    	// Once the SDK has started, this returns false instead of the base class result.
		    	if (isChartboostInitialized) {
					return false;
				}
				
				return super.onBackPressed();
			}
			
			@Override
			public void onDestroy() {
				super.onDestroy();
			}
    	});
    }
    
    private static void handleAllCaching() {
        
    	Collection<TTChartboost> ttChartboosts = mInterstitials.values();
    	for (TTChartboost ttChartboost : ttChartboosts) {
    		ttChartboost.handleCaching();
    	}
    }
  
    private static void handleAppPaused() {
        
    	Collection<TTChartboost> ttChartboosts = mInterstitials.values();
    	for (TTChartboost ttChartboost : ttChartboosts) {
    		ttChartboost.onAppPaused();
    	}
    }
	
	public static boolean hasInterstitial(String location) {
		TTChartboost interstitial = mInterstitials.get(location);
		if (interstitial == null) {
			Log.d(TAG, "hasInterstitial: unknown locaion: " + location);
			return false;
		}
		
		// False for Caching and Showing as well as NotCached.
		return interstitial.mStatus == CrossPromotionStatus.Cached;
	}
	
	/**
	 * The first call for a location creates its wrapper; later calls reuse it and just request a
	 * load if needed.
	 */
	public static void cacheInterstitial(String location) {
		TTChartboost interstitoal = mInterstitials.get(location);
		if (interstitoal == null) {
			mInterstitials.put(location, interstitoal = new TTChartboost(location));
		}
		
		interstitoal.handleCaching();
	}
	
	public static boolean showInterstitial(String location, TTChartboostDelegate delegate) {
		TTChartboost interstitoal = mInterstitials.get(location);
		// An unknown location returns false without storing the delegate.
		if (interstitoal == null) {
			return false;
		}
		
		return interstitoal.show(delegate);
	}
	
	public static void addDelegate(TTChartboostDelegate delegate) {
		if (mDelegates != null) {
			mDelegates.add(delegate);
		}
	}
	
	public static void removeDelegate(TTChartboostDelegate delegate) {
		if (mDelegates != null) {
			mDelegates.remove(delegate);
		}
	}
	
	public static boolean isAnyViewVisible() {
		Collection<TTChartboost> interstitial = mInterstitials.values();
		
		for (TTChartboost cb : interstitial) {
			// True when any location is between show and dismiss or show error.
			if (cb.mStatus == CrossPromotionStatus.Showing) {
				return true;
			}
		}
		
		return false;
	}
	
    public static boolean isCharboostInitialized(){
    	return isChartboostInitialized;
    }
    
}
