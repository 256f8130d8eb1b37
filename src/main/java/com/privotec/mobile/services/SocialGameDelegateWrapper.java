/*
 * Implements the SDK's social game callbacks by passing each one, with its arguments, straight to
 * a SocialGameDelegateWrapperJni object made in the constructor. Nothing is changed on the way, so
 * the order and thread of the calls are those the SDK uses.
 */
package com.privotec.mobile.services;

import com.privotec.publishingsdk.services.SocialGameDelegate;

public class SocialGameDelegateWrapper implements SocialGameDelegate
{
	/**
	 * Set once in the constructor and never replaced, so no callback sees it null.
	 */
	SocialGameDelegateWrapperJni gSDelegate = null;

	public SocialGameDelegateWrapper()
	{
		gSDelegate = new SocialGameDelegateWrapperJni();
	}

	public void leaderboardWillShow()
	{
		gSDelegate.leaderboardWillShow();
	}
	public void leaderboardDidClose(boolean userClosed)
	{
		gSDelegate.leaderboardDidClose(userClosed);
	}
	public void achievementsWillShow()
	{
		gSDelegate.achievementsWillShow();
	}
	public void achievementsDidClose(boolean userClosed)
	{
		gSDelegate.achievementsDidClose(userClosed);
	}
	public void socialServiceConnected()
	{
		gSDelegate.socialServiceConnected();
	}
	public void connectDialogWillShow()
	{
		gSDelegate.connectDialogWillShow();
	}
	public void connectDialogDidClose()
	{
		gSDelegate.connectDialogDidClose();
	}
	public void connectionFailed(String errorMesg)
	{
		gSDelegate.connectionFailed(errorMesg);
	}
}
