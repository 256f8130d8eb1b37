/*
 * Base class for app lifecycle listeners. Every hook does nothing by default, so subclasses
 * override only what they need. Both boolean hooks return false unless overridden.
 */
package com.privotec.publishingsdk.core;

import android.content.Intent;

public abstract class AppLifeCycleDelegate {

    public void onStop() {}

    public void onStart() {}

    public void onResume(AppLifeCycleResumeState resumeState, Object data) {}

    public void onDestroy() {}

    public void onPaused() {}

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean onBackPressed() { return false; }
}
