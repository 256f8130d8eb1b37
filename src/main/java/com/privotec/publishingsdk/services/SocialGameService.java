/*
 * Contract for a game-services connection: connecting and disconnecting, reading the user name,
 * unlocking, revealing and stepping achievements, submitting scores, showing leaderboards and
 * achievements, and forwarding activity results. It also holds three shared int request-code
 * constants.
 */
package com.privotec.publishingsdk.services;

import android.content.Intent;

public interface SocialGameService {

	public final int REQUEST_RESOLVE_ERROR = 1661;
	public final int GOOGLE_SERVICE_SHOW_LEADER = 1662;
	public final int GOOGLE_SERVICE_SHOW_ACHIEVEMENT = 1663;

	void connect();
	void disConnect();
	boolean isConnected();
	String getUserName();
	boolean unlockAchievement(String achievement_id);
	boolean submitScore(String leaderboard_id,int score);
	boolean showLeaderboards(String leaderboard_id);
	boolean revealAchievement(String achievement_id);
	boolean showAchievements();
	boolean submitAchievements(String achievement_id, int num_steps);
	void fullConnect();
	void onActivityResult(int requestCode, int resultCode, Intent intent);
}
