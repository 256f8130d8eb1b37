/*
 * Queues analytics records as JSON lines in a cache-directory save file and ships them to a
 * Kinesis stream. saveRecord appends to that file, or to an in-memory backup list when the write
 * fails. submitAllRecords moves saved lines into a send file, turns each line and each backup
 * record into an entry, and a background thread puts them in batches. Rejected records go back
 * through saveRecord, and the send file is deleted only after every batch call returns. A static
 * flag, shared by all instances, lets only one submission start at a time; internal failures are
 * sent as separate error events.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class TTKinesisRecorder {
    /**
     * Static, so a submission in progress on any instance makes submitAllRecords on every instance
     * return early; it is cleared by the send thread when that thread finishes.
     */
    private static boolean mSendingState;

    protected final String RECORDER_DIR_PATH;
    protected final String RECORDER_SAVE_FILE;
    protected final String RECORDER_SEND_FILE;

    protected final String mSaveFilePath;
    protected final String mSendFilePath;

    private final PublishingSDKFileUtils mFileUtils;
    private final List<JSONObject> mBackupRecordList;

    protected final AWSCredentialsProvider mCredentialsProvider;
    protected final Regions mRegion;
    protected final String mStream;
    protected final AmazonKinesisClient mClient;

    /**
     * Batch size for each putRecords call, so 300 entries go out as calls of 128, 128 and 44.
     */
    private static final int MAX_RECORDS_TO_SEND = 128;

    protected static final String TAG = TTKinesisRecorder.class.getName();
    private final PublishingSDKAppInfo mAppInfo;

    private String mUserId;
    protected AdvertisingIdClient.AdInfo mAdInfo;

    public TTKinesisRecorder(AWSCredentialsProvider awsCredentialsProvider, Regions region, String stream, PublishingSDKAppInfo appInfo) {

        RECORDER_DIR_PATH = "/ttpsdk/TTKinesisRecorder";
        RECORDER_SAVE_FILE = "ttkinesislog-save.txt";
        RECORDER_SEND_FILE = "ttkinesislog-send.txt";

        mAppInfo = appInfo;
        String recorderDirPath = mAppInfo.getCacheDir() + RECORDER_DIR_PATH;

        mFileUtils = new PublishingSDKFileUtils();

        if (!mFileUtils.isFileExist(recorderDirPath)) {
            mFileUtils.makeDir(recorderDirPath);
        }

        mBackupRecordList = new ArrayList<JSONObject>();

        mSaveFilePath = recorderDirPath + "/" + RECORDER_SAVE_FILE;
        mSendFilePath = recorderDirPath + "/" + RECORDER_SEND_FILE;

        mCredentialsProvider = awsCredentialsProvider;
        mRegion = region;
        mStream = stream;
        // Retries are set to zero, so a failed call fails at once and its records stay on disk for
        // the next submit.
        mClient = new AmazonKinesisClient(mCredentialsProvider, new ClientConfiguration().withMaxErrorRetry(0));
        mClient.setRegion(Region.getRegion(mRegion));

        // Resets the shared flag for every instance, including any submission another instance has
        // running.
        mSendingState = false;
        mUserId = "anonymous";

        updateAdvertisingId();
    }

    /**
     * Synchronized with submitAllRecords, so a record is never appended while the save file is
     * being moved into the send file.
     */
    public synchronized void saveRecord(final JSONObject record) {

        // Both failure paths keep the record in memory and report the failure, so the next submit
        // can still send it.
        if (mFileUtils.createNewFileIfNotExist(mSaveFilePath)) {
            if (!mFileUtils.appendLine(mSaveFilePath, record.toString())) {
                sendErrorDirect("Failed to append line " + record.toString() + " adding to backup");
                mBackupRecordList.add(record);
            }
        } else {
            sendErrorDirect("Failed to create file " + mSaveFilePath + " adding to backup");
            mBackupRecordList.add(record);
        }
    }

    /**
     * Runs the file work on the caller's thread, then returns while a new thread does the network
     * calls; mSendingState stays true until that thread ends.
     */
    public synchronized void submitAllRecords() {
        Log.w(TAG, "submitAllRecords:: Start address: " + this);
        // Returns only when neither file exists; a leftover send file from a failed attempt is
        // enough to proceed.
        if (!mFileUtils.isFileExist(mSaveFilePath) && !mFileUtils.isFileExist(mSendFilePath)) {
            Log.w(TAG, "submitAllRecords:: nothing to submit.");
            return;
        }

        if (mSendingState) {
            Log.v(TAG, "submitAllRecords:: currently in sending state - abort send.");
            return;
        }

        mSendingState = true;
        try {
            // A send file still present means an earlier send did not finish. New saved lines are
            // appended to it, and the save file is removed only if that append succeeds.
            if (mFileUtils.isFileExist(mSendFilePath)) {
                String fileContent = mFileUtils.getStringFromFile(mSaveFilePath);

                if (fileContent != null && !fileContent.isEmpty()) {
                    if (mFileUtils.appendLine(mSendFilePath, fileContent)) {
                        mFileUtils.removeFile(mSaveFilePath);
                    } else sendErrorDirect("Failed to append save data to send data save length is " + fileContent.length());
                }
            } else {
                // Reaching here means the send file is absent, so by the check above the save file
                // exists and can simply be renamed.
                if (!mFileUtils.rename(mSaveFilePath, mSendFilePath)) {
                    Log.v(TAG, "submitAllRecords:: Failed to rename file.");
                    sendErrorDirect("Failed to rename save to send");
                    mSendingState = false;
                    return;
                }
            }

            final String fileContent = mFileUtils.getStringFromFile(mSendFilePath);

            List<PutRecordsRequestEntry> entries = new ArrayList<>();
            final List<JSONObject> recordList = new ArrayList<>();

            int totalNumBytes = 0;
            if (fileContent != null && !fileContent.isEmpty()) {
                // One record per line, as saveRecord writes them; blank or malformed lines are
                // reported and skipped without stopping the rest.
                String[] lines = fileContent.split("\n");
                if (lines.length > 0) {
                    for (String entry: lines) {
                        try {
                            JSONObject recordLine = new JSONObject(entry);

                            PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
                            // Counts characters, not encoded bytes; the total is only logged.
                            totalNumBytes += entry.length();
                            putRecordsRequestEntry.setData(ByteBuffer.wrap(recordLine.toString().getBytes()));
                            // A random partition key per record spreads records across shards
                            // rather than grouping them.
                            putRecordsRequestEntry.setPartitionKey(UUID.randomUUID().toString());

                            entries.add(putRecordsRequestEntry);
                            recordList.add(recordLine);
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse an entry - " + entry + ". exception - " + e.getMessage());
                            sendErrorDirect("Failed to parse an entry - " + entry + ". exception - " + e.getMessage());
                        }
                    }
                }
            }

            // Backup records are added after the file's lines, keeping entries and recordList
            // index-aligned for matching results to records.
            if (mBackupRecordList.size() > 0) {
                for (JSONObject entry: mBackupRecordList) {
                    PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
                    totalNumBytes += entry.toString().length();
                    putRecordsRequestEntry.setData(ByteBuffer.wrap(entry.toString().getBytes()));
                    putRecordsRequestEntry.setPartitionKey(UUID.randomUUID().toString());

                    entries.add(putRecordsRequestEntry);
                    recordList.add(entry);
                }
                // Cleared before sending, so these records now exist only in the lists handed to
                // the thread.
                mBackupRecordList.clear();
            }

            Log.v(TAG, "Record num to send " + entries.size() + " total byte size " + totalNumBytes);

            if (!entries.isEmpty()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Send the records in batches of at most MAX_RECORDS_TO_SEND
                            for (int i = 0; i * MAX_RECORDS_TO_SEND < entries.size(); i++) {
                                // endIndex is the batch length, not an end position: for 300
                                // entries, i=2 gives 300-256=44, so the sublist is [256, 300).
                                int endIndex = MAX_RECORDS_TO_SEND;
                                if (entries.size()-i*MAX_RECORDS_TO_SEND < MAX_RECORDS_TO_SEND)
                                    endIndex = entries.size()-i*MAX_RECORDS_TO_SEND;
                                List<PutRecordsRequestEntry> entryBatch = entries.subList(i*MAX_RECORDS_TO_SEND,
                                        i*MAX_RECORDS_TO_SEND+endIndex);

                                // Same range as entryBatch, so recordBatch.get(j) is the record
                                // behind result entry j.
                                List<JSONObject> recordBatch = recordList.subList(i*MAX_RECORDS_TO_SEND,
                                        i*MAX_RECORDS_TO_SEND+endIndex);

                                PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
                                putRecordsRequest.setStreamName(mStream);
                                putRecordsRequest.setRecords(entryBatch);

                                PutRecordsResult putRecordsResult = mClient.putRecords(putRecordsRequest);
                                // Only entries with an error code are re-saved; the rest of the
                                // batch counts as delivered.
                                if (putRecordsResult.getFailedRecordCount() > 0) {
                                    Log.v(TAG, "submitAllRecords::failed records count = " + putRecordsResult.getFailedRecordCount());
                                    for (int j = 0; j < putRecordsResult.getRecords().size(); j++)
                                    {
                                        PutRecordsResultEntry entry = putRecordsResult.getRecords().get(j);
                                        if (entry.getErrorCode() != null) {
                                            sendErrorDirect("submit failed for  - " + recordBatch.get(j).toString() + ". error - " + entry.getErrorCode());
                                            // Appends to the save file, not the send file, so the
                                            // removal below does not drop the retried record.
                                            saveRecord(recordBatch.get(j));
                                        }
                                    }
                                }

                                Log.v(TAG, "submitAllRecords:: submitted " + (putRecordsResult.getRecords().size() - putRecordsResult.getFailedRecordCount()) + " records.");
                            }
                            // Reached only when every batch call returned without an exception.
                            mFileUtils.removeFile(mSendFilePath);
                        } catch (AmazonServiceException e) {
                            Log.e(TAG, "failed to submit records. They will all be saved until the next attempt to submit. Exception - " + e.getMessage());
                            sendErrorDirect("Failed to submit records. They will all be saved until the next attempt to submit. Exception - " + e.getMessage());
                        } catch (AmazonClientException e) {
                            Log.e(TAG, "failed to submit records. They will all be saved until the next attempt to submit. Exception - " + e.getMessage());
                            sendErrorDirect("Failed to submit records. They will all be saved until the next attempt to submit. Exception - " + e.getMessage());
                        }

                        // Cleared after either outcome so the next submitAllRecords can start.
                        mSendingState = false;
                    }
                }).start();
            } else
                mSendingState = false;

        } catch (Exception ex) {
            // Clears the flag when the file or parsing steps throw before any thread is started.
            mSendingState = false;
        }
    }

    /**
     * Sends one error event on its own thread, straight to the stream with a single putRecord;
     * failures are only logged, never saved or retried.
     */
    private void sendErrorDirect(final String msg) {
        // Silently drops the message when the stream, client or user id is missing.
        if (mStream == null || mClient == null || mUserId == null)
            return;

        Thread recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject logObj = new JSONObject();

                    logObj.put("userId", mUserId);
                    logObj.put("error", msg);
                    logObj.put("uniqueIndex", UUID.randomUUID().toString());
                    logObj.put("eventName", "TTKinesisRecorderError");
                    logObj.put("type", "logEvent");
                    logObj.put("bundleID", mAppInfo.getAppId());
                    logObj.put("appVersion", mAppInfo.getAppVer());

                    // Time carries milliseconds and a numeric zone offset, in the US locale.
                    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
                    DateTime currentTime = new DateTime();
                    logObj.put("time", currentTime.toString(dtf));

                    try {
                        PutRecordRequest putRecordRequest = new PutRecordRequest();
                        putRecordRequest.setStreamName(mStream);
                        putRecordRequest.setData(ByteBuffer.wrap(logObj.toString().getBytes()));
                        putRecordRequest.setPartitionKey(UUID.randomUUID().toString());
                        mClient.putRecord(putRecordRequest);
                    } catch (AmazonServiceException e) {
                        Log.e(TAG, "failed to submit records. Exception - " + e.getMessage());
                    } catch (AmazonClientException e) {
                        Log.e(TAG, "failed to submit records. Exception - " + e.getMessage());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to create json object.");
                }
            }
        });

        // Thread creation can run out of memory; the message is then lost rather than crashing the
        // caller.
        try {
            recordThread.start();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the user id twice: from the immediate result, and again from the delegate if it
     * later reports new info.
     */
    private void updateAdvertisingId() {
        try {
            // The delegate sets both fields, and it may run after this method returns.
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                @Override
                public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                    mAdInfo = adInfo;
                    // The advertising id becomes the user id only when ad tracking is not limited
                    // and the id is present; otherwise the user stays anonymous.
                    mUserId = (!mAdInfo.isLimitAdTrackingEnabled() && mAdInfo.getId() != null) ? mAdInfo.getId() : "anonymous";
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "failed to update advertising id. Exception - " + e.getMessage());
        }

        // A null immediate result leaves mUserId at its current value until the delegate fires.
        if (mAdInfo != null) {
            if (!mAdInfo.isLimitAdTrackingEnabled())
                mUserId = (mAdInfo.getId() != null) ? mAdInfo.getId() : "anonymous";
            else mUserId = "anonymous";
        }
    }
}
