/*
 * Sends analytics calls on to agents it creates by reflection, finding each agent by its exact
 * class name. logEvent tests the target mask against ANALYTICS_TARGET_DELTA_DNA and
 * ANALYTICS_TARGET_TT_ANALYTICS and gives each matching agent its own deep copy of the params.
 * Engagement, customer id and extras go only to the PSDK_CLS_NAME_DELTA_DNA agent, and forgetUser
 * goes only to the PSDK_CLS_NAME_TT_ANALYTICS agent. All agents share one StorageManager, which
 * the constructor registers with the lifecycle manager after the agents are built. Purchase
 * reports fill in "NA" for missing fields and are logged to ANALYTICS_PSDK_INTERNAL_TARGETS.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl implements Analytics, AnalyticsExt, Language {
	
	public static final String PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";
	public static final String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
	
	public static final String TAG = AnalyticsImpl.class.getSimpleName();
	
	/**
	 * Agents that were constructed successfully; a class that fails to load is simply absent, and
	 * lookups for it return null.
	 */
	protected Set<AnalyticsAgent> mAgents;
	protected PublishingSDKAppInfo mAppInfo;
	protected StorageManager mStorageManager;
	protected AnalyticsDelegate mDelegate;
	protected AppLifeCycleMgr mAppLifeCycleMgr;

	protected String mPsdkLanguage;
    /**
     * Read once from the "analytics" section of the platform params and added to every purchase
     * report.
     */
    protected String mGeoCode;

	protected AnalyticsImpl() {}
	
	protected AnalyticsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> platformParams,
            AnalyticsDelegate delegate, AppLifeCycleMgr applifeCycleMgr) {
		mAppInfo = appInfo;
		mAppLifeCycleMgr = applifeCycleMgr;

		mDelegate = delegate;
		mGeoCode = new ConfigurationFetcherHelper(platformParams, "analytics").getString("geoCode");
		mStorageManager = new StorageManager(mAppInfo);
		mAgents = new HashSet<AnalyticsAgent>();

		
		// Both agents receive the same shared StorageManager, so they queue events in one store.
		createAgent(PSDK_CLS_NAME_DELTA_DNA, platformParams);
		createAgent(PSDK_CLS_NAME_TT_ANALYTICS, platformParams);

		mAppLifeCycleMgr.register(mStorageManager);
		
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
		// Install data saved under the cache directory is sent once as an "ApplicationInstalled"
		// event to the TT analytics target.
		final String irFilePath = mAppInfo.getCacheDir() + "/ttpsdk/ir.json"; 
        if(fileUtils.isFileExist(irFilePath)) {
            String irStr = fileUtils.getStringFromFile(irFilePath);
            if(null != irStr && !irStr.isEmpty()) {
                try {
                    JSONObject ir = new JSONObject(irStr);
                    logEvent(ANALYTICS_TARGET_TT_ANALYTICS, "ApplicationInstalled", ir, false, true);
                    // The file is deleted only after the JSON parses, so unparsable content stays
                    // on disk and is read again by the next construction.
                    fileUtils.removeFile(irFilePath);
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse json in - " + irFilePath + ". exception - " + irStr);
                }
            }
        }	
        
        Log.d(TAG,"PSDK FULL VERSION 4.20.1.937.7");
	
	}
	
	/**
	 * Loads the named class and calls its public constructor that takes exactly
	 * (PublishingSDKAppInfo, Map, StorageManager, AppLifeCycleMgr, AnalyticsDelegate). Any failure
	 * is logged and leaves the agent out of mAgents rather than throwing.
	 */
	public void createAgent(String agentName, Map<String, Object> platformParams){
		 AnalyticsAgent agent = null;
		 
		 try {
			Class<?> clasz = Class.forName(agentName);
			Constructor<?> co = clasz.getConstructor(PublishingSDKAppInfo.class, 
					                                 Map.class, 
					                                 StorageManager.class, 
					                                 AppLifeCycleMgr.class,
					                                 AnalyticsDelegate.class);
			agent = (AnalyticsAgent) co.newInstance(mAppInfo, 
					                                platformParams, 
					                                mStorageManager, 
					                                mAppLifeCycleMgr,
					                                mDelegate);
		} catch (ClassNotFoundException e) {
		    Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.getMessage());
		} catch (NoSuchMethodException e) {
            Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.getMessage());
		} catch (InstantiationException e) {
            Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.getMessage());
		} catch (IllegalAccessException e) {
            Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.getMessage());
		} catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.getMessage());
		} catch (InvocationTargetException e) {
            Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.getMessage());
		} catch (Exception e) {
            Log.e(TAG, "failed to create class " + agentName + ". Exception - " + e.getMessage());
        }
		
		if(null != agent) {
			synchronized (this) {
				mAgents.add(agent);
			}
		}	
	}
	
	@Override
	public void logEvent(long analyticsType,
			String event, 
			JSONObject params,
			boolean timed) {
		
		logEvent(analyticsType, event, params, timed, false);	
	}
	
	/**
	 * Each bit of analyticsType is tested on its own, so a mask with both target bits logs to both
	 * agents.
	 */
	@Override
	public void logEvent(long analyticsType,
			String event, 
			JSONObject params,
			boolean timed,
			boolean psdkEvent) {
		
		// analyticsType is a bit mask: 4 selects DeltaDNA, 2 selects TT analytics
		try {
			if( (analyticsType & ANALYTICS_TARGET_DELTA_DNA) == ANALYTICS_TARGET_DELTA_DNA) 
			{
				AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
				if (agent != null)
				{
					  if(null == params) { 
						  params = new JSONObject();
					  }
					  // Each agent gets a separate copy because logEvent in the agent adds keys to
					  // and may rewrite the object it receives; sharing one object would leak one
					  // agent's additions into the other.
					  agent.logEvent(event, new JSONObject(params.toString()), timed, psdkEvent);
				}
			}
			
			if( (analyticsType & ANALYTICS_TARGET_TT_ANALYTICS) == ANALYTICS_TARGET_TT_ANALYTICS) 
			{
				AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
				if (agent != null)
				{
					if(null == params) { 
						params = new JSONObject();
					}
					
					agent.logEvent(event, new JSONObject(params.toString()), timed, psdkEvent);
				}
			}
		
		} catch (JSONException e) {
			// A copy failure stops the call, so a TT analytics target that comes after a failing
			// DeltaDNA copy is not logged either.
			Log.e(TAG, "failed to log event due to json exception - " + e.getMessage());
		}
	}
	
	@Override
	public void endLogEvent(String event, Object eventParams) {
		
		if(!(eventParams instanceof JSONObject) && !(eventParams instanceof Map<?, ?>)) {
			Log.e(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
		}

		if(eventParams instanceof JSONObject) {
			for (AnalyticsAgent agent : mAgents)
			{
				agent.endTimedEvent(event, (JSONObject)eventParams);
			}
		} else {
			
			try {
				// After conversion the call recurses with a JSONObject, so it lands in the first
				// branch and reaches every agent.
				JSONObject params = (!(eventParams instanceof Map<?, ?>)? new JSONObject() : new JSONObject((Map<?, ?>)eventParams));
				endLogEvent(event, params);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean requestEngagement(String eventName, JSONObject eventParameters) {
		AnalyticsAgent delta = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(null != delta) {
		    return delta.requestEngagement(eventName, eventParameters);
		}
		
		return false;
	}
	
	
	@Override
    public void setLanguage(String languageCode) {
        mPsdkLanguage = languageCode;
        // Logs through the analytics service registered in ServiceManager rather than calling this
        // instance directly.
        if(null != ServiceManager.instance().getAnalytics()) {
            try {
                JSONObject params = new JSONObject();
                params.put("Language Code", mPsdkLanguage);
                ServiceManager.instance().getAnalytics().logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, "Selected App Language", params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Returns the first agent whose runtime class name equals cls exactly, so a subclass of that
	 * agent class would not match.
	 */
	public AnalyticsAgent getAgent(String cls) {
		
		AnalyticsAgent agent = null;
		boolean isDone = false;
		for (Iterator<AnalyticsAgent> i = mAgents.iterator(); !isDone && i.hasNext();)
		{
			AnalyticsAgent ta = i.next();
			
			String n = ta.getClass().getName();
			if(n.equals(cls))
			{
				isDone = true;
				agent = ta;
			}
		}
		
		return agent;
	}
	
	@Override
	public String getCustomerUserId()
	{
		String customerUserId = null;
		AnalyticsAgent delta = getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(delta != null)
		{
			customerUserId = delta.getCustomerUserId();
		}
		
		return customerUserId;
	}
	

	@Override
	public void logComplexEvent(String event, JSONObject params) {
		logEvent(ANALYTICS_TARGET_DELTA_DNA, event, params, false);
	}
	
    @Override
    public void logEvent(String event, Map<String, String> params, boolean timed) {
        logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, event, new JSONObject(params), timed);
    }    
    
	@Override
	public void reportPurchase(String payout, String currencyCode, String productId) {
	    report("reportPurchase", payout, currencyCode, productId);
	}
	
	@Override
	public void reportValidPurchase(String payout, String currencyCode, String productId) {
	    report("reportValidPurchase", payout, currencyCode, productId);
	}
	
	/**
	 * Fields that are null become "NA". The experiment name and group come from GlobalData. After
	 * logging, the payout and currency, but not the product id, are passed to the getAppsFlyer()
	 * and getSingular() services when present, even if building the JSON failed.
	 */
	public void report(String eventName, String payout, String currencyCode, String productId) {
        try {
            JSONObject purchaseeResult = new JSONObject();

            purchaseeResult.put("Purchase sum", payout == null ? "NA" : payout);
            purchaseeResult.put("Currency code", currencyCode == null ? "NA" : currencyCode);
            purchaseeResult.put("Product ID", productId == null ? "NA" : productId);
            purchaseeResult.put("Geo", mGeoCode == null ? "NA" : mGeoCode);
            
            String expGroup = getExperimentGroup();
            String expName = getExperimentName();
            purchaseeResult.put("Test Name", expName == null ? "NA" : expName);
            purchaseeResult.put("Test Group", expGroup == null ? "NA" : expGroup);

            logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, purchaseeResult, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(null != ServiceManager.instance().getAppsFlyer()) {
            ServiceManager.instance().getAppsFlyer().reportPurchase(payout, currencyCode);
        }
        
        
        if(null != ServiceManager.instance().getSingular()) {
            ServiceManager.instance().getSingular().reportPurchase(payout, currencyCode);
        }
	}

	@Override
	public void reportPurchaseStatus(String payout, String currencyCode, String productId, String status) {
        try {
            JSONObject purchaseeResult = new JSONObject();

            purchaseeResult.put("Purchase sum", payout == null ? "NA" : payout);
            purchaseeResult.put("Currency code", currencyCode == null ? "NA" : currencyCode);
            purchaseeResult.put("Product ID", productId == null ? "NA" : productId);
            purchaseeResult.put("Geo", mGeoCode == null ? "NA" : mGeoCode);
            // status is put without an "NA" default; JSONObject.put with a null value removes the
            // mapping, so a null status leaves the key out.
            purchaseeResult.put("Status", status);

            logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, "receiptStatus", purchaseeResult, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void addExtras(JSONObject extras) {
	    AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
	    if(null != agent) {
	        agent.addExtras(extras);
	    }
	}

	@Override
	public void removeExtras(String removeKeys) {
	    AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
	    if(null != agent && null != removeKeys) {
	        agent.removeExtras(removeKeys.split(";")); 
	    }
	}


    protected String getExperimentGroup() {
        return ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
    }

    
    protected String getExperimentName() {
        return ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getName();    
    }

    @Override
    public void reportAttributionEvent(Map<String, String> params) {
        Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 1");
        AnalyticsAgent delta = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if(null != delta) {
            Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 2");
            delta.reportAttributionEvent(params);
        }
        AnalyticsAgent ttAnalyticsAgent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
        Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 3");
        if(null != ttAnalyticsAgent) {
            Log.d(TAG, "TC-1838: AnalyticsImpl: reportAttributionEvent 4");
            ttAnalyticsAgent.reportAttributionEvent(params);
        }
    }

    @Override
    public void forgetUser() {
        AnalyticsAgent ttAnalyticsAgent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
        if(null != ttAnalyticsAgent) {
            ttAnalyticsAgent.forgetUser();
        }
    }

}
