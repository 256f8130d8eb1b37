/*
 * Models one promotion ad unit read from JSON. fromJson copies the JSON, loads the persisted
 * impression and click counts for the unit's id from SharedPreferences, checks the mandatory keys,
 * builds the creative sets and refreshes the installed flag. startDownload draws creative sets by
 * weighted lottery, in a priority tier chosen from the total impressions, until one downloads. The
 * click and impression counters are written back to SharedPreferences and compared with their
 * limits by isExpired and shouldShow. Subclasses change validation through selectiveConfigure and
 * the creative set type through createCreativeSet.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {

    final static public String AD_UNIT_BUNDLE_ID = "bundleId";
    final static public String AD_UNIT_ID = "adUnitId";
    final static public String AD_UNIT_TYPE = "type";
    final static public String AD_UNIT_PRIORITY = "priority";
    final static public String AD_UNIT_MIN_OS = "minOS";
    final static public String AD_UNIT_SHOW_EVEN_IF_INSTALLED = "showEvenIfInstalled";
    final static public String AD_UNIT_SHOW_ON_PURCHASED_AD = "showOnPurchasedApp";
    final static public String AD_UNIT_MAX_IMPRESSIONS = "maxImpressions";
    final static public String AD_UNIT_MAX_CLICKS = "maxClicks";
    final static public String AD_UNIT_INSTALLED = "installed";
    final static public String AD_UNIT_SELECTED = "selected";
    final static public String AD_UNIT_URL = "url";
    final static public String AD_UNIT_VERSION = "version";
    final static public String AD_UNIT_DATA_KEY = "adUnitGatheredData";
    final static public String AD_UNIT_DATA_IMPRESSIONS = "impressions";
    final static public String AD_UNIT_DATA_CLICKS = "clicks";
    final static public String AD_UNIT_CREATIVE_SETS = "creativeSets";
    final static public String AD_UNIT_PRIORITY_SWITCH = "switchPriorities";

    protected static final String TAG = AdUnit.class.getSimpleName();

    protected PublishingSDKFileUtils mFileUtils;
    protected PublishingSDKAppInfo mAppInfo;
    /**
     * A HashSet, so iteration order is unspecified. This matters for verifyOnDisk and for the
     * order of the lottery's cumulative ranges.
     */
    protected Set<CreativeSet> mCreativeSet;
    /**
     * A private copy made in fromJson. toJson writes into this same object, so toJson needs a
     * successful fromJson first.
     */
    protected JSONObject mJson;
    protected String mAdUnitId;
    protected String mType;
    protected String mBundleId;
    protected String mUrl;
    protected int mPriority;
    protected int mMaxImpressions;
    protected int mMaxClicks;
    protected int mMinSDK;
    protected boolean mShowEvenIfInstalled;
    protected boolean mShowOnPurchasedApp;
    protected boolean mInstalled;
    protected boolean mSelected;
    /**
     * Lifetime totals loaded from and saved to SharedPreferences, not reset by fromJson.
     */
    protected int mTotalImpressions;
    protected int mTotalClicks;
    /**
     * Impression counts that decide when the lottery moves to the next priority tier. An empty
     * array keeps every draw on tier 1.
     */
    protected int[] mPrioritySwitch;

    /**
     * Leaves mAppInfo, mCreativeSet and mFileUtils null, so a subclass using it must assign them
     * before fromJson runs.
     */
    protected AdUnit() {
        // do not let client get instantiation without specifying pointer to app info
    }

    public AdUnit(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
        mCreativeSet = new HashSet<>();
        mFileUtils = new PublishingSDKFileUtils();
    }

    /**
     * Called by fromJson after the common fields are read. The base rule needs a non-empty
     * bundleId or url, with showEvenIfInstalled defaulting to false and showOnPurchasedApp to
     * true. AdUnitIAP replaces this check entirely.
     */
    protected boolean selectiveConfigure(ConfigurationFetcherHelper helper) {

        mShowEvenIfInstalled = helper.getBool(AD_UNIT_SHOW_EVEN_IF_INSTALLED, false);
        mShowOnPurchasedApp = helper.getBool(AD_UNIT_SHOW_ON_PURCHASED_AD, true);

        mBundleId = helper.getString(AD_UNIT_BUNDLE_ID);
        mUrl = helper.getString(AD_UNIT_URL);
        if ((mBundleId == null || mBundleId.isEmpty())  && (mUrl == null || mUrl.isEmpty())) {
            Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_BUNDLE_ID + " or " + AD_UNIT_URL);
            return false;
        }

        return true;
    }

    public boolean fromJson(JSONObject json) {
        try {
            // Clearing first makes a repeated fromJson replace the creative sets instead of adding
            // to them.
            mCreativeSet.clear();
            // The string round trip gives an independent copy, so later puts in toJson do not
            // touch the caller's object.
            mJson = new JSONObject(json.toString());
            ConfigurationFetcherHelper fetcherHelper = new ConfigurationFetcherHelper(mJson, null);
            mAdUnitId = fetcherHelper.getString(AD_UNIT_ID);
            if(mAdUnitId == null || mAdUnitId.isEmpty()){
                Log.e(TAG, "content.json do not contain the mandatory key: "+AD_UNIT_ID);
                return false;
            }

            // Must follow the id check, because the preferences file name is built from mAdUnitId.
            // It runs before the type check, so counts are loaded even if parsing then fails.
            retrieveAdUnitData();

            mType = fetcherHelper.getString(AD_UNIT_TYPE);
            if(mType == null || mType.isEmpty()){
                Log.e(TAG, "content.json do not contain the mandatory key: type");
                return false;
            }

            mPriority = fetcherHelper.getInt(AD_UNIT_PRIORITY, 1);
            mMinSDK = fetcherHelper.getInt(AD_UNIT_MIN_OS, 15);
            mMaxImpressions = fetcherHelper.getInt(AD_UNIT_MAX_IMPRESSIONS, 1000);
            mMaxClicks = fetcherHelper.getInt(AD_UNIT_MAX_CLICKS, 1000);

            if(!selectiveConfigure(fetcherHelper))
                return false;

            JSONArray switchPrioritiesArray = fetcherHelper.getJSONArray(AD_UNIT_PRIORITY_SWITCH);

            if (switchPrioritiesArray != null) {
                // Any non-integer entry discards the whole array, so the unit falls back to tier 1
                // rather than using a partial list.
                mPrioritySwitch = new int[switchPrioritiesArray.length()];

                for(int i = 0; i < switchPrioritiesArray.length(); i++){
                    try {
                        mPrioritySwitch[i] = switchPrioritiesArray.getInt(i);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse prioritySwitch object for adUnit - " + mAdUnitId + ". will always be on priority 1.");
                        mPrioritySwitch = new int[0];
                        break;
                    }
                }
            } else {
                mPrioritySwitch = new int[0];
            }

            JSONArray creativeSetArray = fetcherHelper.getJSONArray(AD_UNIT_CREATIVE_SETS);
            if(creativeSetArray == null || creativeSetArray.length() == 0) {
                Log.w(TAG, "adUnit with id - "+ mAdUnitId +" did not contain any creative sets.");
                return false;
            }
            // The md5 text is read once per unit from the cache folder named by the id and given
            // to every creative set.
            String jsonMD5 = mFileUtils.getStringFromFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/"+ mAdUnitId+"/md5.txt");

            for(int creativeSetIndex = 0; creativeSetIndex<creativeSetArray.length(); creativeSetIndex++) {
                CreativeSet creativeSet = createCreativeSet();

                // Creative sets that fail to parse are dropped silently. fromJson still returns
                // true even if none are added.
                if(creativeSet.fromJson(creativeSetArray.getJSONObject(creativeSetIndex), jsonMD5)) {
                    mCreativeSet.add(creativeSet);
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: "+e.getMessage());
            return false;
        }

        updateInstalledStatus();
        return true;
    }

    public void updateInstalledStatus(){
        // Without a bundleId the unit counts as not installed. Otherwise the answer comes from the
        // ServiceManager singleton's user data.
        if(mBundleId != null && ServiceManager.instance().getUserData().isLocalApp(mBundleId)) {
            mInstalled = true;
        } else {
            mInstalled = false;
        }
    }

    /**
     * Bundle id and url are written as JSONObject.NULL when absent, so the keys are always
     * present. Creative sets whose toJson returns null are left out. The returned object is mJson
     * itself, not a copy.
     */
    public JSONObject toJson(){
        try {
            mJson.put(AD_UNIT_ID, mAdUnitId);
            mJson.put(AD_UNIT_TYPE, mType);
            mJson.put(AD_UNIT_BUNDLE_ID, mBundleId != null ? mBundleId : JSONObject.NULL);
            mJson.put(AD_UNIT_URL, mUrl != null ? mUrl : JSONObject.NULL);
            mJson.put(AD_UNIT_PRIORITY, mPriority);
            mJson.put(AD_UNIT_MIN_OS, mMinSDK);
            mJson.put(AD_UNIT_MAX_IMPRESSIONS, mMaxImpressions);
            mJson.put(AD_UNIT_MAX_CLICKS, mMaxClicks);
            mJson.put(AD_UNIT_SELECTED, mSelected);
            mJson.put(AD_UNIT_SHOW_EVEN_IF_INSTALLED, mShowEvenIfInstalled);
            mJson.put(AD_UNIT_SHOW_ON_PURCHASED_AD, mShowOnPurchasedApp);
            mJson.put(AD_UNIT_INSTALLED, mInstalled);

            JSONArray creativeSets = new JSONArray();

            for (CreativeSet cs : this.mCreativeSet) {
                JSONObject creativeSetjsonObject = cs.toJson();
                if (creativeSetjsonObject != null)
                    creativeSets.put(creativeSetjsonObject);
            }
            mJson.put(AD_UNIT_CREATIVE_SETS, creativeSets);

        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: "+e.getMessage());
            return null;
        }
        return mJson;
    }

    public String getType(){
        return mType;
    }

    public int getPriority(){
        return mPriority;
    }

    public PSDKEnums.DownloadStatus startDownload(String pathToFile){
        // The device API level must be at least minOS, which defaults to 15.
        if (mMinSDK > Build.VERSION.SDK_INT) {
            Log.e(TAG, "Do not download, the device sdk is " + Build.VERSION.SDK_INT + ", but the minimum required sdk is " + mMinSDK);
            return PSDKEnums.DownloadStatus.FAILED;
        }

        // Clears earlier choices so that after this call at most one set is marked selected, which
        // isVideo relies on.
        for (CreativeSet cs : mCreativeSet) {
            cs.setSelected(false);
        }

        Set<CreativeSet> remainingSet = new HashSet<>(mCreativeSet);

        // Each failed set is removed from the working copy and the lottery is re-run on the rest.
        // The loop ends on the first SUCCEEDED or ALREADY_EXISTS, or with FAILED when no set is
        // left.
        while (true) {
            CreativeSet currentCS = lotteryCreativeSet(remainingSet);
            if (currentCS == null)
                return PSDKEnums.DownloadStatus.FAILED;

            PSDKEnums.DownloadStatus downloadStatus = currentCS.startDownload(mAdUnitId);
            if (downloadStatus == PSDKEnums.DownloadStatus.SUCCEEDED ||
                downloadStatus == PSDKEnums.DownloadStatus.ALREADY_EXISTS) {
                currentCS.setSelected(true);
                return downloadStatus;
            }
            remainingSet.remove(currentCS);
        }
    }

    /**
     * A single candidate is returned without checking its percentage. The tier is the index where
     * the running sum of mPrioritySwitch first exceeds mTotalImpressions, plus one. Example: with
     * [100, 50] and 120 impressions, 100 is not above 120 but 150 is, so the tier is 2. With 200
     * impressions the loop runs out and the tier is 3.
     */
    protected CreativeSet lotteryCreativeSet(Set<CreativeSet> creativeSets) {
        if (creativeSets.isEmpty())
            return null;

        if (creativeSets.size() == 1)
            return creativeSets.iterator().next();

        int activePriority = 1;

        if (mPrioritySwitch.length > 0) {
            int i = 0;
            int count = 0;
            for (i = 0; i < mPrioritySwitch.length; i++) {
                count += mPrioritySwitch[i];

                if (count > mTotalImpressions)
                    break;
            }
            activePriority = i + 1;
        }

        List<Pair<CreativeSet,Integer>> csPercentagePairs= new ArrayList<>();

        float csPercentageTotal = 0;

        for (CreativeSet cs : creativeSets) {
            csPercentageTotal += cs.getPercentage(activePriority);
        }

        if (csPercentageTotal == 0) {
            Log.e(TAG, "there are no creative sets for cs priority " + activePriority + "will not show.");
            return null;
        }

        for (CreativeSet cs : creativeSets) {
            if (cs.getPercentage(activePriority) <= 0)
                continue;

            // Each positive share is scaled to a rounded whole percent. Example: percentages 30
            // and 10 give a total of 40 and weights 75 and 25. A draw from 1 to 100 then picks the
            // first set for 1 to 75 and the second for 76 to 100.
            int weight = (int)((cs.getPercentage(activePriority) / csPercentageTotal) * 100  + 0.5); //last number is for rounding.

            Pair<CreativeSet, Integer> csPair = new Pair<>(cs, weight);
            csPercentagePairs.add(csPair);
        }

        if (csPercentagePairs.size() == 0) {
            return null;
        }

        if (csPercentagePairs.size() == 1) {
            return csPercentagePairs.get(0).first;
        }

        Random r = new Random();
        int val = r.nextInt(100) + 1;

        int percentage = 0;
        for (Pair<CreativeSet, Integer> csWeight : csPercentagePairs) {
            percentage += csWeight.second;
            if (percentage >= val)
                return csWeight.first;
        }

        // Reached when rounding leaves the weights summing below the draw. Example: three equal
        // shares round to 33 each, so a draw of 100 lands here and goes to the last set.
        return csPercentagePairs.get(csPercentagePairs.size() - 1).first;
    }

    /**
     * Either limit alone expires the unit. Reaching the maximum counts, since the tests use >=,
     * and both maximums default to 1000.
     */
    public boolean isExpired() {
        boolean isExpired;

        if (mTotalClicks >= mMaxClicks)
            isExpired = true;

        else if (mTotalImpressions >= mMaxImpressions)
            isExpired = true;

        else
            isExpired = false;

        return isExpired;
    }

    public boolean promotesCurrentApp(){
        if( mBundleId != null && mBundleId.equals(mAppInfo.getAppId())){
            return true;
        }
        return false;
    }

    /**
     * Hidden when expired, when installed and not allowed to show if installed, or when it
     * promotes the running app. The minOS check happens separately in startDownload.
     */
    public boolean shouldShow () {
        if (isExpired()) {
            return false;
        }
        if (mInstalled && !mShowEvenIfInstalled) {
            return false;
        }
        if (mBundleId != null && mBundleId.equals(mAppInfo.getAppId())) {
            return false;
        }

        return true;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean getSelected() {
        return mSelected;
    }

    /**
     * Goes through logClick, which bumps the in-memory count and saves it immediately.
     */
    public void incrementTotalClicks() {
        logClick();
    }

    public void incrementTotalImpressions() {
        logImpression();
    }

    /**
     * The preferences file is named "adUnitGatheredData" plus the id, and missing keys read as 0.
     * This needs mAppInfo to return a non-null Activity.
     */
    public void retrieveAdUnitData(){
        String dataKey = AD_UNIT_DATA_KEY + mAdUnitId;
        Activity activity = mAppInfo.getActivity();
        SharedPreferences settings = activity.getSharedPreferences(dataKey, Context.MODE_PRIVATE);

        if(settings != null){
            mTotalImpressions = settings.getInt(AD_UNIT_DATA_IMPRESSIONS, 0);
            mTotalClicks = settings.getInt(AD_UNIT_DATA_CLICKS, 0);
        }
    }

    protected void logImpression() {
        mTotalImpressions++;
        Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged impression. Total impressions - " + mTotalImpressions + ", Max impressions - " + mMaxImpressions);
        logToPersistentData(AD_UNIT_DATA_IMPRESSIONS, mTotalImpressions);
    }

    protected void logClick() {
        mTotalClicks++;
        Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged click. Total clicks - " + mTotalClicks + ", Max clicks - " + mMaxClicks);
        logToPersistentData(AD_UNIT_DATA_CLICKS, mTotalClicks);
    }

    protected void logToPersistentData(String key, int value) {
        String dataKey = AD_UNIT_DATA_KEY + mAdUnitId;
        Activity activity = mAppInfo.getActivity();
        SharedPreferences.Editor editor = activity.getSharedPreferences(dataKey, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        // apply saves asynchronously. The in-memory counter is already updated, so the current
        // session reads the new value at once.
        editor.apply();
    }

    /**
     * Only the first creative set found on disk, in hash order, is verified, and its result is
     * returned. The method returns false when no set exists on disk.
     */
    public boolean verifyOnDisk() {
        for (CreativeSet creativeSet : mCreativeSet) {
            if (creativeSet.existsOnDisk()) {
                return creativeSet.verifyOnDisk(mAdUnitId);
            }
        }
        return false;
    }

    // purely for logging
    @Override
    public String toString() {
        return mAdUnitId + ", selected - " + mSelected + ", type - " + mType;
    }

    protected CreativeSet createCreativeSet() {
        return new CreativeSet(mAppInfo);
    }

    /**
     * Only the selected set is considered, so this gives true only after startDownload has
     * selected a video set.
     */
    public Boolean isVideo () {
        for (CreativeSet cs : mCreativeSet) {
            if (cs.getSelected() &&
                cs.isVideo()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Base defaults: no skin query entry, and the unit is always valid. AdUnitIAP overrides both.
     */
    public Pair<String, String> getAdUnitSkinQueryInfo(){ return null;};
    public boolean isValid() { return true;}
}
