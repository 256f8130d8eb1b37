/*
 * Single call telling the splash that the app is ready.
 */
package com.privotec.publishingsdk.services;

public interface Splash {
    void appIsReady();
}
