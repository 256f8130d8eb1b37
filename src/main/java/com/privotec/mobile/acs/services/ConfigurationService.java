/*
 * Holds the app's configuration as one JSON object, built from a bundled local config file and
 * then overlaid, key by key, with downloaded remote files cached in the cache directory.
 * internalInit loads the local file, merges the cached remote files and starts watching
 * connectivity. fileLoaded and fileDoesNotExists mark each remote file as handled. Once every
 * required file is handled, updateConfig rebuilds the object from the local file plus the
 * temporary downloads, notifies the activity handler and starts a timer. When the timer fires, the
 * temporary files are renamed over the cached ones. Reads and writes of the shared object mostly
 * go through syncObject.
 */
package com.privotec.mobile.acs.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ConfigurationService {
	/**
	 * Because this is null, every getter below returns null when its key is missing.
	 */
	protected static final String INVALID_VALUE = null;
	private Handler activityHandler = null;
	@Inject private ApplicationService applicationService = null;
	@Inject private UtilsService utilsService = null;
	/**
	 * Stays null until addLocalConfigFile parses a file; every accessor dereferences it, so
	 * internalInit must have run first.
	 */
	protected JSONObject jObj = null;
	protected String localConfigFilePath = "config.json";
	protected String globalExternalConfigFilePath = "/globalExternalConfig.json";
	protected String specificExternalConfigFilePath = "/specificExternalConfig.json";
	protected String globalExternalConfigFilePathUS = "/globalExternalConfigUS.json";
	protected String specificExternalConfigFilePathUS = "/specificExternalConfigUS.json";
	protected String tmpGlobalExternalConfigFilePath = "/tmpGlobalExternalConfig.json";
	protected String tmpSpecificExternalConfigFilePath = "/tmpSpecificExternalConfig.json";
	protected String tmpGlobalExternalConfigFilePathUS = "/tmpGlobalExternalConfigUS.json";
	protected String tmpSpecificExternalConfigFilePathUS = "/tmpSpecificExternalConfigUS.json";
	protected String promotionFilePath = "/promotion.json";

	/**
	 * Set by fileLoaded or fileDoesNotExists and checked together in updateConfig; the US pair
	 * only counts when US is true.
	 */
	boolean gotGlobalExternalConfig = false;
	boolean gotSpecificExternalConfig = false;
	boolean gotGlobalExternalConfigUS = false;
	boolean gotSpecificExternalConfigUS = false;
	boolean gotAllConfigs = false;

	/**
	 * The remote file names above begin with "/", so they are appended directly to this path.
	 */
	protected String cacheDir = null;

	private BaseActivity mainActivity = null;
	@Inject private LanguageService languageService = null;
	boolean observe = true;
	/**
	 * Overwritten from the device time zone in internalInit and loadExteranlConfigFiles; it
	 * decides whether the US variants are loaded, waited for and swapped.
	 */
	private boolean US = true;
	
	/**
	 * Milliseconds left before the pending swap of temporary files; the connectivity receiver
	 * reduces it while the device is offline.
	 */
	protected int remainingTotalTime = 10000;
	protected long startTime = 0;
	/**
	 * Lock guarding jObj; get is called from inside other synchronized blocks, which works because
	 * Java monitors are reentrant.
	 */
	private final Object syncObject = new Object();

	public void setHandler(Handler activityHandler)
	{
		this.activityHandler = activityHandler;
	}
	
	public void setMainActivity(BaseActivity activity)
	{
		this.mainActivity = activity;
	}

	/**
	 * Returns the value for name as a string, or null if the key is absent.
	 */
	public String get(String name) 
	{
		String val = INVALID_VALUE;
		
		synchronized(syncObject)
		{
		
			try 
			{ 
				val = (String) jObj.getString(name);
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}
		
		return val;
	}
	
	/**
	 * Overwrites any existing value; a JSONException from put is swallowed, so a failed write
	 * leaves no sign.
	 */
	public void set(String name, String value) 
	{
		synchronized(syncObject)
		{
		
			try 
			{ 
				jObj.put(name, value);
			}
			catch (JSONException jsonex) 
			{
				
			}
		}
	}
	
	/**
	 * Returns null unless "store" is exactly "google" or "amazon" and a bundle ID is available;
	 * for example store "google" with ID "a.b" gives the Play Store page URL for id a.b.
	 */
	public String getApplicationLink() 
	{
		synchronized(syncObject)
		{
		
			String applicationLink= null;
			String store = get("store");
			String bundleID = DI.getRootInjector().getInstance(RepositoryService.class).getBundleID();
			
			if(store != null && bundleID != null)
			{
				if(store.equals("google"))
				{
					applicationLink = "https://play.google.com/store/apps/details?id=" + bundleID;
				}
				else if(store.equals("amazon"))
				{
					applicationLink =  "http://www.amazon.com/gp/mas/dl/android?p=" + bundleID;
				}
			}
	
			return applicationLink;
		}
	}

	public String getRootArtifactFQN() 
	{
		String rootArtifactFQN = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				rootArtifactFQN = jObj.getString("rootArtifactFQN");
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}

		return rootArtifactFQN;
	}

	public String getS3ConfigPath() 
	{
		String configPath = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				configPath = jObj.getString("s3ConfigPath");
			}
			catch (JSONException e) 
			{
				// Unlike the other getters, a missing key yields this fixed default rather than
				// null.
				return "com.privotec.config";
			}
		}

		return configPath;
	}

	/**
	 * A missing key leaves bucketName null, and the result is then returned without the rewrite
	 * below.
	 */
	public String getS3BucketName() 
	{
		String bucketName = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				bucketName = jObj.getString("s3BucketName");
			}
			catch (JSONException e) 
			{
			}
			
			// For a name containing the 27-character prefix, the platform and store are inserted
			// right after it; if the store key is missing, "google" is used.
			if(bucketName != null && bucketName.contains("com.privotec.books.content."))
			{
				String store = get("store");
				if(store == null)
				{
					mainActivity.log("ERROR - Configuration services: cannot find store");
					store = "google";				
				}
				
				// Cuts at index 27, so the prefix must start the name; for example
				// "com.privotec.books.content.xyz" with store "google" becomes
				// "com.privotec.books.content.android.google.xyz".
				bucketName = bucketName.substring(0, 27)+"android."+store+"."+bucketName.substring(27);
			}
		}

		return bucketName;	
	}

	public String getS3Endpoint() 
	{
		String endPoint = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				endPoint = jObj.getString("s3Endpoint");
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}

		return endPoint;
	}

	public String getCdnEndpoint() 
	{
		String endPoint = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				endPoint = jObj.getString("cdnEndpoint");
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}

		return endPoint;
	}

	public String getAwsAccessKey() 
	{
		String accessKey = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				accessKey = jObj.getString("awsAccessKey");
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}

		return accessKey;
	}

	/**
	 * Copies s into a buffer and replaces one character; pos must be within the string or
	 * setCharAt throws.
	 */
	public static String replaceCharAt(String s, int pos, char c) {
		  StringBuffer buf = new StringBuffer( s );
		  buf.setCharAt( pos, c );
		  return buf.toString();
		}


	/**
	 * Returns the stored key as is unless "encrypted" is "1"; in that case the letter case of the
	 * characters at indexes 1, 3, 5 and 8 is toggled before returning.
	 */
	public String getAwsSecretKey() 
	{
		String secretKey = INVALID_VALUE;

		synchronized(syncObject)
		{

			boolean encrypted = false;

			try
			{
				// A missing "encrypted" key leaves the flag false, so the stored value is returned
				// unchanged.
				encrypted = jObj.getString("encrypted").equals("1");

			}
			catch(JSONException jsonException)
			{

			}

			if(encrypted==false)
			{
				try 
				{ 
					secretKey = (String) jObj.getString("awsSecretKey");
				}
				catch (JSONException e) 
				{
					return INVALID_VALUE;
				}
				return secretKey;
			}
			else
			{
				try 
				{ 
					secretKey = (String) jObj.getString("awsSecretKey");
				}
				catch (JSONException e) 
				{
					return INVALID_VALUE;
				}
				
				// A non-empty key must have at least nine characters, since index 8 is read.
				if(secretKey != null && !secretKey.isEmpty())
				{
					String newS1 = secretKey;
					if(Character.isUpperCase(newS1.charAt(1)))
						newS1 = replaceCharAt(newS1, 1, Character.toLowerCase(newS1.charAt(1)));
					else
						newS1 = replaceCharAt(newS1, 1, Character.toUpperCase(newS1.charAt(1)));
					
					String newS2 = newS1;
					if(Character.isUpperCase(newS2.charAt(3)))
						newS2 = replaceCharAt(newS2, 3, Character.toLowerCase(newS2.charAt(3)));
					else
						newS2 = replaceCharAt(newS2, 3, Character.toUpperCase(newS2.charAt(3)));
	
					String newS3 = newS2;
					if(Character.isUpperCase(newS3.charAt(5)))
						newS3 = replaceCharAt(newS3, 5, Character.toLowerCase(newS3.charAt(5)));
					else
						newS3 = replaceCharAt(newS3, 5, Character.toUpperCase(newS3.charAt(5)));
	
					String newS4 = newS3;
					if(Character.isUpperCase(newS4.charAt(8)))
						secretKey = replaceCharAt(newS4, 8, Character.toLowerCase(newS4.charAt(8)));
					else
						secretKey = replaceCharAt(newS4, 8, Character.toUpperCase(newS4.charAt(8)));

				}
			}
		}
		
		return secretKey;
	}

	/**
	 * True only when the value is exactly "yes"; a missing key returns false.
	 */
	public boolean isInAppPurchaseDebug() 
	{
		boolean val;

		try 
		{ 
			val = ((String) jObj.getString("inAppPurchaseDebug")).equals("yes");
		}
		catch (JSONException e) 
		{
			System.out.println("ConfigurationServoce.isInAppPurchaseDebug: missing inAppPurchaseDebug value, return false");
			return false;
		}

		return val;
	}


	public boolean isLazyLoading() 
	{
		boolean val;

		try 
		{ 
			val = jObj.getString("lazyLoading").equals("yes");
		}
		catch (JSONException e) 
		{
			System.out.println("ConfigurationServoce.isInAppPurchaseDebug: missing lazyLoading value, return false");
			return false;
		}

		return val;
	}

	public String getOrientation() 
	{
		String value = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				value = jObj.getString("orientation");
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}

		return value;
	}

	
	/**
	 * A null orientation compares false, because equals is called on the literal.
	 */
	public boolean isLandscapeOrientation() 
	{
		return ("landscape".equals(getOrientation()));
	}


	public String getPromotionConfigPath() 
	{
		String value = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				value = jObj.getString("promotionConfigPath");
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}

		return value;
	}

	public String getSpecificConfigPath() 
	{
		String value = INVALID_VALUE;

		synchronized(syncObject)
		{
			try 
			{ 
				value = jObj.getString("specificConfigPath");
			}
			catch (JSONException e) 
			{
				return INVALID_VALUE;
			}
		}

		return value;
	}

	/**
	 * Always reports online; no state is consulted.
	 */
	public boolean isOffline() {
		return false;
	}
	
	/**
	 * Guice calls this method after field injection, so applicationService, utilsService and
	 * languageService are set by then.
	 */
	@Inject
	public void internalInit()
	{
		CopaHelper copaHelper = new CopaHelper();
		US = copaHelper.isUS();
		
		// cacheDir must be set before addRemoteConfigFiles builds its file paths.
		cacheDir = applicationService.getCacheDirPath();
		// The local file is loaded first because it creates jObj; the remote files then overwrite
		// matching keys.
		addLocalConfigFile();
		addRemoteConfigFiles(true);
		if(utilsService.hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE ))
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Sets the starting connectivity state the receiver compares against; if neither
			// network is connected or disconnected, the default false stays.
			if(mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.CONNECTED ||
				wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED )
			{
				lastIsConnected = true;
			}
			else if(mobileNetwork != null && mobileNetwork.getState() == NetworkInfo.State.DISCONNECTED ||
				wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.DISCONNECTED)
			{
				lastIsConnected = false;
			}
						
			// The receiver is registered only when the permission exists; without it, no pause or
			// resume of the swap timer ever happens.
			IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			applicationService.getContext().registerReceiver(mConnReceiver, intentFilter);
		}
		else
		{
			Log.e("Network permission error", "No ACCESS_NETWORK_STATE permission");
		}
		
	}
	
	/**
	 * Replaces jObj with a freshly parsed object, which discards any keys merged earlier; callers
	 * must re-add remote files afterwards.
	 */
	public void addLocalConfigFile()
	{		
		try 
		{
			String language = languageService.getPreferredLanguage(false);
			InputStream is = null;
			String configFile = null;
				
			if(language !=null && !language.equals("en"))
			{
				// Use the language-specific config when the preferred language isn't English
				configFile = "language/"+language+"/"+localConfigFilePath;
				try
				{
					is = applicationService.getContext().getAssets().open(configFile);
					
					if (is != null) 
					{
						String fileContent = IOUtils.toString(is);
						// A language-specific file that parses returns right away, so the default
						// file is not read.
						jObj = new JSONObject(fileContent);
						is.close();
						return;
					}
				}
				catch(IOException io)
				{
					// Fallthrough for English fallback
				}
			}
			
			is = applicationService.getContext().getAssets().open(localConfigFilePath);
			if(is == null)
			{
				URL configURL = getClass().getClassLoader().getResource(localConfigFilePath);
				if(configURL != null)
				{ 
					is = configURL.openStream();
				}
			}
		
			if (is != null) 
			{
				String fileContent = IOUtils.toString(is);
				// If parsing fails, the exception is caught below and jObj keeps its previous
				// value, which may still be null.
				jObj = new JSONObject(fileContent);
			} 
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		if(jObj == null)
		{
			mainActivity.log("********* Bad local config! *********");
		}
	}
	
	/**
	 * Order matters: later files overwrite keys from earlier ones, so US files override the global
	 * and specific files, and promotion overrides all.
	 */
	public void addRemoteConfigFiles(boolean includePromotion)
	{
		loadAndAddToMap(cacheDir+globalExternalConfigFilePath);
		loadAndAddToMap(cacheDir+specificExternalConfigFilePath);
		if(US)
		{
			loadAndAddToMap(cacheDir+globalExternalConfigFilePathUS);
			loadAndAddToMap(cacheDir+specificExternalConfigFilePathUS);
		}
		if(includePromotion)
			loadAndAddToMap(cacheDir+promotionFilePath);
	}
	
	/**
	 * Same order as addRemoteConfigFiles but reads the temporary downloads, which still hold the
	 * newest data before the timer renames them.
	 */
	public void addTmpRemoteConfigFiles(boolean includePromotion)
	{
		loadAndAddToMap(cacheDir+tmpGlobalExternalConfigFilePath);
		loadAndAddToMap(cacheDir+tmpSpecificExternalConfigFilePath);
		if(US)
		{
			loadAndAddToMap(cacheDir+tmpGlobalExternalConfigFilePathUS);
			loadAndAddToMap(cacheDir+tmpSpecificExternalConfigFilePathUS);
		}
		if(includePromotion)
			loadAndAddToMap(cacheDir+promotionFilePath);
	}
	
	/**
	 * Merges every top-level key of a JSON file into jObj as a string, replacing existing values.
	 */
	public void loadAndAddToMap(String fileName) 
	{
		File f = new File(fileName);
		
		// An absent file is not an error; nothing is merged and nothing is logged.
		if(!f.exists())
			return;
		
		try
		{
			String fileData = FileUtils.readFileToString(f);

			JSONObject newObject = new JSONObject(fileData);	
			Iterator<String> keys = newObject.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				String value = (String) newObject.getString(key);
				// Keys are put one at a time, so a failure midway leaves the earlier keys already
				// merged.
				jObj.put(key, value);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(mainActivity != null)
				mainActivity.log("********* Bad remote config! *********");
		}
    }

	/**
	 * Maps a downloaded remote path to its flag and calls updateConfig; for example with
	 * s3ConfigPath "cfg" and specificConfigPath "abc", "cfg/abc.json" marks the specific file and
	 * "cfg/abcUS.json" the US one.
	 */
	public void fileLoaded(String path)
	{
		if(!observe)
		{
			return;
		}

		String s3ConfigPath = getS3ConfigPath();
		String specificConfigPath = getSpecificConfigPath();
		String promotionConfigPath = getPromotionConfigPath();

		if( path.equals(s3ConfigPath+globalExternalConfigFilePath ))
		{
			gotGlobalExternalConfig = true;
			updateConfig();
		}
		else if(specificConfigPath != null && path.equals(s3ConfigPath+"/"+specificConfigPath+".json" ))
		{
			gotSpecificExternalConfig = true;
			updateConfig();
		}
		else if( path.equals(s3ConfigPath+globalExternalConfigFilePathUS ))
		{
			gotGlobalExternalConfigUS = true;
			updateConfig();
		}
		else if(specificConfigPath != null && path.equals(s3ConfigPath+"/"+specificConfigPath+"US.json" ))
		{
			gotSpecificExternalConfigUS = true;
			updateConfig();
		}
		else if (promotionConfigPath != null && path.equals(promotionConfigPath+promotionFilePath))
		{
			// Once the promotion file arrives, observe turns false and later notifications are
			// ignored until loadExteranlConfigFiles resets it.
			observe = false;
			loadAndAddToMap(cacheDir+promotionFilePath);
		}
	}

	/**
	 * Treats a missing remote file as handled, so updateConfig can still complete, and deletes the
	 * cached copy so stale values are not merged again.
	 */
	public void fileDoesNotExists(String path)
	{
		if(!observe)
		{
			return;
		}

		String s3ConfigPath = getS3ConfigPath();

		RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);

		String specificConfigPath = getSpecificConfigPath();
		String promotionConfigPath = getPromotionConfigPath();

		if( path.equals(s3ConfigPath+globalExternalConfigFilePath ))
		{
			gotGlobalExternalConfig = true;
			repositoryService.deleteFile(cacheDir+globalExternalConfigFilePath);
			updateConfig();
		}
		else if(specificConfigPath != null && path.equals(s3ConfigPath+"/"+specificConfigPath+".json" ))
		{
			gotSpecificExternalConfig = true;
			repositoryService.deleteFile(cacheDir+specificExternalConfigFilePath);
			updateConfig();
		}
		else if( path.equals(s3ConfigPath+globalExternalConfigFilePathUS ))
		{
			gotGlobalExternalConfigUS = true;
			repositoryService.deleteFile(cacheDir+globalExternalConfigFilePathUS);
			updateConfig();
		}
		else if(specificConfigPath != null && path.equals(s3ConfigPath+"/"+specificConfigPath+"US.json" ))
		{
			gotSpecificExternalConfigUS = true;
			repositoryService.deleteFile(cacheDir+specificExternalConfigFilePathUS);
			updateConfig();
		}
		else if (promotionConfigPath != null && path.equals(promotionConfigPath+promotionFilePath))
		{
			repositoryService.deleteFile(cacheDir+promotionFilePath);
			observe = false;
		}
	}

	public boolean gotAllConfigurationFiles()
	{
		return gotAllConfigs;
	}

	/**
	 * Runs only once all needed flags are set: two when US is false, four when it is true.
	 */
	public void updateConfig()
	{
		if(
				(US == false && gotGlobalExternalConfig && gotSpecificExternalConfig) ||
				(US == true && gotGlobalExternalConfig && gotSpecificExternalConfig && gotGlobalExternalConfigUS && gotSpecificExternalConfigUS))
		{
			gotAllConfigs = true;
			
			get("adKey");
			
			synchronized(syncObject)
			{
						
				// Rebuilding inside the lock keeps readers from seeing a half-merged object; the
				// promotion file is excluded here.
				jObj = new JSONObject();
	            addLocalConfigFile();
	            addTmpRemoteConfigFiles(false);
				
			}


			Message msg1 = new Message();
			msg1.what = 13;
			activityHandler.sendMessage(msg1);
			
			// Starts the delayed swap; startTime and swapPending let the connectivity receiver
			// pause and resume this timer.
			startTime = System.currentTimeMillis();
			swapPending = true;
			timerHandler.postDelayed(timerRunnable, remainingTotalTime);
			
			Message msg2 = new Message();
			msg2.what = 16;
			activityHandler.sendMessage(msg2);
		}
	}


	/**
	 * Copies the "adsConfig" object into a map with each value converted by toString; on error the
	 * map returned may be empty or partly filled.
	 */
	public Map<String, String> getAdsConfig() 
	{
		Map<String, String> adsConfigMap = new HashMap<String, String>();

		try 
		{
			JSONObject adsConfigObject =  jObj.getJSONObject("adsConfig");
			Iterator<?> keys = adsConfigObject.keys();

			while(keys.hasNext()) 
			{
				String key = (String)keys.next();
				adsConfigMap.put(key,  adsConfigObject.get(key).toString());
			}

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();

			mainActivity.log("********* There was a problem with the ads section in config.json! *********");
		}

		return adsConfigMap;
	}
	
	/**
	 * Constructed with the service, so it posts to the Looper of the thread that creates this
	 * singleton.
	 */
	Handler timerHandler = new Handler();
	private boolean swapPending = false;

	/**
	 * Replaces each cached remote file with its temporary download: the old file is deleted first,
	 * then the temporary one is renamed; return values of delete and renameTo are not checked.
	 */
	Runnable timerRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
            swapPending = false;
            File globalExFile = new File(cacheDir + globalExternalConfigFilePath);
            File specificExFile = new File(cacheDir + specificExternalConfigFilePath);
            globalExFile.delete();
            specificExFile.delete();
            
            File tmpGlobalExFile = new File(cacheDir + tmpGlobalExternalConfigFilePath);
            File tmpSpecificExFile = new File(cacheDir + tmpSpecificExternalConfigFilePath);
            tmpGlobalExFile.renameTo(globalExFile);
            tmpSpecificExFile.renameTo(specificExFile);
            
            if(US)
            {
            	File globalExFileUS = new File(cacheDir + globalExternalConfigFilePathUS);
                File specificExFileUS = new File(cacheDir + specificExternalConfigFilePathUS);
                globalExFileUS.delete();
                specificExFileUS.delete();
                
                File tmpGlobalExFileUS = new File(cacheDir + tmpGlobalExternalConfigFilePathUS);
                File tmpSpecificExFileUS = new File(cacheDir + tmpSpecificExternalConfigFilePathUS);
                tmpGlobalExFileUS.renameTo(globalExFileUS);
                tmpSpecificExFileUS.renameTo(specificExFileUS);
            }
		}

	};
	
	private boolean lastIsConnected = false;
	/**
	 * Pauses the swap timer while offline and resumes it with the time left; for example, losing
	 * the connection 4000 ms into a 10000 ms wait leaves 6000 ms, which are posted again on
	 * reconnect.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        boolean currentNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, 
	                false);

			if(currentNoConnectivity)
			{
				// Only a change from connected to disconnected while a swap is pending reduces the
				// remaining time.
				if(lastIsConnected == true && swapPending)
				{
					long currentNow = System.currentTimeMillis();
					long diff = currentNow - startTime;
			        remainingTotalTime -= diff;
			        timerHandler.removeCallbacks(timerRunnable);
				}
			}
			else
			{
				if(lastIsConnected == false && swapPending)
				{
					long currentNow = System.currentTimeMillis();
		            startTime = currentNow;
		            timerHandler.postDelayed(timerRunnable, remainingTotalTime);
				}
			}	    
			// Stores the current state for comparison with the next broadcast.
			lastIsConnected = !currentNoConnectivity;
	    }
	};
	
	/**
	 * Resets every flag and re-enables observe before a new round of downloads; the US decision is
	 * taken again from the current time zone.
	 */
	public void loadExteranlConfigFiles()
	{
		CopaHelper copaHelper = new CopaHelper();
		US = copaHelper.isUS();
		gotGlobalExternalConfig = false;
		gotSpecificExternalConfig = false;
		gotGlobalExternalConfigUS = false;
		gotSpecificExternalConfigUS = false;
		gotAllConfigs = false;
		observe = true;
		
		getS3ConfigPath();
		try 
		{ 
			// With no "specificConfigPath" key, no path can ever match the specific file, so it is
			// marked as handled at once.
			jObj.getString("specificConfigPath");
		}
		catch (JSONException e) 
		{
			gotSpecificExternalConfig = true;
		}

	}
}
