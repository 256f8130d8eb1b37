/*
 * Loads game data files, either as raw text or as plist maps. It returns the first copy found
 * among four places: the downloaded update under the language folder, the bundled assets under the
 * language folder, the update root, then the asset root. Remote relative paths are made absolute
 * by the runtime config from ServiceManager. Local paths are opened through the Context's
 * AssetManager and prefixed by the local base dir when one is set. Each lookup that is missing or
 * fails yields null so the next place is tried, and the public methods turn any exception into a
 * null result.
 */
package com.privotec.publishingsdk.gld;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.xmlwise.Plist;
import com.privotec.xmlwise.XmlParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class GameLevelDataImpl implements GameLevelData, Language {
    /**
     * Appended to every plist lookup and stripped from names passed to the plist methods.
     */
    private static final String PLIST_EXT = "plist";
    private static final String TAG = GameLevelDataImpl.class.getSimpleName();
    private final Context mContext;
    /**
     * When null or empty, both language-specific lookups are skipped and only the default
     * locations are searched.
     */
    private String mLanguage;
    /**
     * When null or empty, bundled assets are read from the asset root instead of a subfolder.
     */
    private String mLocalBaseDir;

    private GameLevelDataImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Until init runs, language and base dir are null, so lookups try only the two default paths,
     * from the asset root.
     */
    @Override
    public void init(String language, String localBaseDir) {
        this.mLanguage = language;
        this.mLocalBaseDir = localBaseDir;
        Log.d(TAG, "PSDK FULL VERSION 4.20.1.937.7");
    }

    /**
     * Takes effect on the next lookup, because every path is rebuilt from mLanguage on each call.
     */
    @Override
    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    // Lookup order: remote language, local language, remote default, local default
    @Override
    public String getData(String relativePath, String extension) {
        // The extension is given without a dot. With language "en", base dir "data", path
        // "levels/l1" and extension "json", the tries are remote "en/levels/l1.json", asset
        // "data/en/levels/l1.json", remote "levels/l1.json", then asset "data/levels/l1.json".
        try {
            String remoteLanguageContent = getRemoteLanguageFileContent(relativePath, extension);
            if (remoteLanguageContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for language '" + this.mLanguage + "'");
                return remoteLanguageContent;
            }
            String localLanguageContent = getLocalLanguageFileContent(relativePath, extension);
            if (localLanguageContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for language '" + this.mLanguage + "'");
                return localLanguageContent;
            }
            String remoteDefaultContent = getRemoteDefaultLanguageFileContent(relativePath, extension);
            if (remoteDefaultContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for non specific language");
                return remoteDefaultContent;
            }
            String localDefaultContent = getLocalDefaultLanguageFileContent(relativePath, extension);
            if (localDefaultContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for non specific language");
                return localDefaultContent;
            }
            Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was not found!");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getDataFileContent: data '" + relativePath + "' was not found! exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the parsed plist as a map, or null for a null name, when no location has the file,
     * or on any exception.
     */
    @Override
    public Map<String, Object> getData(String relativePath) {
        if (relativePath == null) {
            Log.d(TAG, "getData: failed - requested from data with file name: null");
            return null;
        }
        // Cuts at the first ".plist", so "levels/l1.plist" becomes "levels/l1" and ".plist" is
        // added back by each lookup. A name with no extension is used as is.
        int extIndex = relativePath.indexOf("." + PLIST_EXT);
        if (extIndex >= 0) {
            relativePath = relativePath.substring(0, extIndex);
        }
        try {
            // Each helper returns null for a missing or unparsable file, so a broken update copy
            // falls through to the bundled asset.
            Map<String, Object> remoteLanguageData = getRemoteLanguageData(relativePath, PLIST_EXT);
            if (remoteLanguageData != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in update for language '" + this.mLanguage + "'");
                return remoteLanguageData;
            }
            Map<String, Object> localLanguageData = getLocalLanguageData(relativePath, PLIST_EXT);
            if (localLanguageData != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in local resources for language '" + this.mLanguage + "'");
                return localLanguageData;
            }
            Map<String, Object> remoteDefaultData = getRemoteDefaultLanguageData(relativePath, PLIST_EXT);
            if (remoteDefaultData != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in update for non specific language");
                return remoteDefaultData;
            }
            Map<String, Object> localDefaultData = getLocalDefaultLanguageData(relativePath, PLIST_EXT);
            if (localDefaultData != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in local resources for non specific language");
                return localDefaultData;
            }
            Log.d(TAG, "getData: data '" + relativePath + "' was not found!");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getData: data '" + relativePath + "' was not found! exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null absolute path from the runtime config means the file cannot be placed in the update
     * area, so this location is skipped. Parse and I/O errors also give null, so the caller moves
     * on to the next location.
     */
    private Map<String, Object> getRemoteData(String relativePath) {
        String absolutePath = ServiceManager.instance().getRuntimeConfig().relativeToAbsolute(relativePath);
        if (absolutePath == null) {
            Log.d(TAG, "getRemoteData: failed to get absolute path for " + relativePath);
            return null;
        }
        try {
            return Plist.load(absolutePath);
        } catch (XmlParseException e) {
            Log.e(TAG, "getRemoteData: relativePath: " + relativePath + ", XmlParseException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "getRemoteData: relativePath: " + relativePath + ", IOException: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Without a language there is no language folder to search, so this step is skipped.
     */
    private Map<String, Object> getRemoteLanguageData(String filePathWithoutExt, String fileExt) {
        if (this.mLanguage == null || this.mLanguage.isEmpty()) {
            Log.d(TAG, "getRemoteLanguageData: no language was set");
            return null;
        }
        String remoteFilePath = getRemoteLanguageFilePath(filePathWithoutExt, fileExt);
        return getRemoteData(remoteFilePath);
    }

    /**
     * For example, language "en" gives "en/levels/l1.plist", relative to the update root.
     */
    private String getRemoteLanguageFilePath(String filePathWithoutExt, String fileExt) {
        return String.format("%s/%s.%s", this.mLanguage, filePathWithoutExt, fileExt);
    }

    private Map<String, Object> getRemoteDefaultLanguageData(String filePathWithoutExt, String fileExt) {
        String remoteFilePath = getRemoteDefaultLanguageFilePath(filePathWithoutExt, fileExt);
        return getRemoteData(remoteFilePath);
    }

    /**
     * Gives "levels/l1.plist", with no language folder.
     */
    private String getRemoteDefaultLanguageFilePath(String filePathWithoutExt, String fileExt) {
        return String.format("%s.%s", filePathWithoutExt, fileExt);
    }

    /**
     * AssetManager.open throws IOException when the asset does not exist. That is caught here and
     * returned as null, which sends the caller on to the next location.
     */
    private Map<String, Object> getLocalData(String localFilePath) {
        AssetManager assets = this.mContext.getAssets();
        try {
            InputStream inputStream = assets.open(localFilePath);
            if (inputStream != null) {
                return Plist.load(inputStream);
            }
            Log.e(TAG, "getLocalData: filePath: " + localFilePath + ", failed to get InputStrem");
            return null;
        } catch (XmlParseException e) {
            Log.e(TAG, "getLocalData: filePath: " + localFilePath + ", XmlParseException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e(TAG, "getLocalData: filePath: " + localFilePath + ", IOException: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private Map<String, Object> getLocalLanguageData(String filePathWithoutExt, String fileExt) {
        if (this.mLanguage == null || this.mLanguage.isEmpty()) {
            Log.d(TAG, "getLocalLanguageData: no language was set");
            return null;
        }
        String localFilePath = getLocalLanguageFilePath(filePathWithoutExt, fileExt);
        return getLocalData(localFilePath);
    }

    /**
     * With base dir "data" this gives "data/en/levels/l1.plist". Without one it gives
     * "en/levels/l1.plist".
     */
    private String getLocalLanguageFilePath(String filePathWithoutExt, String fileExt) {
        if (this.mLocalBaseDir == null || this.mLocalBaseDir.isEmpty()) {
            return String.format("%s/%s.%s", this.mLanguage, filePathWithoutExt, fileExt);
        }
        return String.format("%s/%s/%s.%s", this.mLocalBaseDir, this.mLanguage, filePathWithoutExt, fileExt);
    }

    private Map<String, Object> getLocalDefaultLanguageData(String filePathWithoutExt, String fileExt) {
        String localFilePath = getLocalDefaultLanguageFilePath(filePathWithoutExt, fileExt);
        return getLocalData(localFilePath);
    }

    /**
     * Gives "data/levels/l1.plist" with base dir "data", or "levels/l1.plist" without one.
     */
    private String getLocalDefaultLanguageFilePath(String filePathWithoutExt, String fileExt) {
        if (this.mLocalBaseDir == null || this.mLocalBaseDir.isEmpty()) {
            return String.format("%s.%s", filePathWithoutExt, fileExt);
        }
        return String.format("%s/%s.%s", this.mLocalBaseDir, filePathWithoutExt, fileExt);
    }

    /**
     * Uses the same plist name handling and search order as getData(String), but returns the
     * file's text instead of a parsed map.
     */
    @Override
    public String getDataFileContent(String relativePath) {
        if (relativePath == null) {
            Log.d(TAG, "getDataFileContent: failed - requested from data with file name: null");
            return null;
        }
        int extIndex = relativePath.indexOf("." + PLIST_EXT);
        if (extIndex >= 0) {
            relativePath = relativePath.substring(0, extIndex);
        }
        try {
            String remoteLanguageContent = getRemoteLanguageFileContent(relativePath, PLIST_EXT);
            if (remoteLanguageContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for language '" + this.mLanguage + "'");
                return remoteLanguageContent;
            }
            String localLanguageContent = getLocalLanguageFileContent(relativePath, PLIST_EXT);
            if (localLanguageContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for language '" + this.mLanguage + "'");
                return localLanguageContent;
            }
            String remoteDefaultContent = getRemoteDefaultLanguageFileContent(relativePath, PLIST_EXT);
            if (remoteDefaultContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for non specific language");
                return remoteDefaultContent;
            }
            String localDefaultContent = getLocalDefaultLanguageFileContent(relativePath, PLIST_EXT);
            if (localDefaultContent != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for non specific language");
                return localDefaultContent;
            }
            Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was not found!");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getDataFileContent: data '" + relativePath + "' was not found! exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private String getRemoteLanguageFileContent(String filePathWithoutExt, String fileExt) {
        if (this.mLanguage == null || this.mLanguage.isEmpty()) {
            Log.d(TAG, "getRemoteLanguageFileContent: no language was set");
            return null;
        }
        String remoteFilePath = getRemoteLanguageFilePath(filePathWithoutExt, fileExt);
        return getRemoteFileContent(remoteFilePath);
    }

    private String getRemoteDefaultLanguageFileContent(String filePathWithoutExt, String fileExt) {
        String remoteFilePath = getRemoteDefaultLanguageFilePath(filePathWithoutExt, fileExt);
        return getRemoteFileContent(remoteFilePath);
    }

    /**
     * The text from PublishingSDKFileUtils is returned unchanged. The caller only moves on when it
     * is null.
     */
    private String getRemoteFileContent(String relativePath) {
        String absolutePath = ServiceManager.instance().getRuntimeConfig().relativeToAbsolute(relativePath);
        if (absolutePath == null) {
            Log.d(TAG, "getRemoteFileContent: failed to get absolute path for " + relativePath);
            return null;
        }
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        return fileUtils.getStringFromFile(absolutePath);
    }

    private String getLocalLanguageFileContent(String filePathWithoutExt, String fileExt) {
        if (this.mLanguage == null || this.mLanguage.isEmpty()) {
            Log.d(TAG, "getLocalLanguageFileContent: no language was set");
            return null;
        }
        String localFilePath = getLocalLanguageFilePath(filePathWithoutExt, fileExt);
        return getLocalFileContent(localFilePath);
    }

    private String getLocalDefaultLanguageFileContent(String filePathWithoutExt, String fileExt) {
        String localFilePath = getLocalDefaultLanguageFilePath(filePathWithoutExt, fileExt);
        return getLocalFileContent(localFilePath);
    }

    /**
     * A missing asset raises IOException and yields null. An asset that exists but is empty yields
     * "", which is not null, so the callers stop the search there.
     */
    private String getLocalFileContent(String localFilePath) {
        AssetManager assets = this.mContext.getAssets();
        try {
            InputStream inputStream = assets.open(localFilePath);
            if (inputStream == null) {
                Log.e(TAG, "getLocalFileContent: filePath: " + localFilePath + ", failed to get InputStrem");
            }
            String jsonStr = getStringFromInputStream(inputStream);
            // The empty text is still returned after logging, so an empty bundled file counts as
            // found.
            if (jsonStr.isEmpty()) {
                Log.e(TAG, "getLocalFileContent: filePath: " + localFilePath + ", failed to get read file from InputStrem");
            }
            return jsonStr;
        } catch (IOException e) {
            Log.e(TAG, "getLocalFileContent: filePath: " + localFilePath + ", IOException: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // Reads all lines and joins them without line separators
    private String getStringFromInputStream(InputStream is) {
        // Lines are decoded with the platform default charset, so "a\nb" becomes "ab". A read
        // error is logged and the text read so far is returned. Closing the reader in finally also
        // closes the stream it wraps.
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "getStringFromInputStream: IOException: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
