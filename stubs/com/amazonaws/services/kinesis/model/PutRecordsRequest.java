// Stand-in for the AWS Android SDK's Kinesis PutRecordsRequest (a batch of records for a stream).
package com.amazonaws.services.kinesis.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PutRecordsRequest {
    private String mStreamName;
    private List<PutRecordsRequestEntry> mRecords;

    public void setStreamName(String streamName) { mStreamName = streamName; }
    public String getStreamName() { return mStreamName; }
    public void setRecords(Collection<PutRecordsRequestEntry> records) { mRecords = new ArrayList<PutRecordsRequestEntry>(records); }
    public List<PutRecordsRequestEntry> getRecords() { return mRecords; }
}
