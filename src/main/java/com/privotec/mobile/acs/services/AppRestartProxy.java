/*
 * Fans out an application-restart signal to the delegates registered with the singleton proxy.
 * onApplicationRestart calls each delegate's callback in the order the delegates were registered.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

import java.util.Collection;
import java.util.LinkedList;

@Singleton
public class AppRestartProxy {
    /**
     * This is a plain LinkedList, so a delegate registered twice is called twice, and
     * unregistering it removes only its first occurrence.
     */
    private Collection<AppRestartDelegate> appRestartDelegates = new LinkedList<>();

    AppRestartProxy() {
    }

    public void registerObserver(AppRestartDelegate appRestartDelegate) {
        appRestartDelegates.add(appRestartDelegate);
    }

    public void unregisterObserver(AppRestartDelegate appRestartDelegate) {
        appRestartDelegates.remove(appRestartDelegate);
    }

    public void onApplicationRestart() {
        for (AppRestartDelegate appRestartDelegate : appRestartDelegates) {
            appRestartDelegate.onApplicationRestart();
        }
    }

    public interface AppRestartDelegate {
        void onApplicationRestart();
    }
}
