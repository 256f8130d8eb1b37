// Stand-in for the AWS Android SDK's Kinesis PutRecordRequest (one record for a stream).
package com.amazonaws.services.kinesis.model;

import java.nio.ByteBuffer;

public class PutRecordRequest {
    private String mStreamName;
    private ByteBuffer mData;
    private String mPartitionKey;

    public void setStreamName(String streamName) { mStreamName = streamName; }
    public String getStreamName() { return mStreamName; }
    public void setData(ByteBuffer data) { mData = data; }
    public ByteBuffer getData() { return mData; }
    public void setPartitionKey(String partitionKey) { mPartitionKey = partitionKey; }
    public String getPartitionKey() { return mPartitionKey; }
}
