/*
 * Shows a non-cancelable spinner dialog, either at once or after a configurable delay, and hides
 * it again. Shared flags, changed under the object's lock, track whether the dialog is wanted,
 * whether it has been shown and whether it was paused, so a hide that comes before the delay
 * expires stops the pending show. initService must run before any show or hide, because it creates
 * the dialog and stores the activity whose UI thread does the work.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class ProgressDialogService {

	/**
	 * Layout resource id passed to setContentView once the dialog is shown; it must be assigned
	 * before the first show.
	 */
	public static int progress_dialog;
	public static int TransparentProgressDialog;

	private ProgressDialog dialog;
	@Inject
	ConfigurationService configurationService;
	@Inject
	UtilsService mUtilsService;
	
	private float delay;
	private Activity mActivity;
	private volatile boolean isdialogShown = false;
	private volatile boolean shouldShowDialog = false;
	private volatile boolean isPaused = false;
	private TimerTask timerTask;
	private Timer timer;
	
	public ProgressDialogService() {
		this.delay = 2;
	}

	public void initService(Activity activity) {
		mActivity = activity;
		dialog = new ProgressDialog(mActivity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		String busyIndicatorDelay = configurationService.get("busyIndicatorDelay");
		// A value such as "0.5" makes the delay 500 ms. An unparsable value keeps the default of 2
		// seconds.
		if (busyIndicatorDelay != null && !busyIndicatorDelay.isEmpty())
		{
			try
			{
				delay = Float.parseFloat(busyIndicatorDelay);
			}
			catch(NumberFormatException e)
			{
				
			}			
		}
		// This overwrites the injected field with the root injector's instance.
		mUtilsService = DI.getRootInjector().getInstance(UtilsService.class); 
	}


	public synchronized void showProgressDialog(boolean shouldShow) {
		// The wanted flag is set before scheduling so the delayed task can check it;
		// hideProgressDialog clears it, which turns a pending show into a no-op.
		shouldShowDialog = true;
		if (timerTask != null)
			timerTask.cancel();
		
		if (shouldShow) {
			showProgressDialogAfterDelay();
		}
		else {
			if (timer == null)
				timer = new Timer();
			timerTask = new TimerTask() {
				public void run() {
					showProgressDialogAfterDelay();
					}
				};
			// Seconds to milliseconds; the default 2 gives 2000.
			long delayToUse = (long) (delay*1000);
			timer.schedule(timerTask, delayToUse);
		}
	}
	
	// Shows the dialog unless it was hidden in the meantime
	public synchronized void showProgressDialogAfterDelay() {
		// This runs on the Timer thread for delayed shows, so all window work is posted to the UI
		// thread.
		if(shouldShowDialog == true) {
			isdialogShown = true;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					dialog.onStart();
					// immersive fix
					dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					dialog.show();
					mUtilsService.hideSystemUI(dialog.getWindow());
					// The dialog is made non-focusable while it is shown and the system UI is
					// hidden, then that flag is cleared so it can take focus again.
					dialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					dialog.setContentView(progress_dialog);
				}
			});	
		}
	}

	public synchronized void hideProgressDialog() {
		shouldShowDialog = false;
		if (timerTask != null)
			timerTask.cancel();
		timerTask = null;
		// A dismiss is posted only after a show was posted; isShowing guards the case where the
		// show has not run yet.
		if (isdialogShown == true) {
			isdialogShown = false;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if(dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}

	
	/**
	 * A pause is recorded only when a dialog is visible or pending, so a later resume does not
	 * bring up a dialog nobody asked for.
	 */
	public synchronized void pauseProgressDialog() {
		if ((isdialogShown == true) || (shouldShowDialog == true)) {
			// cancel on going timer
			if (timerTask != null)
				timerTask.cancel();
			isPaused = true;
			hideProgressDialog();
		}
	}

	public synchronized void resumeProgressDialogIfNeeded() {
		if (isPaused) {
			// Resuming goes through the delayed path, so the dialog reappears only after the
			// configured delay.
			showProgressDialog(false);		
			isPaused = false;
		}
	}
	
	
	public boolean isProgressDialogShown() {
		return isdialogShown;
	}
}
