/*
 * Wraps the injected Android Context to hand out app directories. It prefers app-specific external
 * storage and falls back to internal storage when the external location is unavailable.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;

import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class ApplicationService {
    private final Context context;

    public ApplicationService(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public File getFilesDir () {
        return getContext().getFilesDir();
    }
    public File getPrivateDir (String name) {
        // getDir creates the named directory if it is missing, and MODE_PRIVATE keeps it private
        // to the app.
        return getContext().getDir(name, Context.MODE_PRIVATE);

    }

    public File getExternalFilesDir() {
        File externalFilesDir = getContext().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // files directory is used instead.
        if ( externalFilesDir == null) {
            externalFilesDir = getFilesDir();
        }
        return externalFilesDir;
    }

    public File getCacheDir() {
        File externalCacheDir = getContext().getExternalCacheDir();
        if(externalCacheDir == null) {
            externalCacheDir = getContext().getCacheDir(); // If External Storage Is Not Available, Use Internal
        }
        return externalCacheDir;
    }

    public String getCacheDirPath() {
        return getCacheDir().getAbsolutePath();
    }
}
