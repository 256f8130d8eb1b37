/*
 * Holds one location's promotion page, built from a server JSON config that gives a skin bundle
 * URL, a campaign type, per-type minimum and maximum download counts, and a list of ad units
 * created by AdUnitMgr. fromJson must run first, because startDownload relies on the skin URL and
 * ad units it fills in. startDownload records the location, downloads and unzips the skin into a
 * cache folder, then picks and downloads ad units by priority and reports the result to the
 * LocationInternalDelegate. Each AdUnit's selected flag records the outcome of that selection, and
 * isLocationReady, verifyOnDisk and isVideo read it later.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.InAppDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPage {
    public static final String PROMOTION_PAGE_SKIN_URL = "skinUrl";
    public static final String PROMOTION_PAGE_AD_UNITS = "adUnits";
    public static final String PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD = "minMaxAdUnitToDownload";
    public static final String PROMOTION_PAGE_MIN_MAX_TYPE = "type";
    public static final String PROMOTION_PAGE_MIN_MAX_MIN = "min";
    public static final String PROMOTION_PAGE_MIN_MAX_MAX = "max";

    public static final String PROMOTION_PAGE_TYPE = "type";
    public static final String PROMOTION_TYPE_CAMPAIGN = "campaign";

    /**
     * A separate parsed copy of the object passed to fromJson; toJson writes the current field
     * values back into its "promotionPage" member.
     */
    protected JSONObject mJson;

    /**
     * Set only by startDownload, so paths and log messages built before that contain the text
     * "null".
     */
    protected String mLocation;

    protected PublishingSDKAppInfo mAppInfo;
    protected LocationInternalDelegate mDelegate;
    protected String mCacheDir;
    protected AdUnitMgr mAdUnitMgr;

    protected List<AdUnit> mAdUnits;
    protected PublishingSDKFileUtils mFileUtils;

    protected String mSkinUrl;
    protected String mCampaignType;
    /**
     * Maps an ad unit type to its (min, max) download counts. Ad units whose type is not a key
     * here are never downloaded, and satisfiesMinReq requires the minimum of every key.
     */
    protected Map<String, Pair<Integer, Integer>> mMinMaxAdUnitToDownload;
    /**
     * Set once the selection loop has sent onLocationLoaded, so that loop notifies at most once;
     * only the constructor sets it to false.
     */
    protected boolean mNotifiedMinimumRequirements;
    protected InAppDelegate mInAppDelegate;
    protected static final String TAG = PromotionPage.class.getSimpleName();

    /**
     * Leaves every field null, so a caller using this constructor must set the fields before
     * calling any other method.
     */
    protected PromotionPage() {
        ;
    }

    public PromotionPage(PublishingSDKAppInfo aAppInfo, LocationInternalDelegate aDelegate,
                         AdUnitMgr aAdUnitMgr, InAppDelegate aInAppDelegate) {
        mAdUnitMgr = aAdUnitMgr;
        mAppInfo = aAppInfo;
        mDelegate = aDelegate;
        mAdUnits = new ArrayList<>();
        mFileUtils = new PublishingSDKFileUtils();
        // Skins are cached under this folder plus "/skins/<md5 of skin URL>".
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mMinMaxAdUnitToDownload = new HashMap<>();
        mNotifiedMinimumRequirements = false;
        mInAppDelegate = aInAppDelegate;
    }

    /**
     * Clears the previous ad units and limits before parsing, so a failed parse returns false with
     * those collections empty or partly filled. The string round trip makes mJson a new object, so
     * later edits by toJson leave the caller's object unchanged.
     */
    public boolean fromJson(JSONObject jsonObject) {
        mAdUnits.clear();
        mMinMaxAdUnitToDownload.clear();
        try {
            String promoJson = jsonObject.toString();
            mJson = new JSONObject(promoJson);
            JSONObject json = mJson.getJSONObject("promotionPage");
            if(json == null) {
                Log.e(TAG, "a promotion page was set without a valid json - missing the promotionPage json object. Will not load promotion page for this location");
                return false;
            }
            ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(json, null);
            mCampaignType = helper.getString(PROMOTION_PAGE_TYPE);
            if(mCampaignType == null) {
                //default
                mCampaignType = PROMOTION_TYPE_CAMPAIGN;
            }
            mSkinUrl = helper.getString(PROMOTION_PAGE_SKIN_URL);
            if(mSkinUrl == null){
                Log.e(TAG, "skin url is empty");
                return false;
            }
            // With no limits given, only type "campaign" is allowed, with min 1 and max 2, so ad
            // units of any other type are skipped during selection.
            JSONArray minMaxAdUnitArray = helper.getJSONArray(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD);
            if(minMaxAdUnitArray==null || minMaxAdUnitArray.length()==0){
                mMinMaxAdUnitToDownload.put(PROMOTION_TYPE_CAMPAIGN, new Pair<>(1, 2));
            } else {
                for (int i = 0; i < minMaxAdUnitArray.length(); ++i) {
                    JSONObject minMaxObj = minMaxAdUnitArray.getJSONObject(i);
                    // A missing type, min or max key throws JSONException, which makes the whole
                    // parse return false; a repeated type keeps the last entry.
                    String type = minMaxObj.getString(PROMOTION_PAGE_MIN_MAX_TYPE);
                    int minValue = minMaxObj.getInt(PROMOTION_PAGE_MIN_MAX_MIN);
                    int maxValue = minMaxObj.getInt(PROMOTION_PAGE_MIN_MAX_MAX);
                    mMinMaxAdUnitToDownload.put(type, new Pair<>(minValue, maxValue));
                }
            }

            JSONArray adUnitArray = helper.getJSONArray(PROMOTION_PAGE_AD_UNITS);
            if(adUnitArray == null || adUnitArray.length() <= 0) {
                Log.e(TAG, "adUnits component null or empty in server response." +
                        " Will not continue to handle promotion page for location - " + mLocation);
                return false;
            }
            // Entries for which the manager returns null are dropped, so the list can end up empty
            // even when the array was not, and isLocationReadyWeak then fails.
            for(int i = 0; i < adUnitArray.length(); i++){
                JSONObject jsonAdUnit = adUnitArray.getJSONObject(i);
                AdUnit adUnit = mAdUnitMgr.getAdUnitForJson(jsonAdUnit);
                if(adUnit != null) {
                    mAdUnits.add(adUnit);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns an empty object before any successful parse, and null if writing fails. Otherwise it
     * overwrites skin URL, type, limits and ad units inside mJson and returns that same instance,
     * which getJson also returns.
     */
    public JSONObject toJson() {
        if (mJson == null) {
            return new JSONObject();
        }
        try {
            JSONObject promotionObject = mJson.getJSONObject("promotionPage");
            promotionObject.put(PROMOTION_PAGE_SKIN_URL, mSkinUrl);
            promotionObject.put(PROMOTION_PAGE_TYPE, mCampaignType);

            JSONArray minMaxAdUnitArray = new JSONArray();
            // The array order follows HashMap iteration, so it can differ from the order in the
            // original config.
            for(String adUnitType : mMinMaxAdUnitToDownload.keySet()) {
                JSONObject minMax = new JSONObject();
                minMax.put(PROMOTION_PAGE_MIN_MAX_TYPE, adUnitType);
                minMax.put(PROMOTION_PAGE_MIN_MAX_MIN, mMinMaxAdUnitToDownload.get(adUnitType).first);
                minMax.put(PROMOTION_PAGE_MIN_MAX_MAX, mMinMaxAdUnitToDownload.get(adUnitType).second);
                minMaxAdUnitArray.put(minMax);
            }
            promotionObject.put(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD, minMaxAdUnitArray);

            JSONArray adUnitsArray = new JSONArray();
            for (AdUnit adUnit : mAdUnits) {
                JSONObject adUnitObj = adUnit.toJson();
                if (adUnitObj != null) {
                    adUnitsArray.put(adUnitObj);
                }
            }
            promotionObject.put(PROMOTION_PAGE_AD_UNITS, adUnitsArray);

            return mJson;
        } catch (JSONException e) {
            Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
            return null;
        }
    }

  
    /**
     * The skin must be in place before ad units are chosen. A failed skin download is already
     * reported inside downloadSkinUrl, so this method just returns without a second failure
     * callback.
     */
    public void startDownload(String aLocation){
        mLocation = aLocation;
        if(!downloadSkinUrl()){
            return;
        }
        if(isLocationReadyWeak()){
            selectAndDownloadAdUnits(aLocation, false, null);
        } else {
            mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
        }
    }

    /**
     * Returns true at once when the skin folder already has an index.html. A folder without
     * index.html is downloaded and unzipped again, and each failure is reported to the delegate
     * before returning false.
     */
    protected boolean downloadSkinUrl(){
        String skinUrlMd5 = Utils.md5(mSkinUrl);
        Log.v(TAG, "md5 value for skin url - " + mSkinUrl + " is " + skinUrlMd5);
        final String destFolder = mCacheDir + "/skins/" + skinUrlMd5;
        // Strips the query string, then everything up to the last slash:
        // ".../bundles/skin.zip?v=3" becomes "skin.zip", the file that is later unzipped.
        String bundleName = mSkinUrl.replaceFirst("\\?.*", "").replaceFirst(".*/", "");
        String skinFilePath = destFolder + "/" + bundleName;
        if(!mFileUtils.isFileExist(destFolder)){
            mFileUtils.makeDir(destFolder);
        } else if(mFileUtils.isFileExist(destFolder + "/index.html")){
            return true;
        }
        HttpConnector connector = new HttpConnector();
        //do the actual downloading
        if(!connector.startDownload(mSkinUrl, destFolder)){
            Log.e(TAG, "failed to download skin url");
            mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            return false;
        }
        // Unzips the file at destFolder/bundleName into destFolder itself.
        ZipDecompress decompress = new ZipDecompress(skinFilePath, destFolder);
        if(!decompress.unzip()){
            Log.e(TAG, "failed to unzip skin's bundle");
            mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            return false;
        }
        return true;
    }

    /**
     * Selects ad units by priority (random order within the same priority) and downloads them,
     * up to the maximum per type. Notifies the delegate once the minimum per type is reached,
     * otherwise falls back to any ad unit (non-campaign types) or reports a failure.
     * @param aLocation The location in which the download is initiated
     */
    synchronized public void  selectAndDownloadAdUnits(String aLocation, boolean aFallback, HashMap<String, Integer> adunitTypesDownloaded) {
        //reset the selection of adUnits
        if(!aFallback) {
            // A normal pass clears earlier selections. A fallback pass keeps them, so units
            // already counted in adunitTypesDownloaded are not counted again.
            for (AdUnit adUnit : mAdUnits) {
                adUnit.setSelected(false);
            }
        }

        //group adUnits by priority
        Map<Integer, List<AdUnit>> map = new HashMap<>();
        // The normal pass refreshes the installed status and keeps only units that should show;
        // the fallback pass keeps everything except units that promote the current app.
        for(AdUnit adUnit : mAdUnits){
            if(!aFallback){
                adUnit.updateInstalledStatus();
                if(!adUnit.shouldShow()){
                    continue;
                }
            } else {
                if(adUnit.promotesCurrentApp()){
                    continue;
                }
            }
            int priority = adUnit.getPriority();
            List<AdUnit> listForPriority = map.get(priority);
            if(listForPriority == null){
                listForPriority = new ArrayList<>();
            }
            listForPriority.add(adUnit);
            map.put(priority, listForPriority);
        }

        if(adunitTypesDownloaded == null) {
            adunitTypesDownloaded = new HashMap<>();
        }
        List<Integer> prioritiesList = new ArrayList<>(map.keySet());
        // Ascending order, so smaller priority values are tried first.
        Collections.sort(prioritiesList);
        for(Integer priority : prioritiesList){
            List<AdUnit> list = map.get(priority);
            while (!list.isEmpty()) {
                // Takes a random unit from the remaining ones of this priority, so units that
                // share a priority are tried in random order.
                AdUnit adUnit = list.remove(list.size() <= 1 ? 0 : new Random().nextInt(list.size()));
                Pair<Integer, Integer> minMax = mMinMaxAdUnitToDownload.get(adUnit.getType());
                if (minMax == null) {
                    //type not set in mMinMaxAdUnitToDownload, should not download this adUnit
                    continue;
                }
                Integer downloadedForType = adunitTypesDownloaded.get(adUnit.getType());
                if (downloadedForType == null) {
                    downloadedForType = 0;
                }
                // Example with limits (1, 2): a type with 2 downloads is skipped in both passes,
                // and a type with 1 download is also skipped in the fallback pass, which fills
                // types only up to their minimum.
                if (minMax.second <= downloadedForType || (aFallback && minMax.first <= downloadedForType)) {
                    //reached the maximum, or the minimum in the fallback flow
                    continue;
                }
                PSDKEnums.DownloadStatus status = PSDKEnums.DownloadStatus.FAILED;
                if (aFallback && adUnit.getSelected()) {
                    //the adUnit is already selected
                    continue;
                }
                // Only ALREADY_EXISTS and SUCCEEDED mark the unit selected and raise its type
                // count; a unit that is not attempted keeps status FAILED.
                if ((aFallback && !adUnit.promotesCurrentApp()) || adUnit.shouldShow()) {
                    status = adUnit.startDownload(aLocation);
                    if (status == PSDKEnums.DownloadStatus.ALREADY_EXISTS || status == PSDKEnums.DownloadStatus.SUCCEEDED) {
                        adUnit.setSelected(true);
                        adunitTypesDownloaded.put(adUnit.getType(), downloadedForType + 1);
                    }
                }
                // Notifies the first time all minimums are met, unless the unit that just
                // completed the set already existed on disk; in that case a later unit or the
                // final check below does the notifying.
                if (satisfiesMinReq(adunitTypesDownloaded) && !mNotifiedMinimumRequirements) {
                    if (status != PSDKEnums.DownloadStatus.ALREADY_EXISTS) {
                        //no notification here when the adUnit already existed
                        mNotifiedMinimumRequirements = true;
                        mDelegate.onLocationLoaded(aLocation, this);
                        if (aFallback) {
                            //on aFallback stop when achieving the first complete set, in the normal flow the rest is loaded up to the max.
                            return;
                        }
                    }
                }
            }
        }
        // If a minimum is still missing, a non-campaign page gets one fallback pass with the same
        // counts. A campaign page, or a fallback pass that failed, reports
        // PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR. When the minimums are met, onLocationLoaded is
        // called here whatever the value of mNotifiedMinimumRequirements.
        if(!satisfiesMinReq(adunitTypesDownloaded)){
            if(!aFallback && !mCampaignType.equalsIgnoreCase(PROMOTION_TYPE_CAMPAIGN)){
                Log.v(TAG, "could not load ad units that apply to " + aLocation + " rules. Will now select any adUnit according to priority.");
                selectAndDownloadAdUnits(aLocation, true, adunitTypesDownloaded);
            } else {
                Log.e(TAG, "failed to load PromotionPage for location: " +
                        aLocation + ", because the minimum adunits of all types wasn't reached");
                mDelegate.onLocationFailed(aLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR, this);
            }
        } else {
            mDelegate.onLocationLoaded(aLocation, this);
        }
    }

    /**
     * Missing counts are read as 0, and an empty limits map always passes. Example with {campaign:
     * (1, 2)}: counts {} fail, and counts {campaign: 1} pass.
     */
    protected boolean satisfiesMinReq(HashMap<String, Integer> adunitTypesDownloaded){
        Iterator<String> iterator = mMinMaxAdUnitToDownload.keySet().iterator();
        while (iterator.hasNext()){
            String type = iterator.next();
            Integer downloaded = adunitTypesDownloaded.get(type);
            if(downloaded == null){
                downloaded= 0;
            }
            if(downloaded < mMinMaxAdUnitToDownload.get(type).first){
                return false;
            }
        }
        return true;
    }

    /**
     * Built from the cache folder and the location name recorded by startDownload.
     */
    public String getPromotionPagePath(){
        return "file://" + mCacheDir + mLocation + "/index.html";
    }

    /**
     * Only the first ad unit whose id matches has its click count raised.
     */
    public void onClicked(String aLocation, String aAdUnitId){
        for(AdUnit adUnit : mAdUnits) {
            int compare = aAdUnitId.compareTo(adUnit.getAdUnitId());
            if(compare == 0) {
                adUnit.incrementTotalClicks();
                break;
            }
        }
    }

    /**
     * Every matching ad unit is counted once for each time its id appears in the list, so a
     * repeated id counts more than once.
     */
    public void updateAdUnitsImpressions(List<String> aAdUnitIdList){
        for(String adUnitId : aAdUnitIdList) {
            for (AdUnit adUnit : mAdUnits) {
                int compare = adUnitId.compareTo(adUnit.getAdUnitId());
                if (compare == 0) {
                    adUnit.incrementTotalImpressions();
                }
            }
        }
    }

    /**
     * Checks only that ad units exist and that each is valid; it does not look at selection or
     * downloads.
     */
    public boolean isLocationReadyWeak(){
        if(mAdUnits == null || mAdUnits.isEmpty() ){
            return false;
        }
        for(AdUnit adUnit : mAdUnits){
            if(!adUnit.isValid()){
                Log.e(TAG, "the adUnit - " + adUnit.getAdUnitId() + " is not valid. Location - " + mLocation + " will not be ready.");
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the selected units that should still show, per type, and fails when any type in the
     * limits is below its minimum. Example: min 1 for "campaign" with one selected unit that is
     * now installed and hidden gives no count, so the result is false.
     */
    public boolean isLocationReady() {
        if(!isLocationReadyWeak()){
            return false;
        }
        HashMap<String, Integer> appliedMapper = new HashMap<>();
        //will remove those you can not show - installed plugins etc
        List<AdUnit> adList = new ArrayList<>();
        for(AdUnit adUnit : mAdUnits){
            if (adUnit.getSelected()){
                adUnit.updateInstalledStatus();
                if(!adUnit.shouldShow()){
                    adList.add(adUnit);
                } else {
                    int value = 0;
                    if(appliedMapper.get(adUnit.getType()) != null){
                        value = appliedMapper.get(adUnit.getType());
                    }
                    value++;
                    appliedMapper.put(adUnit.getType(), value);
                }
            }
        }
        // Selected units that should no longer show are removed from mAdUnits for good, which
        // changes what getAdUnits, toJson and later checks see.
        mAdUnits.removeAll(adList);

        for(String type : mMinMaxAdUnitToDownload.keySet()){
            if(!appliedMapper.containsKey(type)){
                //not enough for this type
                return false;
            }
            int typeCount = appliedMapper.get(type);
            int minForType = mMinMaxAdUnitToDownload.get(type).first;
            if(typeCount >= minForType){
                continue;
            }
            //not enough for this type
            return false;
        }

        return true;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    /**
     * Needs index.html under the cache folder plus the location name, and files on disk only for
     * the selected ad units.
     */
    public boolean verifyOnDisk() {
        String promotionPagePathOnDisk = mCacheDir + mLocation;
        if(!mFileUtils.isFileExist(promotionPagePathOnDisk + "/index.html")){
            Log.e(TAG, "skin files are missing - promotion page for location " + mLocation + " does not verify.");
            return false;
        }
        for(AdUnit adUnit : mAdUnits) {
            if(adUnit.getSelected() && !adUnit.verifyOnDisk()){
                Log.e(TAG, "adUnit - " + adUnit.getAdUnitId() + " files are missing - promotion page for location " + mLocation + " does not verify.");
                return false;
            }
        }
        return true;
    }

    public String getSkinUrl() {
        return mSkinUrl;
    }

    /**
     * Returns null as soon as any ad unit has no query pair; when two units share a key, the later
     * value is kept.
     */
    public Map<String, String> getQueryInfo() {
        Map<String, String> mapper = new HashMap<>();
        for (AdUnit adUnit : mAdUnits) {
            Pair<String, String> pair = adUnit.getAdUnitSkinQueryInfo();
            if(pair == null){
                mapper = null;
                break;
            }
            mapper.put(pair.first, pair.second);
        }
        return mapper;
    }

    /**
     * Returns "NA" when the promotionPage object has no name or cannot be read.
     */
    public String getName() {
        String promoPageName = "NA";
        try {
            JSONObject promoJson = mJson.getJSONObject("promotionPage");
            if(promoJson != null){
                promoPageName = promoJson.optString("name", "NA");
            }
        } catch (JSONException e) {
            ;
        }
        return promoPageName;
    }

    /**
     * Returns "NA" when the promotionPage object has no id or cannot be read.
     */
    public String getId() {
        String promoPageId = "NA";
        try {
            JSONObject promoJson = mJson.getJSONObject("promotionPage");
            if(promoJson != null){
                promoPageId = promoJson.optString("id", "NA");
            }
        } catch (JSONException e) {
            ;
        }
        return promoPageId;
    }

    public String getLocation() {
        return mLocation;
    }

    /**
     * True if any ad unit is an AdUnitIAP, whether it is selected or not.
     */
    public boolean isIapCampaign(){
        if(mAdUnits != null){
            for(AdUnit adUnit: mAdUnits){
                if(adUnit instanceof AdUnitIAP){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * is one or more of the selected adunits is video
     * @return false iff there are no video adunits selected
     */
    public boolean isVideo() {
        // Unselected video units do not count.
        for(AdUnit adUnit : mAdUnits) {
            if(adUnit.getSelected() && adUnit.isVideo()){
                return true;
            }
        }
        return false;
    }
}
