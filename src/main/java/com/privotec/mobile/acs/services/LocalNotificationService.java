/*
 * Keeps a persistent mapping from caller-chosen notification names to numeric ids and uses it to
 * schedule and cancel one-shot alarm broadcasts to a receiver class supplied by the caller. The
 * name-to-id entries and the running id counter live in UserDataService under a shared key prefix,
 * so ids survive restarts and the same name always maps back to the same alarm. setMainActivity
 * and setLocalNotificationReceiverClass must be called before scheduling or removing, because both
 * operations build their Intent and system services from that activity and class.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

@Singleton
public class LocalNotificationService {
	private NotificationManager mNotificationManager = null;
	private int mNotificationsIssuedCounter = 0;
	private ArrayList<String> mNotificationMessages = new ArrayList<String>();
	private Class<?> mLocalNotificationReceiverClass = null;
	
	public NotificationManager getNotificationManager()
	{
		return mNotificationManager;
	}
	
	public void setmNotificationManager(NotificationManager aNotificationManager)
	{
		mNotificationManager = aNotificationManager;
	}
	
	public int getNotificationsIssuedCounter()
	{
		return mNotificationsIssuedCounter;
	}
	
	public void incrementNotificationsIssuedCounter()
	{
		this.mNotificationsIssuedCounter++;
	}
	
	public ArrayList<String> getNotificationMessages()
	{
		return mNotificationMessages;
	}
	
	public void setNotificationsIssuedCounter(int aCounter)
	{
		this.mNotificationsIssuedCounter = aCounter;
	}
	
	@Inject private UserDataService mUserDataService;	
	/**
	 * -1 marks the counter as not yet loaded; checkNextUniqueId replaces it with the stored value
	 * or 1000.
	 */
	private int mNextUniqueId = -1;
	private Activity mMainActivity = null;
	
	public void setLocalNotificationReceiverClass(Class<?> localNotificationReceiverClass) {
		mLocalNotificationReceiverClass = localNotificationReceiverClass;
	}
	
	// A prefix for all notification keys in the user data service
	private static String mUserDataPrefix = "LocalNotification_";
	public static String getUserDataPrefix() {
		return mUserDataPrefix;
	}

	/**
	 * Loads the counter only once; later calls return at once because the value is no longer
	 * negative.
	 */
	private void checkNextUniqueId()
	{
		if (mNextUniqueId >= 0)
			return;
		
		String value = mUserDataService.get(mUserDataPrefix+"maxUniqueId");
		if (value != null)
			mNextUniqueId = Integer.parseInt(value);
		else
			mNextUniqueId = 1000;
	}
	
	/**
	 * Writes the counter to storage only when it grows. For example, moving from 1000 to 1001
	 * stores "1001" under the maxUniqueId key.
	 */
	private void setNextUniqueId (int id)
	{
		if (id > mNextUniqueId)
			mUserDataService.put(mUserDataPrefix + "maxUniqueId",  Integer.toString(id));
		mNextUniqueId = id;
	}
	
	public void setMainActivity(Activity mainActivity)
	{
		mMainActivity = mainActivity;
		checkNextUniqueId ();
	}
	
	/**
	 * A new name takes the current counter value as its id, and the counter then advances. For
	 * example, with nothing stored, "daily" gets id 1000 and the counter becomes 1001. Scheduling
	 * "daily" again reuses 1000, so FLAG_UPDATE_CURRENT replaces the earlier alarm's extras
	 * instead of adding a second alarm.
	 */
	public void scheduleNotification(String idString, int delayTime, String message, String iconName, String extraParams)
	{
		String numericIdString = mUserDataService.get(mUserDataPrefix+idString);
		int uniqueId;
		if (numericIdString == null)
		{
			mUserDataService.put(mUserDataPrefix + idString,  Integer.toString(mNextUniqueId));
			uniqueId = mNextUniqueId;
			setNextUniqueId(mNextUniqueId + 1);
			// Persists the new mapping at once so the name keeps its id after a restart.
			mUserDataService.save();
		}
		else
		{
			uniqueId = Integer.parseInt(numericIdString);
		}
			
		Intent intent = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);
		intent.putExtra("notification_id_numeric", uniqueId);
		intent.putExtra("notification_id", idString);
		intent.putExtra("notification_message", message);
		intent.putExtra("notification_sound", iconName);
		intent.putExtra("extra_params", extraParams);
		int flags = 0;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
		PendingIntent pending = PendingIntent.getBroadcast(mMainActivity.getBaseContext(), uniqueId, intent, flags);
		// Multiplying by 1000L keeps the arithmetic in long, so large second counts do not
		// overflow int when they are turned into milliseconds.
		AlarmManager amgr = (AlarmManager) mMainActivity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
		
		// The given time is in seconds and used as the absolute trigger time
		amgr.set(AlarmManager.RTC, delayTime * 1000L, pending);
	}
	
	public void removeNotification(String idString)
	{
		// getting the corresponding uniqueId
		String numericIdString = mUserDataService.get(mUserDataPrefix+idString);
		// An unknown name has no alarm to cancel, so nothing else is touched.
		if (numericIdString == null)
			return;
		mUserDataService.remove(mUserDataPrefix + idString);
		int uniqueId = Integer.parseInt(numericIdString);
		
		// The Intent has no extras, but PendingIntent matching ignores extras, so the same
		// receiver class and request code find the PendingIntent created by scheduleNotification.
		Intent intent = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);
		Context context = mMainActivity.getApplicationContext();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

		PendingIntent pending = PendingIntent.getBroadcast(context, uniqueId, intent, flags);
		if (pending != null)
		{
			pending.cancel();
			AlarmManager amgr = (AlarmManager) mMainActivity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
			amgr.cancel(pending);
		}
		
		// Also remove the delivered notification
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(0);
		mNotificationMessages.clear();
		
	}

	// Remove all scheduled notifications
	public void removeAllNotification() {
		Map<String,Object> map = mUserDataService.getAll();
		if (map != null) {
			for (String key : map.keySet()) {
				// If a key in the map starts with the mUserDataPrefix, 
				// this is a scheduled notification
				if (key.length() > mUserDataPrefix.length() && key.substring(0,mUserDataPrefix.length()).compareTo(mUserDataPrefix) == 0) {
					// getAll returns a copy, so the removals made inside removeNotification do not
					// disturb this iteration. Each matching key has the prefix stripped before it
					// is passed on.
					removeNotification (key.substring(mUserDataPrefix.length()));
				}
			}
		}	
	}
}
