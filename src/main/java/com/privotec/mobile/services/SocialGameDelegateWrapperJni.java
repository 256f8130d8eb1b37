/*
 * Native methods that forward to native code the show and close events of the leaderboard,
 * achievements and connect dialog, plus connection success and connection failure with an error
 * text.
 */
package com.privotec.mobile.services;

public class SocialGameDelegateWrapperJni {
    public native void leaderboardWillShow();
    public native void leaderboardDidClose(boolean userClosed);
    public native void achievementsWillShow();
    public native void achievementsDidClose(boolean userClosed);
    public native void socialServiceConnected();
    public native void connectDialogWillShow();
    public native void connectDialogDidClose();
    public native void connectionFailed(String error);
}
