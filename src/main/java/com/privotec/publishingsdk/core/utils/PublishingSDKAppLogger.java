/*
 * Collects SDK log lines in one file in the app cache and, when the app pauses, reads that file,
 * deletes it and packs its lines into a JSON message. log filters by level and queues each write
 * on a single Timer thread, so appends run one at a time, in call order, off the caller's thread.
 * The timer task, onPaused and the completion runnable all lock on the log-file path string, so a
 * read-and-delete cannot interleave with an append. Once the file grows past the size limit,
 * mFileAtMaxSize is set and no later call writes, even after onPaused deletes the file.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishingSDKAppLogger extends AppLifeCycleDelegate {

    private static final String TAG = PublishingSDKAppLogger.class.getSimpleName();
    private final PublishingSDKAppInfo mAppInfo;
    private final String mGuid;
    private final Timer mTimer;
    public static final String APPSHELF = "Appshelf";
    public static final String APPS_FLYER = "AppsFlyer";
    public static final String HTTP_CONNECTOR = "HttpConnector";
    public static final String RUNTIME_CONFIG = "RunTimeConfig";
    public static final int None = 0;
    public static final int Error = 1;
    public static final int Warning = 2;
    public static final int Info = 3;

    /**
     * Indexed by the level constants, so mLogLevelStr[Warning] is "Warning"; a level outside 0 to
     * 3 has no entry here.
     */
    final String mLogLevelStr[] = {"None", "Error", "Warning", "Info"};
    /**
     * A message passes only when its level is at or below this value. With the default None (0),
     * only level-0 calls pass; with Warning (2), Error and Warning pass and Info (3) is dropped.
     */
    public int mLogLevel = None;

    /**
     * The literal 'Z' in the pattern matches the output only because log moves the time to UTC
     * before formatting.
     */
    final DateTimeFormatter mDateFormatter;

    private String mStore = null;
    private final String mLogFile;
    /**
     * Limit in bytes, checked before each append.
     */
    private static final long MAX_LOG_FILE_SIZE = 1000000;
    private boolean mFileAtMaxSize = false;
    private final boolean mStopLogger = false;

    private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    public static final String PSDK_LOGGER_VERSION_KEY = "2";

    private static final String LOG_DELIMITER = ";";


    public PublishingSDKAppLogger(String store, PublishingSDKAppInfo appInfo) {
        this.mGuid = UUID.randomUUID().toString();
        this.mAppInfo = appInfo;
        mTimer = new Timer();
        // All writes, reads and deletes use this path, and the same String instance serves as
        // their lock.
        mLogFile = appInfo.getCacheDir() + "/ttpsdk/" + "PSDK.log";
        mDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withLocale(Locale.US);
        this.mStore = store;
    }

    public void log(String component, String message, int logLevel) {

        if (mStopLogger) {
            return;
        }

        if (mFileAtMaxSize) {
            return;
        }

        if (logLevel > mLogLevel) {
            return;
        }

        // A delay of 0 runs the task as soon as the single timer thread is free.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (mLogFile) {
                    if (!mFileAtMaxSize) {
                        // Checks the size again under the lock because the early check in log can
                        // be stale; the flag is set on the timer thread but read without the lock
                        // in log.
                        mFileAtMaxSize = (mFileUtils.getFileSize(mLogFile) > MAX_LOG_FILE_SIZE);
                        if (!mFileAtMaxSize) {
                            // The layout message;time;level;component matches the four-field split
                            // in onPaused, so a message holding ';' or a newline gives a line that
                            // onPaused skips.
                            String logString = String.format("%s%s%s%s%s%s%s",
                                    message,
                                    LOG_DELIMITER,
                                    new DateTime().withZone(DateTimeZone.forID("UTC")).toString(mDateFormatter),
                                    LOG_DELIMITER,
                                    mLogLevelStr[logLevel],
                                    LOG_DELIMITER,
                                    component);
                            mFileUtils.appendLine(mLogFile, logString);
                        }
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onPaused() {

        if (mStopLogger) {
            return;
        }

        if (!mFileUtils.isFileExist(mLogFile)) {
            Log.d(TAG, "log file not exist");
            return;
        }

        String fileContentStr;
        // Reading and removing under one lock means each appended line lands either in this read
        // or in a new file created afterwards.
        synchronized (mLogFile) {
            fileContentStr = mFileUtils.getStringFromFile(mLogFile);
            if (fileContentStr == null)
                return;

            mFileUtils.removeFile(mLogFile);
        }

        String[] fileContent = fileContentStr.split("\n");
        if (fileContent.length == 0) {
            Log.d(TAG, "log file exist but empty");
            return;
        }

        String msgStr;
        try {

            JSONArray logValues = new JSONArray();
           for (String logLine : fileContent) {
                String[] items = logLine.split(LOG_DELIMITER);
                // Only lines with exactly four fields are kept: "hi;t;Info;Appshelf" is kept,
                // while "a;b;c" or a message holding an extra ';' is skipped.
                if (items.length == 4) {
                    JSONObject item = new JSONObject();
                    item.put("message", items[0]);
                    item.put("time", items[1]);
                    item.put("priority", items[2]);
                    item.put("component", items[3]);
                    logValues.put(item);
                }
            }
            JSONObject msg = new JSONObject();
            msg.put("log", logValues);
            msg.put("guid", mGuid);
            msg.put("logger_version", PSDK_LOGGER_VERSION_KEY);
            msg.put(ServiceManager.PSDK_VERSION_KEY, ServiceManager.PSDK_VERSION_VALUE);
            msg.put("store", this.mStore);
            msg.put("bundleId", mAppInfo.getAppId());
            msgStr = msg.toString();

        } catch (JSONException e) {
            Log.e(TAG, "onPaused send log JSONException: " + e.getMessage());
            return;
        }

        // Takes the same lock and deletes the log file if it exists, so lines appended since the
        // earlier removal are deleted too.
        Runnable sendLogCompletionHandler = new Runnable() {
            @Override
            public void run() {
                synchronized (mLogFile) {
                    if (mFileUtils.isFileExist(mLogFile)) {
                        mFileUtils.removeFile(mLogFile);
                    }
                }
            }
        };

        new Thread(sendLogCompletionHandler).start();
    }
}
