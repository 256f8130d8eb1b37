/*
 * Wraps the static Vungle SDK in one shared object that holds the application id, placement ids,
 * activity and a list of listeners. init and addPlacementId must come before start, which reads
 * the id, the placements and the activity, initializes the SDK and builds the load and play
 * callbacks. Every forwarded SDK callback is fanned out to all listeners in the order they were
 * added. loadAd retries while the SDK is still initializing, and setConsent forwards consent
 * status to the Vungle mediation adapter by reflection.
 */
package com.privotec.wrappers.vungle;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VungleWrapper {
    private static VungleWrapper mInstance = null;
    private static final String TAG = VungleWrapper.class.getSimpleName();
    /**
     * Accumulates every placement id passed to addPlacementId; duplicates are kept and the whole
     * list goes to Vungle.init.
     */
    private List<String> mPlacementIds = new ArrayList<>();
    private String mAppId;
    private List<TTVungleListener> mListeners = new ArrayList<>();
    /**
     * Both callbacks are created only in start, so they are null until start has run; loadAd and
     * playAd pass whichever value they hold.
     */
    private LoadAdCallback mVungleLoadAdCallback;
    private PlayAdCallback mPlayAdCallback;
    /**
     * Counts one-second retries in loadAd; it is shared by all placements and reset by init or
     * when the retry limit is hit.
     */
    private int mRetryCount;
    private Activity mActivity;

    // Singleton code
    public static VungleWrapper getInstance() {
        // Created lazily on first use; the bridge and delegate reach the same placement and
        // listener lists through it.
        if (mInstance == null) {
            mInstance = new VungleWrapper();
        }

        return mInstance;
    }

    private VungleWrapper() {
    }

    public void init(Activity activity, String applicationId) {
        mActivity = activity;
        mAppId = applicationId;
        // Placements and listeners added earlier are kept; only the activity, application id and
        // retry counter are replaced.
        mRetryCount = 0;
    }

    public void addPlacementId(String placementId) {
        mPlacementIds.add(placementId);
    }

    public void start() {
        // Without an application id or at least one placement nothing happens: the SDK is not
        // initialized and the load and play callbacks stay unset.
        if (mAppId == null || mAppId.isEmpty() || mPlacementIds.isEmpty()) {
            return;
        }

        Vungle.init(mPlacementIds, mAppId, mActivity.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                // Consent is set before listeners hear of success, so loads they request run with
                // the consent status already applied; with no consent instructor no status is
                // sent.
                ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
                if (consentInstructor != null) {
                    if (consentInstructor.shouldConsent("vungle")) {
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, consentInstructor.getConsentVersion());
                    }
                    else {
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, consentInstructor.getConsentVersion());
                    }
                }

                for (TTVungleListener listener : mListeners) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(VungleException exception) {
                for(TTVungleListener listener : mListeners) {
                    listener.onError(exception);
                }
            }
            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                for(TTVungleListener listener : mListeners) {
                    listener.onAutoCacheAdAvailable(placementId);
                }
            }
        });

        mVungleLoadAdCallback = new LoadAdCallback() {
            @Override
            public void onAdLoad(String id) {
                for(TTVungleListener listener : mListeners) {
                    listener.onAdLoad(id);
                }
            }

            @Override
            public void onError(String id, VungleException exception) {
                for(TTVungleListener listener : mListeners) {
                    listener.onLoadedError(id, exception);
                }
            }
        };

        mPlayAdCallback = new PlayAdCallback() {

            @Override
            public void onAdViewed(String id) {

            }

            @Override
            public void onAdClick(String id) {

            }

            @Override
            public void onAdRewarded(String id) {

            }

            @Override
            public void onAdLeftApplication(String id) {

            }

            @Override
            public void onAdStart(String id) {
                for(TTVungleListener listener : mListeners) {
                    listener.onAdStart(id);
                }
            }

            @Override
            public void onAdEnd(String id) {}

            @Override
            public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                for(TTVungleListener listener : mListeners) {
                    listener.onAdEnd(id, completed, isCTAClicked);
                }
            }

            @Override
            public void creativeId(String creativeID) {

            }

            @Override
            public void onError(String id, VungleException exception) {
                for(TTVungleListener listener : mListeners) {
                    listener.onShownError(id, exception);
                }
            }
        };

    }

    public void addListener(TTVungleListener listener) {
        // Listeners are never removed here, and one added twice receives each event twice.
        mListeners.add(listener);
    }

    // Ad Loading And Playing
    public void loadAd(final String placementId) {
        if (Vungle.isInitialized()) {
            Vungle.loadAd(placementId, mVungleLoadAdCallback);
        }
        else {
            // Retry once a second until the SDK is initialized, giving up after 5 attempts
            if (mRetryCount >= 5) {
                // Reports failure through the same load callback as an SDK error, with a null
                // exception, so listeners see onLoadedError. Trace: calls at counts 0 to 4 each
                // schedule a retry one second later, and the sixth call, seeing 5, reports the
                // error, so about five seconds pass before giving up.
                mVungleLoadAdCallback.onError(placementId, null);
                mRetryCount = 0;
            }
            else {
                mRetryCount++;
                Log.d(TAG, "Vungle has not been initialized yet, retrying in 1 sec.");
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Load error, requesting new interstitial.");
                        loadAd(placementId);
                    }
                }, 1000);
            }
        }
    }

    public boolean isAdPlayable(String placementId) {
        // Returns the SDK's answer for the placement; nothing is cached here.
        return Vungle.canPlayAd(placementId);
    }

    public void playAd(String placementId, AdConfig adConfig) {
        Vungle.playAd(placementId, adConfig, mPlayAdCallback);
    }

    // Passes the consent status to the Vungle mediation adapter when it is present
    public static void setConsent(Activity activity) {
        try {
            // Looked up by name so the adapter need not be on the classpath; if it is missing, the
            // ClassNotFoundException is caught and only its stack trace printed.
            Class<?> consentClass = Class.forName("com.vungle.mediation.VungleConsent");
            if (consentClass != null) {
                Method consentMethod = consentClass.getMethod("updateConsentStatus", Vungle.Consent.class, String.class);
                ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
                consentMethod.invoke(null,
                        consentInstructor.shouldConsent("vungle") ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT,
                        consentInstructor.getConsentVersion());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
