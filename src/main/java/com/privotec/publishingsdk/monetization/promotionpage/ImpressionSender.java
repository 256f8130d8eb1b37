/*
 * Sends impression URLs as HTTP requests on a shared pool of three threads, so sendImpression
 * returns at once without waiting for the request. A single lazily created instance owns the pool.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImpressionSender {

    protected static final String TAG = ImpressionSender.class.getSimpleName();
    private static volatile ImpressionSender instance;
    private static final Object lock = new Object();
    protected final ExecutorService mExecutionPool;

    /**
     * Double-checked locking on a volatile field creates the instance once, even when first called
     * from several threads.
     */
    public static ImpressionSender getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ImpressionSender();
            }
        }
        return instance;
    }

    private ImpressionSender() {
        // At most three requests run at a time; later ones wait in the executor's queue.
        mExecutionPool = Executors.newFixedThreadPool(3);
    }

    public void sendImpression(final String iUrl) {
        Log.d(TAG, "ImpressionSender::sendImpression url: " + iUrl);
        mExecutionPool.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        HttpConnector httpConnector = new HttpConnector();
                        // The reply is only logged, and a failed request is not retried.
                        String reply = httpConnector.startDownload(iUrl);
                        Log.d(TAG, "ImpressionSender::send " + reply);
                    }
                }
        );
    }
}
