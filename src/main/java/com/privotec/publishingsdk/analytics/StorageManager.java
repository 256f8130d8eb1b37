/*
 * Queues analytics events per agent name and replays them to an agent on flush, requeueing any the
 * agent declines. It also tracks from lifecycle callbacks whether the app is in the background.
 * storeEvent, clean and flush's removal share the map under the object's lock, while flush calls
 * the agent outside that lock.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StorageManager extends AppLifeCycleDelegate {

    private static final String TAG = StorageManager.class.getSimpleName();

    /**
     * For each agent name, its events in arrival order, each stored as {eventName, params}.
     */
    private final Map<String, List<Object[]>> mEvents = new HashMap<String, List<Object[]>>();
    private boolean mInBackground;

    public StorageManager(PublishingSDKAppInfo appInfo) {
    }

    public synchronized void storeEvent(String agentName, String eventName, JSONObject params) {
        List<Object[]> events = mEvents.get(agentName);
        if (events == null) {
            events = new ArrayList<Object[]>();
            mEvents.put(agentName, events);
        }
        events.add(new Object[]{eventName, params});
    }

    public void flush(AnalyticsAgent agent) {
        List<Object[]> events;
        synchronized (this) {
            // Taking the whole list out under the lock lets other threads keep storing events
            // while this thread calls the agent.
            events = mEvents.remove(agent.getName());
        }

        if (events != null) {
            Log.v(TAG, "flushing " + events.size() + " events of " + agent.getName());
            for (Object[] event : events) {
                agent.validateParams((String) event[0], (JSONObject) event[1]);
                // A declined event goes into a new queue for the next flush, after any events
                // stored in the meantime.
                if (!agent.agentLogEvent((String) event[0], (JSONObject) event[1])) {
                    storeEvent(agent.getName(), (String) event[0], (JSONObject) event[1]);
                }
            }
        }
        // Called even when nothing was queued for this agent.
        agent.flushIsDone();
    }

    public synchronized void clean(String agentName) {
        mEvents.remove(agentName);
    }

    public boolean isInBackground() {
        return mInBackground;
    }

    /**
     * Pause and stop both mark the app as in the background; start and resume clear the flag.
     */
    @Override
    public void onPaused() {
        mInBackground = true;
    }

    @Override
    public void onStop() {
        mInBackground = true;
    }

    @Override
    public void onStart() {
        mInBackground = false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object data) {
        mInBackground = false;
    }
}
