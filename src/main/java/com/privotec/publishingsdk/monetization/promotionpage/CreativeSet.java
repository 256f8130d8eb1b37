/*
 * Parses a creative-set JSON into a zip link, a map from priority level to percentage, a media
 * type and a list of resource links, then downloads and unpacks that zip into a per-ad-unit cache
 * folder. fromJson must run first, because startDownload, verifyOnDisk, getPercentage and toJson
 * all read the fields it fills. startDownload appends the MD5 of the zip link to md5.txt in that
 * folder. fromJson marks the set present when that same hash appears in the string it is given.
 * createHttpConnector and createZipCompress are protected factories, so a subclass can supply its
 * own downloader and unzipper.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CreativeSet handles a specific set of resources used by the Promotion Page to display the
 * cross promotion operation.
 * CreativeSet is configured by a json object, given to the fromJson method.
 * CreativeSet can decide whether it exists on disk, and if not - will re-create the resources locally on disk once it
 * received the startDownload command.
 * The purpose of creating a CreativeSet is to verify its priority value, and whether it is finalized (has all it's resources locally).
 */
public class CreativeSet {
    protected static final String TAG = CreativeSet.class.getSimpleName();

    /**
     * json parsing constants block
     */
    public static final String CREATIVE_SET_RESOURCES = "resources";
    public static final String CREATIVE_SET_COMPRESSED_RESOURCES = "compressedResources";
    public static final String CREATIVE_SET_PRIORITIES = "priorities";
    public static final String CREATIVE_SET_EXISTS_ON_DISK = "existsOnDisk";
    public static final String CREATIVE_SET_SELECTED = "selected";
    public static final String CREATIVE_SET_AB_TESTING = "abTestingPercentage";
    public static final String CREATIVE_SET_MEDIA_TYPE = "mediaType";
    /**
     * A value, not a key: isVideo compares the parsed mediaType against this string.
     */
    public static final String CREATIVE_SET_VIDEO_PROMOTION = "videoType";
    /**
     * object members
     */
    protected PublishingSDKFileUtils mFileUtils;
    /**
     * Keys come from the JSON priority keys parsed as integers; getPercentage returns 0 for any
     * level not present here.
     */
    protected Map<Integer, Integer> mPriorities;
    protected List<String> mResources;
    /**
     * The same object passed to fromJson is kept, so toJson writes its flags into it and returns
     * it.
     */
    protected JSONObject mJson;
    protected String mCompressedZipLink;
    protected String mMediaType;
    /**
     * Read from the JSON by fromJson and forced to true by a matching MD5 or by a successful
     * download. Only verifyOnDisk sets it back to false.
     */
    protected boolean mExistsOnDisk;
    protected PublishingSDKAppInfo mAppInfo;
    protected boolean mSelected;

    /**
     * Leaves every field null, so fromJson and the other methods need a subclass to initialise the
     * collections and app info first.
     */
    protected CreativeSet () {

    }

    public CreativeSet (PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
        mResources = new ArrayList<String>();
        mFileUtils = new PublishingSDKFileUtils();
        mSelected = false;
        mPriorities = new HashMap<Integer, Integer>();
    }

