/*
 * Social UI callbacks: leaderboard and achievement screens opening and closing with an
 * authorization flag, the connect dialog's lifecycle, and connection success or failure.
 */
package com.privotec.publishingsdk.services;

public interface SocialGameDelegate {
    void leaderboardWillShow();
    void leaderboardDidClose(boolean userDidAuthorize);
    void achievementsWillShow();
    void achievementsDidClose(boolean userDidAuthorize);
    void socialServiceConnected();
    void connectDialogWillShow();
    void connectDialogDidClose();
    void connectionFailed(String errorMsg);
}
