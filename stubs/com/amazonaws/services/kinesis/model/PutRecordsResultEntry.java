// Stand-in for the AWS Android SDK's Kinesis PutRecordsResultEntry (the outcome of one record; no error code = stored).
package com.amazonaws.services.kinesis.model;

public class PutRecordsResultEntry {
    private final String mErrorCode;

    public PutRecordsResultEntry(String errorCode) { mErrorCode = errorCode; }
    public String getErrorCode() { return mErrorCode; }
}