    /**
     * set members by json object
     * @param iJson creative set json
     * @param iFilesOnDisk string from configuration fetcher. will compare files on disk to indicate whether resources
     *                     are missing
     * @return TRUE if operation was successful
     */
    public boolean fromJson(JSONObject iJson, String iFilesOnDisk) {

        try {
            // Clearing first stops a repeated fromJson call on the same object from mixing old
            // entries with new ones.
            mResources.clear();
            mPriorities.clear();
            mJson = iJson;
            ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(mJson,null);
            mCompressedZipLink = configurationFetcherHelper.getString(CREATIVE_SET_COMPRESSED_RESOURCES);

            // Without a zip link nothing else is parsed, and the set is rejected.
            if (null == mCompressedZipLink) {
                Log.e(TAG, "creative set does not contain a link to resources zip. will ignore it.");
                return false;
            }

            JSONObject wPriorities = configurationFetcherHelper.getJSONObject(CREATIVE_SET_PRIORITIES);
            if (wPriorities != null) {
                // Each key must parse as an integer and each value as an int, so {"1":70,"2":30}
                // becomes {1→70, 2→30}. A key such as "a" returns false, and the map keeps any
                // entries already added.
                for (Iterator<String> iter = wPriorities.keys(); iter.hasNext();) {
                    String keyPriority;
                    try {
                        keyPriority = iter.next();
                        Integer valPercentage = wPriorities.getInt(keyPriority);
                        mPriorities.put(Integer.valueOf(keyPriority), valPercentage);
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                        return false;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                        return false;
                    }
                }
            } else {
                Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set.");
                return false;
            }
            mExistsOnDisk = configurationFetcherHelper.getBool(CREATIVE_SET_EXISTS_ON_DISK, false);
            mMediaType = configurationFetcherHelper.getString(CREATIVE_SET_MEDIA_TYPE);
            // getJSONObject throws when "resources" is missing, which the outer catch turns into a
            // false result.
            JSONObject wResources = mJson.getJSONObject(CREATIVE_SET_RESOURCES);
            if (wResources != null) {
                for (Iterator<String> iter = wResources.keys(); iter.hasNext(); ) {
                    String next = iter.next();
                    // The "crc32" entry is skipped, as are empty values, so only real resource
                    // links are listed.
                    if (! next.equals("crc32")) {
                        String tempStr = wResources.getString(next);
                        if (tempStr != null && ! tempStr.isEmpty()) {
                            mResources.add(wResources.getString(next));
                        }
                    }
                }
            }
            if (mResources.size() == 0) {
                Log.e(TAG, "creative set does not contain any resources. will not download.");
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to read CreativeSet from json object, exception: " + e.getMessage());
            return false;
        }
        // This is a substring search of the link's MD5 within the given list, and it can only set
        // the flag to true, never clear it.
        if ((iFilesOnDisk != null) && iFilesOnDisk.contains(Utils.md5(mCompressedZipLink))) {
            mExistsOnDisk = true;
        }

        return true;
    }

    public JSONObject toJson() {

        Log.e(TAG, "kim: toJson mSelected: " + mSelected + " mExistsOnDisk: " + mExistsOnDisk + " this: " + this);
        try {
            // Writes the current selection and presence flags into the stored JSON. A
            // JSONException returns null instead of a partial object.
            mJson.put(CREATIVE_SET_SELECTED, mSelected);
            mJson.put(CREATIVE_SET_EXISTS_ON_DISK, mExistsOnDisk);
        } catch (JSONException e) {
            Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
            return  null;
        }
        return mJson;
    }

    /**
     * The set is downloaded at most once per object state. It fetches the zip, unpacks it into the
     * ad unit folder, deletes the zip and records the link's MD5 in md5.txt. It returns
     * ALREADY_EXISTS, FAILED or SUCCEEDED.
     */
    public PSDKEnums.DownloadStatus startDownload(String iAdUnitId) {

        Log.e(TAG, "kim: startDownload adUnitName: " + iAdUnitId + " mExistsOnDisk: " + mExistsOnDisk + " this:" + this);


        if (mExistsOnDisk) {
            return PSDKEnums.DownloadStatus.ALREADY_EXISTS;
        }

        // Same folder layout that verifyOnDisk checks:
        // cacheDir/ttpsdk/promoPage/adUnits/<adUnitId>.
        String wAdUnitPath = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + iAdUnitId;
        mFileUtils.makeDir(wAdUnitPath);

        HttpConnector wHttpConnector = createHttpConnector();

        if (mCompressedZipLink != null) {
            String wZipName;
            String wZipCompressedLink = mCompressedZipLink;
            // The query is stripped only to build the local file name, so "…/a/set.zip?v=2" gives
            // "set.zip". The download itself still uses the full link.
            if (wZipCompressedLink.contains("?")) {
                wZipCompressedLink = wZipCompressedLink.substring(0, mCompressedZipLink.indexOf('?'));
            }
            if (wHttpConnector.startDownload(mCompressedZipLink, wAdUnitPath) == false) {
                Log.e(TAG, "failed to download zip file for adUnit - " + iAdUnitId);
                Log.e(TAG, "kim: startDownload 1 adUnitName: " + iAdUnitId + " mExistsOnDisk: " + mExistsOnDisk);
                return PSDKEnums.DownloadStatus.FAILED;
            }

            wZipName = wAdUnitPath + "/" + wZipCompressedLink.substring(wZipCompressedLink.lastIndexOf('/') + 1);
            ZipDecompress wUnzipper = createZipCompress(wZipName, wAdUnitPath);
            // If unpacking fails, the zip is deleted and FAILED is returned, while the folder and
            // any partly extracted files stay in place.
            if (wUnzipper.unzip()) {
            } else {
                Log.e(TAG, "failed to create resources for adUnit - " + iAdUnitId + " - from zip file.");
                mFileUtils.removeFile(wZipName);
                Log.e(TAG, "kim: startDownload 2 adUnitName: " + iAdUnitId + " mExistsOnDisk: " + mExistsOnDisk);
                return PSDKEnums.DownloadStatus.FAILED;

            }
            mFileUtils.removeFile(wZipName);

            String wMd5FilePath = wAdUnitPath + "/md5.txt";
            String wMd5Txt = null;

            if (mFileUtils.isFileExist(wMd5FilePath)) {
                wMd5Txt = mFileUtils.getStringFromFile(wMd5FilePath);
            }

            // md5.txt holds comma-separated hashes, one per zip unpacked into this folder. An
            // existing "h1" becomes "h1,h2"; otherwise the file holds just the new hash.
            if ((wMd5Txt != null) && ! wMd5Txt.isEmpty()) {
                mFileUtils.saveStringToFile(wMd5FilePath, wMd5Txt + "," + Utils.md5(mCompressedZipLink));
            } else {
                mFileUtils.saveStringToFile(wMd5FilePath, Utils.md5(mCompressedZipLink));
            }
            mExistsOnDisk = true;
            Log.e(TAG,"kim: startDownload 4 adUnitName: " + iAdUnitId + " mExistsOnDisk: " + mExistsOnDisk);

            return PSDKEnums.DownloadStatus.SUCCEEDED;
        } else {
            // fromJson rejects sets without a link, so this branch is reached only when fromJson
            // was skipped or failed.
            Log.e(TAG,"internal error - got to download process although there is no link to resources zip. adUnitId - " + iAdUnitId);
            Log.e(TAG,"kim: startDownload 3 adUnitName: " + iAdUnitId + " mExistsOnDisk: " + mExistsOnDisk);
            return PSDKEnums.DownloadStatus.FAILED;
        }
    }


    public boolean existsOnDisk() {
        return mExistsOnDisk;
    }

    /**
     * Checks that each resource's last path segment exists as a file in the ad unit folder. On a
     * miss or an empty list it clears mExistsOnDisk and returns false. Success returns true
     * without setting the flag.
     */
    public boolean verifyOnDisk(String iAdUnitId) {

        if (mResources.isEmpty()) {
            Log.e(TAG, "kim: verifyOnDisk adUnitName: " + iAdUnitId + " mExistsOnDisk: " + false + " ");
            mExistsOnDisk = false;
            return false;
        }

        String wAdUnitPath = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + iAdUnitId;
        for (String resource: mResources) {

            String resourcePath = wAdUnitPath + "/" + resource.substring(resource.lastIndexOf('/') + 1);
            Log.e(TAG, "kim: verifyOnDisk 1.5 adUnitName: " + iAdUnitId + " str: " + resourcePath);
            if (! mFileUtils.isFileExist(resourcePath)) {
                Log.e(TAG, "kim: verifyOnDisk 2 adUnitName: " + iAdUnitId + " mExistsOnDisk: " + false + " str: " + resourcePath);
                mExistsOnDisk = false;
                return false;
            }
        }

        return true;
    }

    public void setSelected (boolean iSelected) {
        mSelected = iSelected;
    }

    public boolean getSelected () {
        return mSelected;
    }

    /**
     * Returns 0 for a priority level this set has no entry for.
     */
    public int getPercentage(int iPriority) {
        if (mPriorities.keySet().contains(iPriority)) {
            return mPriorities.get(iPriority);
        }
        return 0;
    }

    /**
     * True only when mediaType equals "videoType"; a missing media type counts as not video.
     */
    public Boolean isVideo() {

        if (mMediaType != null && mMediaType.equals(CREATIVE_SET_VIDEO_PROMOTION)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overridable so a subclass can supply its own connector.
     */
    protected HttpConnector createHttpConnector() {
        return new HttpConnector();
    }

    protected ZipDecompress createZipCompress(String iZipPath, String iFolderToExtract) {
        return new ZipDecompress(iZipPath, iFolderToExtract);
    }
}
