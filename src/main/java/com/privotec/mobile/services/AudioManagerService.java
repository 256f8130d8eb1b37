/*
 * Reports whether the music stream is silent and forwards a mute alert to the main activity. The
 * activity is held in a static field, so setMainActivity on any instance sets it for all, and it
 * must be set before displayMuteAlert.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mpandroid.MainActivity;

public class AudioManagerService 
{
	private static MainActivity mainActivity = null;

	public void setMainActivity(MainActivity activity) {
		mainActivity = activity;
    }

    @Inject private ApplicationService applicationService;

    /**
     * Returns false both when the context or AudioManager can't be obtained and when the volume is
     * above zero, so false doesn't prove the sound is on.
     */
    public boolean initMuteTest()
    {
        Context context = applicationService.getContext();

        if (context == null)
        {
            System.out.println("ERROR AudioManagerService.initMuteTest: failed to get context");
            return false;
        }

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
        {
            System.out.println("ERROR AudioManagerService.initMuteTest: failed to get AudioManager");
            return false;
        }

        int streamType =  AudioManager.STREAM_MUSIC;
        boolean isMuted = false;
        // Only volume 0 counts as muted; e.g. volume 1 gives false.
        if (audioManager.getStreamVolume(streamType) == 0)
            isMuted = true;
        return isMuted;
    }
		
	public void displayMuteAlert(String title, String text, String positiveBtn, String negativeButton, String cancelBtn)
	{
		mainActivity.displayMuteAlert(title, text, positiveBtn, negativeButton, cancelBtn); 
	}
	
}
