/*
 * Receives local notification broadcasts and passes each one to the main activity when it is in
 * the foreground, or else posts a system notification. The notification service comes from the
 * root injector on each broadcast and keeps a counter and the list of messages shown so far. Every
 * notification is posted with the same id, so each one replaces the previous one. Once more than
 * one has been issued, the new notification is an inbox summary listing all stored messages, and
 * tapping it opens MainActivity with the message data as extras.
 */
package com.privotec.mobile.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.MainActivity;

public class LocalNotificationReceiver extends BroadcastReceiver
{
	private LocalNotificationService LocalNotificationServiceInstance;
	/**
	 * Static, so it is shared by all receiver instances; the system creates a new receiver per
	 * broadcast, so the activity reaches them only through this static setter.
	 */
	private static BaseActivity mMainActivity = null;
	
	public static void setMainActivity(BaseActivity activity) {
		mMainActivity = activity;
    }
		
	private void sendNotification(Context context, int notificationId, String notificationIdStr, String message, String sound, String extraParams) 
	{	
        Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("notification_id", notificationIdStr);
		notificationIntent.putExtra("notification_message", message);
		notificationIntent.putExtra("extra_params", extraParams);

		// SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
		// one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Android 12 and up require a mutability flag on pending intents; UPDATE_CURRENT with
		// request code 0 overwrites the extras of any earlier pending intent, so a tap carries the
		// newest message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        
		NotificationCompat.Builder mBuilder;
		
		int icon = 0;
		try {
			String packageName = context.getPackageName();
			// Looks for a drawable named "notification" first; 0 means it was not found, and then
			// the app's launcher icon is used.
			icon = context.getResources().getIdentifier("notification", "drawable", packageName);
			if(icon == 0)
			{
				PackageManager m = context.getPackageManager();
				ApplicationInfo ai = m.getApplicationInfo(packageName, 0);
				icon = ai.icon;	
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("Could not find icon for " + context.getPackageName());
			e.printStackTrace();
		}
		
		Uri soundUri = Uri.parse("");
		
		RepositoryService repo = DI.getRootInjector().getInstance(RepositoryService.class);
		if (repo != null){
        	// The repository service resolves the sound name to a file, which is turned into a
        	// content URI.
        	soundUri = Uri.parse("content:///" + repo.resolveFilename(sound));
		}else{
			notificationIntent.putExtra("notification_message", "Not reached sound ! ");
		}
		
		String applicationName = context.getString(context.getApplicationInfo().labelRes);
		String channelId = "local_notifications";
		// Channels exist only from Android 8 on, where the channel's sound is the one used;
		// Android keeps a channel's settings from its first creation, so later calls with the same
		// id don't change them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, applicationName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		
		LocalNotificationServiceInstance.incrementNotificationsIssuedCounter();
        
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
						.setBigContentTitle(applicationName);
		
		// Messages accumulate in the service's list; this receiver never removes any.
		LocalNotificationServiceInstance.getNotificationMessages().add(message);

		// e.g. after the second notification the counter is 2, so both stored messages appear as
		// lines of the summary.
		if(LocalNotificationServiceInstance.getNotificationsIssuedCounter() > 1){
			for (int i=0; i < LocalNotificationServiceInstance.getNotificationMessages().size(); i++) {
				inboxStyle.addLine(LocalNotificationServiceInstance.getNotificationMessages().get(i));
			}
			
			mBuilder = new NotificationCompat.Builder(context, channelId)
				.setContentTitle(applicationName)
				.setContentIntent(contentIntent)
				.setSmallIcon(icon)
				.setStyle(inboxStyle)
				.setSound(soundUri)
				.setGroupSummary(true);
		} else {
			mBuilder = new NotificationCompat.Builder(context, channelId)
	        		.setContentTitle(applicationName)
	        		.setContentText(message)
	        		.setContentIntent(contentIntent)
	        		.setSmallIcon(icon)
	        		.setSound(soundUri);
		}

		LocalNotificationServiceInstance.setmNotificationManager((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		
		Notification notif = mBuilder.build();
		// Dismisses the notification when the user taps it.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		// Fixed id 0, so notify replaces any notification this code posted before.
		int inboxNotifID = 0;

        LocalNotificationServiceInstance.getNotificationManager().notify(inboxNotifID, notif);
		
	}
	
	@Override
    public void onReceive(Context context, Intent intent) 
	{
		try
		{
			// Fetched per broadcast because the receiver is a new object each time; if the root
			// injector isn't built yet, the failure lands in the catch below.
			LocalNotificationServiceInstance = DI.getRootInjector().getInstance(LocalNotificationService.class);
			Bundle bundle = intent.getExtras();
			
			String notificationId = bundle.getString("notification_id");
			String notificationMessage = bundle.getString("notification_message");
			String extraParams = bundle.getString("extra_params");
			String notificationSound = bundle.getString("notification_sound");
			
			int notificationIdNumeric =  bundle.getInt("notification_id_numeric");

			// When the activity is in the foreground it handles the intent directly, and no system
			// notification is posted.
			if ( (mMainActivity != null) && mMainActivity.isForeground())
			{
				mMainActivity.handleNotification(intent,3);
			} else {	
				sendNotification(context, notificationIdNumeric, notificationId, notificationMessage, notificationSound, extraParams);
			}
		}
		catch(Exception ex)
		{
			// Any failure, e.g. a broadcast without extras, is printed and the broadcast is
			// dropped.
			ex.printStackTrace();
		}
	}
}
