/*
 * Declares one native method through which Java reports a tapped local notification to native
 * code.
 */
package com.privotec.mobile.acs.services;

public class LocalNotificationCallback {
    public native void notificationTapped(String notificationId, String message, String extraParams, int source);
}
