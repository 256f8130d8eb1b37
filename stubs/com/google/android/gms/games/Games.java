// Stand-in for Google Play Games services on this device: sign-in, leaderboards, achievements and saved games kept in memory;
// nobody is signed in until a test's own call signs a player in; the sign-in, leaderboard and achievement screens are activity intents.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Games {
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private static Player signedIn;
    /** The best score per leaderboard id. */
    public static final Map<String, Long> scores = new HashMap<>();
    /** The state per achievement id: "revealed" or "unlocked". */
    public static final Map<String, String> achievements = new HashMap<>();
    /** The steps made per incremental achievement id. */
    public static final Map<String, Integer> steps = new HashMap<>();
    private static final Map<List<Object>, byte[]> savedGames = new HashMap<>();

    /** The player signs in to Play Games on this device (as at the sign-in screen): a silent sign-in finds him from now on. */
    public static synchronized void signIn(Player player) {
        signedIn = player;
    }

    /** The player signed in on this device, or null: a silent sign-in fails. */
    public static synchronized Player getSignedInPlayer() {
        return signedIn;
    }

    public static synchronized void reset() {
        signedIn = null;
        scores.clear();
        achievements.clear();
        steps.clear();
        savedGames.clear();
    }

    public static Intent getSignInIntent() {
        return new Intent("com.google.android.gms.games.SIGN_IN");
    }

    public static Intent getLeaderboardIntent(String leaderboardId) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public static Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    public static synchronized void submitScore(String leaderboardId, long score) {
        scores.merge(leaderboardId, score, Math::max);
    }

    public static synchronized void unlock(String achievementId) {
        achievements.put(achievementId, "unlocked");
    }

    /** A hidden achievement becomes visible; an unlocked one stays unlocked. */
    public static synchronized void reveal(String achievementId) {
        achievements.putIfAbsent(achievementId, "revealed");
    }

    public static synchronized void increment(String achievementId, int numSteps) {
        // Steps add up without limit and never unlock the achievement here, unlike Play Games,
        // which unlocks it at its total steps.
        steps.merge(achievementId, numSteps, Integer::sum);
    }

    /** The player's saved game of that name, or null. */
    public static synchronized byte[] readSavedGame(Player player, String name) {
        return savedGames.get(Arrays.asList(player, name));
    }

    /** Writes the player's saved game of that name (a test writes one as another device of the player would). */
    public static synchronized void writeSavedGame(Player player, String name, byte[] data) {
        savedGames.put(Arrays.asList(player, name), data);
    }
}
