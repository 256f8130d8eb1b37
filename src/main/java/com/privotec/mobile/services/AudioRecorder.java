/*
 * Records microphone audio to a 3GP file under the app's external files directory, for a capped
 * number of seconds. start stores the path and duration, then records at once if RECORD_AUDIO is
 * granted, or else asks for it. In that second case, recording begins only when
 * startAfterPermissions is called. When the cap is hit, the native notifyStopRecord is invoked,
 * and stop returns the recorder to its idle state so it can record again.
 */
package com.privotec.mobile.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.UtilsService;

import java.io.File;
import java.io.IOException;

@Singleton
public class AudioRecorder {
    @Inject
    ApplicationService applicationService;
    /**
     * One MediaRecorder is reused for every recording; reset after each attempt puts it back to
     * its initial state.
     */
    final MediaRecorder recorder = new MediaRecorder();
    private boolean started = false;
    private String givenPath;
    private int givenDuration;
    private Activity mMainActivity = null;
    @Inject private UtilsService mUtilsService;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    /**
     * Adds ".3gp" only when the name has no dot anywhere; e.g. "clips/take1" becomes "<external
     * files dir>/clips/take1.3gp", while "v1.0/take1" is kept as is.
     */
    private String sanitizePath(String path) {
        if (!path.contains(".")) {
            path += ".3gp";
        }
        File file= new File(applicationService.getExternalFilesDir(),path);
        return file.getAbsolutePath();

    }


    public void start(String path, int durationInSeconds) throws IOException {
        // A second start while recording is ignored, and its path and duration are not stored.
        if (started) {
            return;
        }

        givenPath = path;
        givenDuration = durationInSeconds;

        Context ctx = mMainActivity.getApplicationContext();
        if ( PermissionsManager.getInstance().hasSelfPermission(ctx, Manifest.permission.RECORD_AUDIO,mMainActivity)
        ){
            startAfterPermissions();
        }else{
            // Request code 2 identifies this request when the permission result comes back.
            PermissionsManager.getInstance().requestAllPermissions(mMainActivity,
                    PermissionsManager.getInstance().asArray(Manifest.permission.RECORD_AUDIO), 2);
        }



    }

    public synchronized void startAfterPermissions() throws IOException {

        String path = sanitizePath(givenPath);

        File dir = new File (path).getParentFile();
        // Creates missing parent folders; a failure stops here, before the recorder is touched.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IOException("Path to file could not be created.");
            }
        }

        // MediaRecorder requires the source, then the format, then the encoder and file, in this
        // order.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        // Converts seconds to milliseconds; e.g. 15 gives 15000.
        recorder.setMaxDuration(givenDuration * 1000);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                    // started stays true here, so stop must still be called to free the recorder
                    // for the next take.
                    notifyStopRecord();
                }
            }
        });
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // Resetting after a failed prepare or start lets the next attempt configure from
            // scratch, and started stays false.
            recorder.reset();
            throw e;
        }

        started = true;
    }



    public synchronized void stop() {


        if (!started) {
            return;
        }

        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio was captured
        }
        recorder.reset();   // You can reuse the object by going back to setAudioSource() step

        started = false;
    }

    public synchronized boolean isRecording() {
        return started;
    }

    public native void notifyStopRecord();
}
