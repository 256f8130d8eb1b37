/*
 * Gives the app leaderboard, achievement and connection calls on top of the publishing SDK's
 * social game service. Each method looks up the ServiceManager singleton and its social game
 * service on every call, then delegates. If either is missing, the method does nothing and returns
 * false, or an empty name from getUserName. Nothing is cached, so calls work as soon as the SDK
 * makes the service available.
 */
package com.privotec.mobile.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameService;

@Singleton
public class SocialGameServiceBridge 
{
    public boolean showLeaderboards(String param) {
    	ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.showLeaderboards(param);	
			}
		}
		
		// Reached when the SDK or its social service isn't available; callers can't tell this
		// false from a false returned by the service itself.
		return false;
	}

    public boolean isConnected() {
    	ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.isConnected();	
			}
		}
		
		return false;
	}

    public boolean submitScore(String leaderboardID, int score) {
    	ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.submitScore(leaderboardID, score);
			}
		}
		
		return false;
	}

    public String  getUserName() {
    	ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.getUserName();
			}
		}
		
		// An empty name rather than null when no service is reachable, so callers need no null
		// check on this path.
		return "";
	}

    public boolean showAchievements() {
    	ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.showAchievements();
			}
		}
		
		return false;
	}

	public boolean unlockAchievement(String achievementID) {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.unlockAchievement(achievementID);
			}
		}
		
		return false;
	}

	public boolean revealAchievement(String achievementID)
	{
		ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.revealAchievement(achievementID);
			}
		}
		
		return false;
	}
	
	/**
	 * increase is passed on unchanged; the bridge doesn't check its sign or range.
	 */
	public boolean submitAchievements(String achievementID, int increase) {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				return sgs.submitAchievements(achievementID, increase);
			}
		}
		
		return false;
	}

	/**
	 * Without a service, the connect request is dropped with no signal to the caller.
	 */
	public void fullConnect(){
		ServiceManager sm = ServiceManager.instance();
		if (sm != null){
			SocialGameService sgs = sm.getSocialGameService();
			if (sgs != null){
				sgs.fullConnect();
			}
		}
	}
}
