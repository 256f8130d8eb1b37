/*
 * Base class for analytics agents. logEvent cleans up the params and keeps timed events in memory
 * until endTimedEvent. Other events are either handed to StorageManager or sent through
 * agentLogEvent, and they fall back to storage when sending fails. Subclasses supply the
 * agent-specific steps through the agent* hooks and getServiceParamKey; the base versions only log
 * an error and return the params, null or false. The constructor registers for lifecycle and
 * configuration-fetch callbacks, so configure runs after each fetch and onStop/onResume drive
 * timed events and re-enabling. mEnabled gates logging, and mStoreEventsMode stays true until
 * endStoredMode flushes storage.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAgent extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {
    
    private static final String TAG = AnalyticsAgent.class.getSimpleName();
    
	protected static final String CONFIG_ANALYTICS = "analytics";
	/**
	 * Holds a timed event's start time in milliseconds inside its stored params; endTimedEvent
	 * removes it before the event is sent.
	 */
	protected static final String TIMED_EVENT_START_TIME_KEY = "psdkAnalyticsTimedEventStartTime";
	protected static final String TIMED_EVENT_DURATION = "eventDuration";

    protected static final String PSDK_EVENT_INTERNAL = "psdkEvent";
    protected static final String TIMED_EVENT_GAME_DURATION = "timeInSession";
    protected static final String TIMED_EVENT_TOTAL_GAME_DURATION = "timeSinceInstall";

	/**
	 * Pending timed events keyed by event name, so starting the same event twice replaces the
	 * earlier params and start time.
	 */
	protected Map<String, JSONObject> mTimedEvents;
	protected boolean mEnabled;
	protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected PublishingSDKAppInfo mAppInfo;
    protected AnalyticsDelegate mDelegate;
	protected boolean mForceFlush;
	
	protected String mKey;
	protected String mPreviousKey;
    protected ConfigurationFetcherHelper mConfig;
	
    protected AnalyticsValidator mValidator;
	
	protected StorageManager mStorageManager;
	/**
	 * While true, non-timed events go to StorageManager instead of agentLogEvent, unless
	 * mForceFlush is set.
	 */
	protected boolean mStoreEventsMode;
	
	protected AnalyticsAgent() {}
	
	/**
	 * Stored mode and mEnabled both start true, so events are queued in storage until a subclass
	 * calls endStoredMode.
	 */
	public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String,Object> params, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
	    mTimedEvents = new HashMap<String, JSONObject>();
	    mValidator = new AnalyticsValidator();
	    mDelegate = delegate;
		mStoreEventsMode = true;
		mAppInfo = appInfo;
		
        mConfig = new ConfigurationFetcherHelper(params, CONFIG_ANALYTICS); 
		mStorageManager = storageManager;
		mEnabled = true;
		mAppLifeCycleMgr = appLifeCycleMgr;
        // Registration is what makes onStop and onResume run for this agent.
        mAppLifeCycleMgr.register(this);
        
        // The fetcher calls onConfigurationFetched, which runs configure for this agent.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}
	
	/**
	 * Does nothing while disabled. A timed event is only remembered here and is sent later by
	 * endTimedEvent, which calls back into this method with timed=false.
	 */
	public void logEvent(String event, JSONObject params, boolean timed, boolean psdkEvent) {
	    if(mEnabled)
        {
            // A null params object becomes an empty one, so later puts and toString calls never
            // see null.
            if (params == null) {
                params = new JSONObject();
            }
            
            // Subclasses may return a different object here; the rest of the method works on
            // whatever is returned.
            params = agentModifyParams(event, params);

            Log.v(getName(), "logEvent called. event - " + event + ", params - " + (params != null ? params.toString() : "null"));
            
            // The internal marker is only added when the caller has not already set it, so an
            // explicit value in params wins over the psdkEvent flag.
            if(false == params.has(PSDK_EVENT_INTERNAL) && psdkEvent)
            {
                try
                {
                    params.put(PSDK_EVENT_INTERNAL, true);
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "error logging timed event. exception - " + e.getMessage());
                }
            }
            
            if (timed)
            {
                try
                {
                    // The start time is written into the same params object that is stored, which
                    // is how endTimedEvent later computes the duration.
                    params.put(TIMED_EVENT_START_TIME_KEY, new DateTime().getMillis());
                    
                    mTimedEvents.put(event, params);
                    
                    Log.v(getName(), "began timed event - " + event+ " with Params : " + params.toString());
                } 
                catch (JSONException e)
                {
                    Log.e(TAG, "error logging timed event. exception - " + e.getMessage());
                }
            }
            else
            {
                // mForceFlush overrides stored mode, so a set flag sends events directly even
                // before endStoredMode.
                if(mStoreEventsMode && !mForceFlush) {
                    mStorageManager.storeEvent(getName(), event, params);
                    Log.v(getName(), "storing event - " + event + " with Params : "+ params.toString());
                }
                else
                {
                    // Validation only logs warnings and works on a copy, so the event is sent
                    // unchanged whatever it reports.
                    validateParams(event, params);

                    // A false return (which the base hook always gives) keeps the event by storing
                    // it instead of dropping it.
                    if(false == agentLogEvent(event, params)) {
                        mStorageManager.storeEvent(getName(), event, params);
                        Log.e(getName(), "failed to log event - " + event + ". storing event.");
                    }
                }
            }
        }
	}
	
	/**
	 * Hook for subclasses to rewrite params before logging. It runs on both the start and the end
	 * of a timed event, because endTimedEvent logs again through logEvent.
	 */
	protected JSONObject agentModifyParams(String event, JSONObject params) {
	    Log.e(getName(), "agentModifyParams called in parent class and was not overridden!");
	    return params;
	}
	
	/**
	 * Hook for subclasses to send one event; returning false makes logEvent store the event.
	 */
	protected boolean agentLogEvent(String event, JSONObject params) {
	    Log.e(getName(), "agentLogEvent called in parent class and was not overridden!");
	    return false;
	}
	
	public void addExtras(JSONObject extras) { }
	public void removeExtras(String[] removeKeys) { }
	
	/**
	 * Merges the closing params into the params saved at start, adds the elapsed seconds, and logs
	 * the result as a normal event. An event that was never started only produces a warning.
	 */
	public void endTimedEvent(String event, JSONObject params)
	{
	    if(mEnabled) {
            if(mTimedEvents.containsKey(event)) {
                
                try {
                    validateParams(event, params);
                    
                    // Removing before the work means a JSONException below still drops the pending
                    // event.
                    JSONObject eventParams = mTimedEvents.remove(event);
                    long startTime = eventParams.getLong(TIMED_EVENT_START_TIME_KEY);
                    eventParams.remove(TIMED_EVENT_START_TIME_KEY);
                    
                    DateTime currentTime = new DateTime();
                    long endTime = currentTime.getMillis();
                    // Elapsed milliseconds become whole seconds by truncation, for example 2500 ms
                    // gives 2.5 and then 2.
                    int timeInseconds = (int)((float)(endTime-startTime)*0.001F);
                    eventParams.put(TIMED_EVENT_DURATION, timeInseconds);
                    
                    // Closing params are copied over the start params, so a key present in both
                    // takes the closing value.
                    if(null != params) {
                        Iterator<?> i = params.keys();
                        
                       while(i.hasNext()) {
                           String key = (String)i.next();
                           
                           eventParams.put(key, params.get(key));
                      }
                    }
                    
                    // The internal marker is taken out and passed as the psdkEvent flag instead,
                    // so logEvent adds it back only when it was true.
                    boolean psdkEvent = eventParams.optBoolean(PSDK_EVENT_INTERNAL, false);
                    eventParams.remove(PSDK_EVENT_INTERNAL);
                    
                    logEvent(event, eventParams, false, psdkEvent);
                } catch (JSONException e) {
                    Log.e(getName(), "internal issue - will not send endLogEvent for event - " + event + ". Exception - " + e.getMessage());
                }
                
               } else {
               Log.w(getName(), "endTimedEvent for event - " + event + ", but the timed event was not begun (by calling logEvent with timed=true).");
             }  
          }
	}
	
    public String getName() {
        return TAG;
    }

    public String getCustomerUserId() {
        Log.e(getName(), "getCustomerUserId called in parent class and was not overridden!");
        return null;
    }

    public boolean requestEngagement(String eventName, JSONObject eventParameters) {
        Log.e(getName(), "requestEngagement called in parent class and was not overridden!");
        return false;
    }
    
    public void reportAttributionEvent(Map<String, String> params) {
        Log.e(getName(), "reportAttributionEvent called in parent class and was not overridden!");
    }
	 
    public void forgetUser() {
        Log.e(getName(), "forgetUser called in parent class and was not overridden!");
    }
    
    protected String getServiceParamKey() {
        Log.e(getName(), "getServiceParamKey called in parent class and was not overridden!");
        return null;
    }
    
	@Override
	public void onConfigurationFetched(boolean success) {
        configure(success);
	}
	
	/**
	 * Reads this agent's section of the configuration under getServiceParamKey. A missing section
	 * changes nothing; otherwise an empty "key" disables the agent and a non-empty one enables it
	 * only if agentConfigure returns true.
	 */
	protected void configure(boolean shouldUpdateConfigIfPossible) {
	    JSONObject config  = mConfig.getJSONObject(getServiceParamKey());

	    if(null != config) {
	        try {
	            // mPreviousKey is overwritten even when reading the new key fails, in which case
	            // mKey keeps its old value.
	            mPreviousKey = mKey;
	            mKey = config.getString("key");
	        } catch (JSONException e) {
	            Log.e(getName(), "failed to parse key. exception - " + e.getMessage());
	        } 

	        // A null key, meaning none was ever read, leaves mEnabled as it was.
	        if(null != mKey) {
	            if(mKey.isEmpty()) { 
	                Log.v(getName(), "key in configuration is empty, disabling agent.");
	                mEnabled = false;
	                onAgentDisabled();
	            } else {
	                mEnabled = agentConfigure(shouldUpdateConfigIfPossible);
	            }
	        }

	        // A disabled agent drops its queued events from storage, because it would never flush
	        // them.
	        if(!mEnabled) {
	            mStorageManager.clean(getName());
	        }
	    }
	}

    protected boolean agentConfigure(boolean shouldUpdateConfigIfPossible) {
        Log.e(getName(), "agentConfigure called in parent class and was not overridden!");
        return false;
    }

    /**
     * Hook for subclasses, called only when an empty key disables the agent.
     */
    protected void onAgentDisabled() {    
    }   
    
    protected PSDKTimeManager getPsdkTimeManager() {
        return ServiceManager.instance().getPsdkTimeManager();
    }
	
    /**
     * Ends every pending timed event when the app stops, so each is sent with its duration so far.
     * The stored params are passed as the closing params, so they merge into themselves.
     */
    public void onStop() {
        String key;
        JSONObject value;
        // Iterates over a copy of the key set because endTimedEvent removes entries from
        // mTimedEvents during the loop.
        for(Iterator<String> iter = new ArrayList<String>(mTimedEvents.keySet()).iterator(); iter.hasNext();) {
            key = iter.next();
            value = mTimedEvents.get(key);
            endTimedEvent(key, value);
        }
        mTimedEvents.clear();         
    }

    /**
     * A disabled agent is enabled again, in stored mode, only on an app restart or a new session;
     * other resume states leave it as it is.
     */
    public void onResume(AppLifeCycleResumeState resumeState, Object data) {
        if((resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP || resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) && !mEnabled) {
            mEnabled = true;
            mStoreEventsMode = true;
        }
    }
    
    public void onConnectivityChanged() {
    }
    
	/**
	 * Switches to direct sending and asks StorageManager to flush this agent's queued events.
	 */
	protected void endStoredMode()
	{
		mStoreEventsMode = false;
		mStorageManager.flush(this);
	}
	
	protected void flushIsDone()
	{
	}

	
	/**
	 * Validation runs on a deep copy made through toString, so changes made by agentValidateParams
	 * or the validator never reach the params that are sent.
	 */
	protected void validateParams(String event, JSONObject params )
	{
		try {
			JSONObject temp = new JSONObject(params.toString());
			agentValidateParams(event, temp);
			mValidator.validateParams(temp);
		} catch (JSONException e) {
			Log.e(getName(),"faled to parse params json. Exception - " + e.getMessage());
		}
	}
	
	/**
	 * Hook for subclasses to check or adjust the copy before the shared validator sees it.
	 */
	protected void agentValidateParams(String event, JSONObject params) {
		
	}
}
