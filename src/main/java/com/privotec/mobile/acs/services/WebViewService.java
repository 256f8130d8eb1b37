/*
 * Singleton that opens and closes a web view activity over the main activity. openWebView builds
 * an intent carrying the URL, frame and close-button settings and keeps it; closeWebView resends
 * that intent with a finish extra, and the other two methods drop it. setMainActivity and
 * setWebViewActivityClass must be called before openWebView.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Intent;

import com.google.inject.Singleton;

@Singleton
public class WebViewService {
	private Activity mainActivity = null;
	private Class<?> webViewActivityClass = null;
	private Intent webViewIntent = null;

	public void setMainActivity(Activity activity) {
		this.mainActivity = activity;
	}

	public void setWebViewActivityClass(Class<?> activityClass) {
		this.webViewActivityClass = activityClass;
	}

	public void openWebView(String url, float x, float y, float width, float height, float closeBtnX, float closeBtnY, String closeBtnFilename, String closeBtnSoundFile) {
		Intent intent = new Intent(mainActivity, webViewActivityClass);
		intent.putExtra("url", url);
		intent.putExtra("x", x);
		intent.putExtra("y", y);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("closeBtnX", closeBtnX);
		intent.putExtra("closeBtnY", closeBtnY);
		intent.putExtra("closeBtnFilename", closeBtnFilename);
		intent.putExtra("closeBtnSoundFile", closeBtnSoundFile);
		webViewIntent = intent;
		// Request code 1 is what the main activity's onActivityResult receives when the web view
		// activity returns.
		mainActivity.startActivityForResult(intent, 1);
	}

	public void closeWebView() {
		if (webViewIntent != null) {
			webViewIntent.putExtra("finish", true);
			// Resending the same intent with FLAG_ACTIVITY_SINGLE_TOP delivers it, carrying the
			// finish extra, to the web view activity if that activity is on top, instead of
			// creating a new one.
			webViewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mainActivity.startActivity(webViewIntent);
		}
		// The intent is cleared in every case, so a second close does nothing.
		webViewIntent = null;
	}

	public void onWebViewClosed() {
		webViewIntent = null;
	}

	public void removeIntent() {
		webViewIntent = null;
	}
}
