/*
 * Tracks two durations through app lifecycle callbacks. Session time runs from session start,
 * minus time spent in the background. Game time is a running total kept across launches in the
 * "psdkAnalytics" preferences file. onPaused adds the foreground span since the last resume to the
 * total, saves it, and marks the pause time. onResume either restarts the session or adds the
 * background gap to the session's down time.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import org.joda.time.DateTime;

public class PSDKTimeManager extends AppLifeCycleDelegate {

    private final PublishingSDKAppInfo mAppInfo;

    public static final String USERPREFS_KEY = "psdkAnalytics";
    public static final String USERPREFS_TOTAL_GAME_TIME_KEY = "psdkAnalyticsTotalGameTime";

    private long mStartSessionTime;
    /**
     * -1 means the app is in the foreground. Any other value is the millisecond time of the last
     * onPaused.
     */
    private long mWentToBackgroundTime = -1;
    private long mSessionAccumulatedDownTime = 0;
    private long mTotalGameTime;
    private long mResumeTime;

    public PSDKTimeManager(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;

        mStartSessionTime = now();

        // Reads the saved total, so the activity from mAppInfo must be available at construction.
        mTotalGameTime = this.getTotalGameStartTimeFromPersistency();
        mResumeTime = now();
    }

    @Override
    public void onStart() {}

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object param) {
        mResumeTime = now();

        // For a new session or an app restart, the session is reset and the background gap is not
        // counted. Game time still resumes counting from mResumeTime, set just above.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {

            sessionTimerReset();
        }
        else if (mWentToBackgroundTime != -1) {
            mSessionAccumulatedDownTime += now() - mWentToBackgroundTime;
            mWentToBackgroundTime = -1;
        }
    }

    @Override
    public void onPaused() {
        // A second onPaused without a resume in between adds 0, because timeSinceResume returns 0
        // while the pause time is set.
        mTotalGameTime += timeSinceResume();

        this.setTotalGameTimeToPersistency(mTotalGameTime);

        mWentToBackgroundTime = now();
    }

    @Override
    public void onStop() {}
    @Override
    public void onDestroy()  {}

    /**
     * Suppose the session starts at 0 s, pauses at 100 s and resumes at 130 s: at 200 s this
     * returns 200 - 30 = 170. If it is queried at 120 s while still paused at 100 s, the result is
     * 120 - 20 = 100.
     */
    public long getTotalSessionTime() {
        if (mWentToBackgroundTime == -1) {
            return (now() - mStartSessionTime) - mSessionAccumulatedDownTime;
        }
        else {
            return (now() - mStartSessionTime - mSessionAccumulatedDownTime) - getTimeSinceOnPaused();
        }
    }

    /**
     * Suppose the saved total is 500 ms and the app resumed at 1000 ms: at 1300 ms this returns
     * 800.
     */
    public long getTotalGameTime() {
        return mTotalGameTime + timeSinceResume();
    }

    public long now() {
        return new DateTime().getMillis();
    }

    public long timeSinceResume() {
        // If we are during sleep we should not advance the counter
        if (mWentToBackgroundTime == -1) {
            return now() - mResumeTime;
        }

        return 0;
    }

    private long getTimeSinceOnPaused() {
        return now() - mWentToBackgroundTime;
    }

    /**
     * Clearing the pause mark here also stops onResume from adding a stale background gap to the
     * new session.
     */
    private void sessionTimerReset() {
        mStartSessionTime = now();
        mSessionAccumulatedDownTime = 0;
        mWentToBackgroundTime = -1;
    }

    private long getTotalGameStartTimeFromPersistency() {
        SharedPreferences pref = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        return pref.getLong(USERPREFS_TOTAL_GAME_TIME_KEY, 0);
    }

    private void setTotalGameTimeToPersistency(long value) {
        SharedPreferences pref = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(USERPREFS_TOTAL_GAME_TIME_KEY, value);
        edit.apply();
    }
}
