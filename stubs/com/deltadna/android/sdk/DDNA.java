// Stand-in for the DeltaDNA SDK's DDNA: once started, each recorded event is POSTed as JSON to
// <collectUrl>/<environmentKey>, and engagement requests to <engageUrl>/<environmentKey>, over HTTP.
package com.deltadna.android.sdk;

import android.app.Application;
import android.util.Log;

import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.listeners.EngageListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class DDNA {
    private static final String TAG = "DDNA";
    private static DDNA sInstance;

    private final Configuration mConfig;
    private final Settings mSettings = new Settings();
    /**
     * A new random id on each initialise, unlike DeltaDNA, which keeps its user id across
     * launches.
     */
    private final String mUserId = UUID.randomUUID().toString();
    private String mSessionId = UUID.randomUUID().toString();
    private boolean mStarted;

    public static class Configuration {
        final String environmentKey;
        final String collectUrl;
        final String engageUrl;
        String clientVersion;

        public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
            this.environmentKey = environmentKey;
            this.collectUrl = collectUrl;
            this.engageUrl = engageUrl;
        }

        public Configuration clientVersion(String version) {
            clientVersion = version;
            return this;
        }
    }

    /**
     * Both settings are only stored, unlike DeltaDNA, which acts on them for debug logging and the
     * background upload timer.
     */
    public static class Settings {
        private boolean mDebugMode;
        private int mUploadRepeatRateSeconds;

        public void setDebugMode(boolean debugMode) { mDebugMode = debugMode; }
        public void setBackgroundEventUploadRepeatRateSeconds(int seconds) { mUploadRepeatRateSeconds = seconds; }
    }

    private DDNA(Configuration config) {
        mConfig = config;
    }

    public static synchronized void initialise(Configuration config) {
        sInstance = new DDNA(config);
    }

    public static synchronized DDNA instance() {
        if (sInstance == null)
            throw new NotInitialisedException("DDNA has not been initialised");
        return sInstance;
    }

    public Settings getSettings() { return mSettings; }
    public void startSdk() { mStarted = true; }
    public void stopSdk() { mStarted = false; }
    public boolean isStarted() { return mStarted; }
    public void newSession() { mSessionId = UUID.randomUUID().toString(); }
    /**
     * Always null, unlike DeltaDNA, which gives the stored push registration id.
     */
    public String getRegistrationId() { return null; }
    public String getUserId() { return mUserId; }

    public void recordEvent(String eventName) {
        recordEvent(new Event(eventName));
    }

    /**
     * Posts at once on the caller's thread and only logs a failure, unlike DeltaDNA, which queues
     * events and uploads them in batches in the background.
     */
    public void recordEvent(Event event) {
        if (!mStarted)
            return;
        try {
            JSONObject json = new JSONObject();
            json.put("eventName", event.name);
            json.put("userID", mUserId);
            json.put("sessionID", mSessionId);
            json.put("eventParams", event.params);
            post(mConfig.collectUrl, json);
        } catch (Exception e) {
            Log.w(TAG, "failed to send event " + event.name + ": " + e);
        }
    }

    public void requestEngagement(final Engagement engagement, final EngageListener<Engagement> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("userID", mUserId);
                    json.put("sessionID", mSessionId);
                    json.put("decisionPoint", engagement.decisionPoint);
                    json.put("flavour", engagement.flavour);
                    json.put("parameters", engagement.params);
                    engagement.json = new JSONObject(post(mConfig.engageUrl, json));
                } catch (Exception e) {
                    listener.onError(e);
                    return;
                }
                listener.onCompleted(engagement);
            }
        }).start();
    }

    private String post(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + mConfig.environmentKey).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
