// Stand-in for the AWS Android SDK's AmazonKinesisClient: a stream service on this machine that keeps the records
// put into each stream (by stream name) in memory and refuses a record whose partition key or data is empty. No network.
package com.amazonaws.services.kinesis;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonKinesisClient {
    /**
     * Static, so every client instance shares the same in-memory streams, where the AWS SDK's
     * client sends records over the network.
     */
    private static final Map<String, List<String>> sStreams = new HashMap<String, List<String>>();

    private final AWSCredentialsProvider mCredentialsProvider;
    private Region mRegion;

    /**
     * The configuration, such as its retry count, is ignored, unlike in the AWS SDK.
     */
    public AmazonKinesisClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration configuration) {
        mCredentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        mRegion = region;
    }

    /** The records kept for a stream so far, as text, in the order they were accepted. */
    public static synchronized List<String> getStreamRecords(String streamName) {
        List<String> records = sStreams.get(streamName);
        return records == null ? new ArrayList<String>() : new ArrayList<String>(records);
    }

    public PutRecordsResult putRecords(PutRecordsRequest request) {
        List<PutRecordsResultEntry> results = new ArrayList<PutRecordsResultEntry>();
        int failed = 0;
        for (PutRecordsRequestEntry entry : request.getRecords()) {
            String errorCode = put(request.getStreamName(), entry.getPartitionKey(), entry.getData());
            if (errorCode != null)
                failed++;
            results.add(new PutRecordsResultEntry(errorCode));
        }
        return new PutRecordsResult(failed, results);
    }

    /**
     * Returns nothing, whereas the AWS SDK's putRecord returns a PutRecordResult.
     */
    public void putRecord(PutRecordRequest request) {
        String errorCode = put(request.getStreamName(), request.getPartitionKey(), request.getData());
        if (errorCode != null)
            throw new AmazonServiceException(errorCode);
    }

    private static synchronized String put(String streamName, String partitionKey, ByteBuffer data) {
        if (streamName == null || streamName.isEmpty())
            throw new AmazonServiceException("ResourceNotFoundException: no stream name");
        if (partitionKey == null || partitionKey.isEmpty() || data == null || !data.hasRemaining())
            return "InvalidArgumentException";

        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        List<String> records = sStreams.get(streamName);
        if (records == null) {
            records = new ArrayList<String>();
            sStreams.put(streamName, records);
        }
        records.add(new String(bytes, StandardCharsets.UTF_8));
        return null;
    }
}
