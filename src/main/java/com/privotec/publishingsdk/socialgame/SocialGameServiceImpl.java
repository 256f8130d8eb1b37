/*
 * Connection state is only the signed-in Player: non-null means connected, it is set only through
 * signedIn, and disConnect clears it. connect looks up an already signed-in player without UI,
 * while fullConnect launches the sign-in screen. Results of that screen and of the leaderboard and
 * achievement screens arrive through onActivityResult under the request codes used here. Every
 * score, achievement and leaderboard call first maps the game's id, and returns false when nobody
 * is signed in or the id is unknown.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.CrossDevicePersistencyInternal;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.Map;

/**
 * Google Play Games for the game: sign-in, leaderboards and achievements. The game names leaderboards and achievements
 * by its own ids; the socialGame section's leaderboardsIds / achievementsIds map them to the Play Games ids.
 */
public class SocialGameServiceImpl implements SocialGameService, ConfigurationFetcherDelegate {
    private static final String TAG = SocialGameServiceImpl.class.getSimpleName();

    private final SocialGameDelegate mDelegate;
    /**
     * Maps game ids to Play Games ids; values are cast to String on lookup, so each value must be
     * a String.
     */
    private final Map<String, Object> mLeaderboardsIds;
    private final Map<String, Object> mAchievementsIds;
    private final Activity mActivity;
    /**
     * Null while signed out, and the only connection state, so isConnected and every id lookup
     * depend on it.
     */
    private Player mPlayer;

    public SocialGameServiceImpl(SocialGameDelegate delegate, Map<String, Object> leaderboardsIds, Map<String, Object> achievementsIds, Activity activity) {
        mDelegate = delegate;
        mLeaderboardsIds = leaderboardsIds;
        mAchievementsIds = achievementsIds;
        mActivity = activity;
    }

    @Override
    public void connect() {
        // When already connected, nothing is reported, not even socialServiceConnected.
        if (isConnected())
            return;

        Player player = Games.getSignedInPlayer();
        // With no signed-in player, failure is reported rather than showing UI; fullConnect is the
        // path that opens a dialog.
        if (player == null) {
            Log.d(TAG, "connect: the silent sign-in failed");
            mDelegate.connectionFailed("sign-in required");
            return;
        }
        signedIn(player);
    }

    @Override
    public void fullConnect() {
        if (isConnected())
            return;

        // connectDialogWillShow fires before the launch, and connectDialogDidClose follows in
        // onActivityResult.
        mDelegate.connectDialogWillShow();
        mActivity.startActivityForResult(Games.getSignInIntent(), REQUEST_RESOLVE_ERROR);
    }

    /**
     * Stores the player, then tells the delegate, then hands the player to cross-device
     * persistency only when that implementation is a CrossDevicePersistencyInternal.
     */
    private void signedIn(Player player) {
        Log.d(TAG, "signed in as " + player.getDisplayName());
        mPlayer = player;
        mDelegate.socialServiceConnected();
        if (ServiceManager.instance().getCrossDevicePersistency() instanceof CrossDevicePersistencyInternal) ((CrossDevicePersistencyInternal) ServiceManager.instance().getCrossDevicePersistency()).onSignedInToGooglePlayServices(player);
    }

    @Override
    public void disConnect() {
        // Only forgets the player locally; no Play Games call is made here.
        mPlayer = null;
    }

    @Override
    public boolean isConnected() {
        return mPlayer != null;
    }

    @Override
    public String getUserName() {
        // Gives an empty string, not null, while signed out.
        return isConnected() ? mPlayer.getDisplayName() : "";
    }

    // The Play Games id of a game id, or null when nobody is signed in or the map doesn't hold it.
    private String serviceId(Map<String, Object> ids, String gameId) {
        // Both failure cases log the same message and return null, which each caller turns into
        // false.
        if (!isConnected() || !ids.containsKey(gameId)) {
            Log.d(TAG, "no player signed in, or unknown id " + gameId);
            return null;
        }
        return (String) ids.get(gameId);
    }

    @Override
    public boolean submitScore(String leaderboard_id, int score) {
        String id = serviceId(mLeaderboardsIds, leaderboard_id);
        if (id == null)
            return false;
        // True means the call was issued; it does not report whether Play Games accepted the
        // score.
        Games.submitScore(id, score);
        return true;
    }

    @Override
    public boolean unlockAchievement(String achievement_id) {
        String id = serviceId(mAchievementsIds, achievement_id);
        if (id == null)
            return false;
        Games.unlock(id);
        return true;
    }

    @Override
    public boolean revealAchievement(String achievement_id) {
        String id = serviceId(mAchievementsIds, achievement_id);
        if (id == null)
            return false;
        Games.reveal(id);
        return true;
    }

    @Override
    public boolean submitAchievements(String achievement_id, int num_steps) {
        String id = serviceId(mAchievementsIds, achievement_id);
        if (id == null)
            return false;
        // num_steps is passed through as the increment with no range check here.
        Games.increment(id, num_steps);
        return true;
    }

    @Override
    public boolean showLeaderboards(String leaderboard_id) {
        String id = serviceId(mLeaderboardsIds, leaderboard_id);
        if (id == null)
            return false;
        // The will-show callback fires only once the id resolves; leaderboardDidClose comes later
        // in onActivityResult.
        mDelegate.leaderboardWillShow();
        mActivity.startActivityForResult(Games.getLeaderboardIntent(id), GOOGLE_SERVICE_SHOW_LEADER);
        return true;
    }

    @Override
    public boolean showAchievements() {
        // Needs no id mapping, only a signed-in player.
        if (!isConnected())
            return false;
        mDelegate.achievementsWillShow();
        mActivity.startActivityForResult(Games.getAchievementsIntent(), GOOGLE_SERVICE_SHOW_ACHIEVEMENT);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes not listed here pass through without any callback.
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // The dialog-closed callback comes first, then the outcome. Success needs both
                // RESULT_OK and a signed-in player; anything else, such as a cancelled screen,
                // reports "sign-in cancelled".
                mDelegate.connectDialogDidClose();
                Player player = Games.getSignedInPlayer();
                if (resultCode == Activity.RESULT_OK && player != null) {
                    signedIn(player);
                } else {
                    mDelegate.connectionFailed("sign-in cancelled");
                }
                break;
            case GOOGLE_SERVICE_SHOW_LEADER:
                // Passes whether a player is still signed in as the userDidAuthorize flag.
                mDelegate.leaderboardDidClose(isConnected());
                break;
            case GOOGLE_SERVICE_SHOW_ACHIEVEMENT:
                mDelegate.achievementsDidClose(isConnected());
                break;
        }
    }

    /**
     * Configuration fetches and connectivity changes need no handling here.
     */
    @Override
    public void onConfigurationFetched(boolean fetchComplete) {
    }

    @Override
    public void onConnectivityChanged() {
    }
}
