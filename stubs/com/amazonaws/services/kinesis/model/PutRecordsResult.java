// Stand-in for the AWS Android SDK's Kinesis PutRecordsResult (per-record outcomes of a PutRecords batch).
package com.amazonaws.services.kinesis.model;

import java.util.List;

public class PutRecordsResult {
    private final Integer mFailedRecordCount;
    private final List<PutRecordsResultEntry> mRecords;

    public PutRecordsResult(Integer failedRecordCount, List<PutRecordsResultEntry> records) {
        mFailedRecordCount = failedRecordCount;
        mRecords = records;
    }
    public Integer getFailedRecordCount() { return mFailedRecordCount; }
    public List<PutRecordsResultEntry> getRecords() { return mRecords; }
}
