/*
 * Sits between the SDK and the host's delegate objects, holding back most callbacks until the SDK
 * reports it is ready and then replaying them. Most callbacks go through pushDispatchData, which
 * does four things: it stores the latest call under a string key built from an interface name, a
 * method name and the first argument; it removes keys for opposite outcomes; it delivers the call
 * at once only when ready; and it otherwise keeps the call for later. dispatch finds the target
 * method by reflection and runs it on the main thread, posting through the app info's activity
 * when called from another thread. onPSDKReady replays the stored map for a new session, and
 * startNewSession clears it so the next ready signal replays again.
 */
package com.privotec.publishingsdk.core;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConsentFormType;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * The cache contains the following structure:
 * Map<String /* key = className + "." + methodName + (param1 != null ? "." + param1 : ""), DispatchData>
 * class DispatchData
 * {
 *      final Object delegate;
 *      final String method;
 *      final Object param1;
 *      final Class<?>  paramCls1;
 *      final Object param2;
 *      final Class<?>  paramCls2;
 * }
 */
public class DelegateSyncMgr extends AppLifeCycleDelegate implements InternalService,
        StartupDelegate, BannersDelegate, RewardedAdsDelegate,
        SocialGameDelegate, LocationMgrDelegate, DynamicAppExpansionDelegate, WebViewDelegate{
    private static final String TAG = DelegateSyncMgr.class.getSimpleName();
    private final PublishingSDKAppInfo mAppInfo;
    /**
     * Holds the latest call for each key. Entries stay after delivery, so onPSDKReady can replay
     * them and a repeat call with finishCurrentDispatch false is held back. pushDispatchData,
     * onPSDKReady and removeMethodCall access it while holding the lock on this object.
     */
    private final Map<String, DispatchData> mDispatchData;
    /**
     * Stays false until onPSDKReady. While it is false, queued callbacks are only stored. The
     * close and failure callbacks that check it go straight to their delegate instead.
     */
    private boolean mPsdkReady = false;
    /**
     * True from construction, and again after startNewSession, until the first onPSDKReady
     * completes. Only while it is true does onPSDKReady replay the stored calls.
     */
    private boolean mNewSession = true;
    /**
     * These are the host's receivers; each interface callback is forwarded to the matching one,
     * either by a direct call or through reflection in dispatch.
     */
    private final StartupDelegate mStartupDelegate;
    private final BannersDelegate mBannersDelegate;
    private final WebViewDelegate mWebViewDelegate;
    private final RewardedAdsDelegate mRewardedAdsDelegate;
    private final SocialGameDelegate mSocialGameDelegate;
    private final LocationMgrDelegate mLocationMgrDelegate;
    private final DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;

    /**
     * One recorded call, as its receiver, method name and up to two arguments. Each argument
     * carries the class that dispatch passes to getMethod, so the class must be the declared
     * parameter type, not just the value's type.
     */
    private class DispatchData{
        final Object delegate;
        final String method;
        final Object param1;
        final Class<?> paramCls1;
        final Object param2;
        final Class<?> paramCls2;
        private DispatchData(Object delegate, String method, Object param1, Class<?> paramCls1,
                             Object param2, Class<?> paramCls2){
            this.delegate = delegate;
            this.method = method;
            this.param1 = param1;
            this.paramCls1 = paramCls1;
            this.param2 = param2;
            this.paramCls2 = paramCls2;
        }
    }

    public DelegateSyncMgr(PublishingSDKAppInfo appInfo,
        StartupDelegate startupDelegate, BannersDelegate bannersDelegate, WebViewDelegate webViewDelegate,
        RewardedAdsDelegate rewardedAdsDelegate, SocialGameDelegate socialGameDelegate, LocationMgrDelegate locationMgrDelegate,
                           DynamicAppExpansionDelegate dynamicAppExpansionDelegate){
        mStartupDelegate = startupDelegate;
        mBannersDelegate = bannersDelegate;
        mWebViewDelegate = webViewDelegate;
        mRewardedAdsDelegate = rewardedAdsDelegate;
        mSocialGameDelegate = socialGameDelegate;
        mLocationMgrDelegate = locationMgrDelegate;
        mDynamicAppExpansionDelegate = dynamicAppExpansionDelegate;
        mDispatchData = new HashMap<String, DispatchData>();
        mAppInfo = appInfo;
    }

    /**
     * The shorter overloads fill the missing canceled names and arguments with null. A null
     * canceled name yields a null key and removes nothing.
     */
    private void pushDispatchData(Object delegate, String delegateClassName, String methodName, boolean finishCurrentDispatch){
        pushDispatchData(delegate, delegateClassName, methodName, null, finishCurrentDispatch);
    }

    private void pushDispatchData(Object delegate, String delegateClassName, String methodName, String canceledMethodName0, boolean finishCurrentDispatch){
        pushDispatchData(delegate, delegateClassName, methodName, canceledMethodName0, null, finishCurrentDispatch);
    }

    private void pushDispatchData(Object delegate, String delegateClassName, String methodName, String canceledMethodName0, String canceledMethodName1, boolean finishCurrentDispatch){
        pushDispatchData(delegate, delegateClassName, methodName, canceledMethodName0, canceledMethodName1, null, null, finishCurrentDispatch);
    }

    private void pushDispatchData(Object delegate, String delegateClassName, String methodName, String canceledMethodName0, String canceledMethodName1,
    Object param1, Class<?> param1Class, boolean finishCurrentDispatch){
        pushDispatchData(delegate, delegateClassName, methodName, canceledMethodName0, canceledMethodName1, param1, param1Class, null, null, finishCurrentDispatch);
    }

    /**
     * Records this call and decides whether to deliver it now. Both canceled keys are built with
     * the same param1 as the new call, so they match only entries stored with that same first
     * argument. For example, onLocationLoaded("shop", 512) stores
     * LocationMgrDelegate.onLocationLoaded.shop and removes
     * LocationMgrDelegate.onLocationFailed.shop.
     */
    private void pushDispatchData(Object delegate, String delegateClassName, String methodName, String canceledMethodName0, String canceledMethodName1,
                                  Object param1, Class<?> param1Class, Object param2, Class<?> param2Class, boolean finishCurrentDispatch){
        String methodNameEntry = formatMethodEntry(delegateClassName, methodName, param1);

        String canceledMethodName0Entry = formatMethodEntry(delegateClassName, canceledMethodName0, param1);
        String canceledMethodName1Entry = formatMethodEntry(delegateClassName, canceledMethodName1, param1);

        // Canceled names must be filled in order; a second one without a first is rejected before
        // anything is stored or delivered.
        if ((canceledMethodName0Entry == null) && (canceledMethodName1Entry != null)){
            Log.e(TAG, "Assert error: oppositeMethodEntry == null && oppositeMethod2Entry != null");
            return;
        }

        Log.v(TAG, "pushDispatchData methodEntry: " + methodNameEntry + ", oppositeMethodEntry: " +
                canceledMethodName0Entry + ", oppositeMethod2Entry: " + canceledMethodName1Entry);

        boolean currentDispatch = false;
        synchronized (DelegateSyncMgr.this) {
            Log.v(TAG, "pushDispatchData mPsdkReady: " + mPsdkReady);
            // Delivers now only when ready and either no entry exists for this key or
            // finishCurrentDispatch is true. After ready, two onBannerShown calls in a row deliver
            // once: the first finds no entry, while the second finds one and passes false, so it
            // only overwrites the entry. A later onBannerHidden removes that entry, which lets the
            // next onBannerShown through.
            if (mPsdkReady &&
               ((mDispatchData.get(methodNameEntry) != null) && finishCurrentDispatch || (mDispatchData.get(methodNameEntry) == null))){
                Log.v(TAG, "pushDispatchData dispatch " + methodNameEntry);
                currentDispatch = true;
            }
            // The entry is written whether or not it is delivered, replacing any earlier call with
            // the same key, so only the latest arguments are kept for replay.
            mDispatchData.put(
            methodNameEntry,
            new DispatchData(delegate, methodName, param1, param1Class, param2, param2Class));
            if (canceledMethodName0Entry != null) {
                mDispatchData.remove(canceledMethodName0Entry);
            }
            if (canceledMethodName1Entry != null) {
                mDispatchData.remove(canceledMethodName1Entry);
            }
        }
        // Delivery happens after the lock is released, so delegate code reached from here does not
        // run while the lock is held.
        if (currentDispatch){
            dispatch(delegate, methodName, param1, param1Class, param2, param2Class);
        }
    }

    /**
     * Builds the map key. For example, ("SocialGameDelegate", "leaderboardDidClose", true) gives
     * SocialGameDelegate.leaderboardDidClose.true, and a null param1 leaves the suffix off. A null
     * methodName returns null, which callers treat as no key.
     */
    private String formatMethodEntry(String delegateClassName, String methodName, Object param1){
        String methodEntry = null;
        if (methodName != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(delegateClassName);
            sb.append(".");
            sb.append(methodName);
            if (param1 != null) {
                sb.append(".");
                sb.append(param1.toString());
            }
            methodEntry = sb.toString();
        }
        return methodEntry;
    }

    /**
     * Calls methodName on delegate with zero, one or two arguments. The count is set by which of
     * param1 and param2 are non-null, so a null first argument is never passed.
     */
    private void dispatch(Object delegate, String methodName, Object param1, Class<?> param1Class, Object param2, Class<?> param2Class){
        if (!assertDispatch(param1, param1Class, param2, param2Class))
        {
            return;
        }
        Class<?> delegateClass = null;
        try {
            // Gets the delegate's runtime class. getMethod then needs a public method whose
            // parameter types equal param1Class and param2Class exactly. That is why callers pass
            // boolean.class, long.class and int.class for primitive parameters, while the values
            // arrive boxed and invoke unboxes them.
            delegateClass = Class.forName(delegate.getClass().getName());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", ClassNotFoundException: " + e.getMessage());
        }
        Method method = null;
        try {
            if (param1 != null) {
                if (param2 != null){
                    method = delegateClass.getMethod(methodName, param1Class, param2Class);
                }
                else {
                    method = delegateClass.getMethod(methodName, param1Class);
                }
            }
            else {
                method = delegateClass.getMethod(methodName);
            }
            // Lets the call through even when a public method sits on a class that is not itself
            // public.
            method.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", SecurityException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", NoSuchMethodException: " + e.getMessage());
        }
        catch (NullPointerException  e){
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", NullPointerException: " + e.getMessage());
        }
        final Method finalMethod = method;
        try {
            // On the main thread the delegate runs before dispatch returns. From any other thread
            // the call is posted to the activity's UI thread and runs later, so its exceptions are
            // caught inside the Runnable rather than by the outer handlers.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()){
                if (param1 != null) {
                    if (param2 != null) {
                        finalMethod.invoke(delegate, param1, param2);
                    }
                    else {
                        finalMethod.invoke(delegate, param1);
                    }
                }
                else {
                    finalMethod.invoke(delegate);
                }
            }
            else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // An exception thrown by the delegate arrives wrapped in
                        // InvocationTargetException and is logged, not rethrown.
                        try {
                            if (param1 != null) {
                                if (param2 != null) {
                                    finalMethod.invoke(delegate, param1, param2);
                                }
                                else {
                                    finalMethod.invoke(delegate, param1);
                                }
                            } else {
                                finalMethod.invoke(delegate);
                            }
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                                    ", IllegalArgumentException: " + e.getMessage());
                        } catch (IllegalAccessException e) {
                            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                                    ", IllegalAccessException: " + e.getMessage());
                        } catch (InvocationTargetException e) {
                            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                                    ", InvocationTargetException: " + e.getMessage());
                        } catch (Exception e) {
                            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                                    ", Exception: " + e.getMessage());
                        }
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            // Only the direct main-thread path reaches these handlers; failures are logged and
            // dispatch returns normally.
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", IllegalArgumentException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", IllegalAccessException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", InvocationTargetException: " + e.getMessage());
        }
    }

    /**
     * Checks that the arguments fit the lookup in dispatch: each non-null value needs its class,
     * and a second value needs a first, because dispatch chooses the overload from the count of
     * non-null values. Logs and returns false on the first failed check; null values with null
     * classes pass.
     */
    private boolean assertDispatch(Object param1, Class<?> param1Class, Object param2, Class<?> param2Class){
        if ((param1 != null)&&(param1Class == null))
        {
            Log.e(TAG, "Assert error: param1 != null && paramCls1 == null");
            return false;
        }

        if ((param2 != null)&&(param2Class == null))
        {
            Log.e(TAG, "Assert error: param2 != null && paramCls2 == null");
            return false;
        }

        if ((param2 != null)&&(param1 == null))
        {
            Log.e(TAG, "Assert error: param2 != null && param1 == null");
            return false;
        }
        return true;
    }


    /**
     * Returns to the state before ready: stored calls are dropped and later callbacks are queued
     * again. The next onPSDKReady replays whatever arrives in between.
     */
    public void startNewSession() {
        mPsdkReady = false;
        mNewSession = true;
        mDispatchData.clear();
    }

    @Override
    public void onConfigurationReady() {
        System.out.println("GALB 2 onConfigurationReady");
        Log.v(TAG, "StartupDelegate onConfigurationReady");
        mStartupDelegate.onConfigurationReady();
    }

    @Override
    public void onPSDKReady() {
        if (!mNewSession){
            mPsdkReady = true;
            mStartupDelegate.onPSDKReady();
            return;
        }
        mStartupDelegate.onPSDKReady();
        synchronized (DelegateSyncMgr.this){
            mPsdkReady = true;
            // Replay follows HashMap iteration order, not the order in which the callbacks
            // arrived.
            for (Map.Entry<String, DispatchData> e : mDispatchData.entrySet()) {
                final DispatchData dispatchData = e.getValue();
                System.out.println(e.getKey() + "/" + e.getValue());
                dispatch(dispatchData.delegate, dispatchData.method, dispatchData.param1, dispatchData.paramCls1, dispatchData.param2, dispatchData.paramCls2);
            }
        }
        // Cleared only after the replay, so another onPSDKReady before startNewSession skips the
        // replay and just forwards.
        mNewSession = false;
    }

    @Override
    public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
        // mPsdkReady doesn't need to be true before dispatching
        if (null != mStartupDelegate) {
            mStartupDelegate.onRemoteConsentModeReady(consentFormType);
        }
    }

    @Override
    public void onPlaySound(String url) {
        // mPsdkReady doesn't need to be true before dispatching
        if (null != mWebViewDelegate) {
            mWebViewDelegate.onPlaySound(url);
        }
    }

    @Override
    public void onStartAnimationEnded() {
        // mPsdkReady doesn't need to be true before dispatching
        if (null != mWebViewDelegate) {
            mWebViewDelegate.onStartAnimationEnded();
        }
    }

    @Override
    public void onBannerShown() {
        Log.v(TAG, "BannersDelegate onBannerShown");
        pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerShown", "onBannerHidden", "onBannerFailed", false);
    }

    @Override
    public void onBannerHidden() {
        Log.v(TAG, "BannersDelegate onBannerHidden");
        pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerHidden", "onBannerShown", false);
    }

    @Override
    public void onBannerFailed() {
        Log.v(TAG, "BannersDelegate onBannerFailed");
        pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerFailed", "onBannerShown", false);
    }

    @Override
    public void onBannerConfigurationUpdate() {
        Log.v(TAG, "BannersDelegate onBannerConfigurationUpdate");
        pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerConfigurationUpdate", true);
    }

    @Override
    public void adIsReady() {
        Log.v(TAG, "RewardedAdsDelegate adIsReady");
        pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsReady", "adIsNotReady", false);

    }

    @Override
    public void adIsNotReady() {
        Log.v(TAG, "RewardedAdsDelegate adIsNotReady");
        pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsNotReady", "adIsReady", false);

    }

    @Override
    public void adWillShow() {
        Log.v(TAG, "RewardedAdsDelegate adWillShow");
        pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adWillShow", "adDidClose", false);

    }

    @Override
    public void adDidClose() {
        Log.v(TAG, "RewardedAdsDelegate adDidClose");
        if (mPsdkReady) {
            pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adDidClose", "adWillShow", false);
        }
        else {
            mRewardedAdsDelegate.adDidClose();
        }
    }

    @Override
    public void adShouldReward() {
        Log.v(TAG, "RewardedAdsDelegate adShouldReward");
        pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldReward", "adShouldNotReward", true);// true: dispatch again even if the same call is already queued.
    }

    @Override
    public void adShouldNotReward() {
        Log.v(TAG, "RewardedAdsDelegate adShouldNotReward");
        pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldNotReward", "adShouldReward", true);// true: dispatch again even if the same call is already queued.
    }

    @Override
    public void leaderboardWillShow() {
        Log.v(TAG, "SocialGameDelegate leaderboardWillShow");
        pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardWillShow", "leaderboardDidClose", true);
    }

    @Override
    public void leaderboardDidClose(final boolean userDidAuthorize) {
        Log.v(TAG, "SocialGameDelegate leaderboardDidClose");
        if (mPsdkReady) {
            pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardDidClose", "leaderboardWillShow", null, userDidAuthorize, boolean.class, true);
        }
        else {
            mSocialGameDelegate.leaderboardDidClose(userDidAuthorize);
        }
    }

    @Override
    public void achievementsWillShow() {
        Log.v(TAG, "SocialGameDelegate achievementsWillShow");
        pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsWillShow", "achievementsDidClose", true);

    }

    @Override
    public void achievementsDidClose(final boolean userDidAuthorize) {
        Log.v(TAG, "SocialGameDelegate achievementsDidClose");
        if (mPsdkReady) {
            pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsDidClose", "achievementsWillShow", null, userDidAuthorize, boolean.class, true);
        }
        else {
            mSocialGameDelegate.achievementsDidClose(userDidAuthorize);
        }
    }

    @Override
    public void socialServiceConnected() {
        Log.v(TAG, "SocialGameDelegate socialServiceConnected");
        pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "socialServiceConnected", "connectionFailed", true);
    }

    @Override
    public void connectDialogWillShow() {
        Log.v(TAG, "SocialGameDelegate connectDialogWillShow");
        pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogWillShow", "connectDialogDidClose", false);
    }

    @Override
    public void connectDialogDidClose() {
        Log.v(TAG, "SocialGameDelegate connectDialogDidClose");
        if (mPsdkReady) {
            pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogDidClose", "connectDialogWillShow", false);
        }
        else{
            mSocialGameDelegate.connectDialogDidClose();
        }
    }

    @Override
    public void connectionFailed(final String errorMsg) {
        Log.v(TAG, "SocialGameDelegate connectionFailed");
        if (mPsdkReady) {
            pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectionFailed", "socialServiceConnected", null, errorMsg, String.class, true);
        }
        else{
            mSocialGameDelegate.connectionFailed(errorMsg);
        }
    }

    @Override
    public void onLocationLoaded(final String locationName, final long webPageSizeInBytes) {
        Log.v(TAG, "LocationMgrDelegate onLocationLoaded");
        pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationLoaded", "onLocationFailed", null, locationName, String.class, webPageSizeInBytes, long.class, false);
    }

    @Override
    public void onLocationFailed(final String locationName, final PublishingSDKErrors errorCode) {
        Log.v(TAG, "LocationMgrDelegate onLocationFailed");
        pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationFailed", "onLocationLoaded", null, locationName, String.class, errorCode, PublishingSDKErrors.class, false);
    }

    @Override
    public void onShown(final String locationName, final long webPageSizeInBytes) {
        Log.v(TAG, "LocationMgrDelegate onShown");
        pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShown", "onShowFailed", "onClosed", locationName, String.class, webPageSizeInBytes, long.class, false);
    }

    @Override
    public void onShowFailed(final String locationName, final long webPageSizeInBytes) {
        Log.v(TAG, "LocationMgrDelegate onShowFailed");
        if (mPsdkReady) {
            pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShowFailed", "onShown", "onClosed", locationName, String.class, webPageSizeInBytes, long.class, false);
        }
        else{
            mLocationMgrDelegate.onShowFailed(locationName, webPageSizeInBytes);
        }
    }

    @Override
    public void onClosed(final String locationName, final long webPageSizeInBytes) {
        Log.v(TAG, "LocationMgrDelegate onClosed");
        if (mPsdkReady) {
            pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onClosed", "onShown", "onShowFailed", locationName, String.class, webPageSizeInBytes, long.class, false);
        }
        else{
            mLocationMgrDelegate.onClosed(locationName, webPageSizeInBytes);
        }
    }

    @Override
    public void onConfigurationLoaded() {
        Log.v(TAG, "LocationMgrDelegate onClosed");
        pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onConfigurationLoaded", true);
    }

    @Override
    public void contentDidLoad(final List<String> contentIdentifiers) {
        Log.v(TAG, "DynamicAppExpansionDelegate contentDidLoad");
        pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentDidLoad", "contentFailedToLoad", null, contentIdentifiers, List.class, false);
    }

    @Override
    public void contentFailedToLoad(final List<String> contentIdentifiers, final LoadingStatus error) {
        Log.v(TAG, "DynamicAppExpansionDelegate contentFailedToLoad");
        pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentFailedToLoad", "contentDidLoad",
                null, contentIdentifiers, List.class, error, error.getClass(), false);
    }

    @Override
    public void contentLoadProgressUpdate(final List<String> contentIdentifiers, final int progress) {
        Log.v(TAG, "DynamicAppExpansionDelegate contentFailedToLoad");
        pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentLoadProgressUpdate", null, null, contentIdentifiers, List.class, progress, int.class, true);
    }

    /**
     * Drops a stored call, so it is not replayed and the next identical call is delivered at once
     * after ready. param1 must equal the toString text used when the call was stored, or be null
     * for calls stored without an argument.
     */
    public void removeMethodCall(String delegateClassName,String methodName,String param1){
        synchronized (DelegateSyncMgr.this){
            final String methodNameEntry = formatMethodEntry(delegateClassName, methodName,param1);
            mDispatchData.remove(methodNameEntry);
        }
    }
}
