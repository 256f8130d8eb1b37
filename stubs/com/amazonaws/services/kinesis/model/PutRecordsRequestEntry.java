// Stand-in for the AWS Android SDK's Kinesis PutRecordsRequestEntry (one record of a PutRecords batch).
package com.amazonaws.services.kinesis.model;

import java.nio.ByteBuffer;

public class PutRecordsRequestEntry {
    private ByteBuffer mData;
    private String mPartitionKey;

    public void setData(ByteBuffer data) { mData = data; }
    public ByteBuffer getData() { return mData; }
    public void setPartitionKey(String partitionKey) { mPartitionKey = partitionKey; }
    public String getPartitionKey() { return mPartitionKey; }
}
