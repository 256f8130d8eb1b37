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
    private static final String PLIST_EXT = "plist";
    private static final String TAG = GameLevelDataImpl.class.getSimpleName();
    private final Context mContext;
    private String mLanguage;
    private String mLocalBaseDir;

    private GameLevelDataImpl(Context context) {
        this.mContext = context;
    }

    @Override
    public void init(String language, String localBaseDir) {
        this.mLanguage = language;
        this.mLocalBaseDir = localBaseDir;
        Log.d(TAG, "PSDK FULL VERSION 4.20.1.937.7");
    }

    @Override
    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    // Lookup order: remote language, local language, remote default, local default
    @Override
    public String getData(String relativePath, String extension) {
        try {
            String jsonStr2 = getRemoteLanguageFileContent(relativePath, extension);
            if (jsonStr2 != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for language '" + this.mLanguage + "'");
                return jsonStr2;
            }
            String jsonStr3 = getLocalLanguageFileContent(relativePath, extension);
            if (jsonStr3 != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for language '" + this.mLanguage + "'");
                return jsonStr3;
            }
            String jsonStr4 = getRemoteDefaultLanguageFileContent(relativePath, extension);
            if (jsonStr4 != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for non specific language");
                return jsonStr4;
            }
            String jsonStr5 = getLocalDefaultLanguageFileContent(relativePath, extension);
            if (jsonStr5 != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for non specific language");
                return jsonStr5;
            }
            Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was not found!");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getDataFileContent: data '" + relativePath + "' was not found! exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Map<String, Object> getData(String relativePath) {
        if (relativePath == null) {
            Log.d(TAG, "getData: failed - requested from data with file name: null");
            return null;
        }
        int extIndex = relativePath.indexOf("." + PLIST_EXT);
        if (extIndex >= 0) {
            relativePath = relativePath.substring(0, extIndex);
        }
        try {
            Map<String, Object> data = getRemoteLanguageData(relativePath, PLIST_EXT);
            if (data != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in update for language '" + this.mLanguage + "'");
                return data;
            }
            Map<String, Object> data2 = getLocalLanguageData(relativePath, PLIST_EXT);
            if (data2 != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in local resources for language '" + this.mLanguage + "'");
                return data2;
            }
            Map<String, Object> data3 = getRemoteDefaultLanguageData(relativePath, PLIST_EXT);
            if (data3 != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in update for non specific language");
                return data3;
            }
            Map<String, Object> data4 = getLocalDefaultLanguageData(relativePath, PLIST_EXT);
            if (data4 != null) {
                Log.d(TAG, "getData: data '" + relativePath + "' was found in local resources for non specific language");
                return data4;
            }
            Log.d(TAG, "getData: data '" + relativePath + "' was not found!");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getData: data '" + relativePath + "' was not found! exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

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
        } catch (IOException e2) {
            Log.e(TAG, "getRemoteData: relativePath: " + relativePath + ", IOException: " + e2.getMessage());
            e2.printStackTrace();
            return null;
        }
    }

    private Map<String, Object> getRemoteLanguageData(String filePathWithoutExt, String fileExt) {
        if (this.mLanguage == null || this.mLanguage.isEmpty()) {
            Log.d(TAG, "getRemoteLanguageData: no language was set");
            return null;
        }
        String remoteFilePath = getRemoteLanguageFilePath(filePathWithoutExt, fileExt);
        return getRemoteData(remoteFilePath);
    }

    private String getRemoteLanguageFilePath(String filePathWithoutExt, String fileExt) {
        return String.format("%s/%s.%s", this.mLanguage, filePathWithoutExt, fileExt);
    }

    private Map<String, Object> getRemoteDefaultLanguageData(String filePathWithoutExt, String fileExt) {
        String remoteFilePath = getRemoteDefaultLanguageFilePath(filePathWithoutExt, fileExt);
        return getRemoteData(remoteFilePath);
    }

    private String getRemoteDefaultLanguageFilePath(String filePathWithoutExt, String fileExt) {
        return String.format("%s.%s", filePathWithoutExt, fileExt);
    }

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
        } catch (IOException e2) {
            Log.e(TAG, "getLocalData: filePath: " + localFilePath + ", IOException: " + e2.getMessage());
            e2.printStackTrace();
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

    private String getLocalDefaultLanguageFilePath(String filePathWithoutExt, String fileExt) {
        if (this.mLocalBaseDir == null || this.mLocalBaseDir.isEmpty()) {
            return String.format("%s.%s", filePathWithoutExt, fileExt);
        }
        return String.format("%s/%s.%s", this.mLocalBaseDir, filePathWithoutExt, fileExt);
    }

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
            String jsonStr = getRemoteLanguageFileContent(relativePath, PLIST_EXT);
            if (jsonStr != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for language '" + this.mLanguage + "'");
                return jsonStr;
            }
            String jsonStr2 = getLocalLanguageFileContent(relativePath, PLIST_EXT);
            if (jsonStr2 != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for language '" + this.mLanguage + "'");
                return jsonStr2;
            }
            String jsonStr3 = getRemoteDefaultLanguageFileContent(relativePath, PLIST_EXT);
            if (jsonStr3 != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in update for non specific language");
                return jsonStr3;
            }
            String jsonStr4 = getLocalDefaultLanguageFileContent(relativePath, PLIST_EXT);
            if (jsonStr4 != null) {
                Log.d(TAG, "getDataFileContent: data '" + relativePath + "' was found in local resources for non specific language");
                return jsonStr4;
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

    private String getLocalFileContent(String localFilePath) {
        AssetManager assets = this.mContext.getAssets();
        try {
            InputStream inputStream = assets.open(localFilePath);
            if (inputStream == null) {
                Log.e(TAG, "getLocalFileContent: filePath: " + localFilePath + ", failed to get InputStrem");
            }
            String jsonStr = getStringFromInputStream(inputStream);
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
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
