/*
 * Schedules local notifications through AlarmManager and posts them when the alarm broadcast
 * reaches this receiver. Both sendNotification overloads put the id, text and badge into intent
 * extras and wrap them in a broadcast PendingIntent keyed by messageID, which then fires once or
 * repeatedly after a delay. onReceive reads those extras back and, only while Platform.isActive is
 * false, posts a notification that opens the package's first declared activity. cancelNotification
 * rebuilds a matching PendingIntent from the same messageID so the alarm can be cancelled.
 */
package com.tordetix.mango.nitianex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tordetix.android.Platform;

public class LocalNotificationService extends BroadcastReceiver  
{  
	@Override  
    public void onReceive(Context context, Intent intent)  
    {  
		// When Platform.isActive is true the broadcast is consumed and nothing is posted.
		if (!Platform.isActive)
		{
			int				messageID = intent.getIntExtra("MessageID", 0);
			String			messageContent = intent.getStringExtra("MessageContent");
			// The badge defaults to 1 when the extra is missing.
			int				messageBadge = intent.getIntExtra("MessageBadge", 1);
			
			ApplicationInfo applicationinfo = context.getApplicationContext().getApplicationInfo();
			String			applicationName = context.getResources().getString(applicationinfo.labelRes);
			int				applicationIconID = applicationinfo.icon;
			String			activityPath = null;
			
			PackageManager  packagemanager = context.getPackageManager();
			String packageName = applicationinfo.packageName;
			Class<?> activityClass;
			try 
			{
				PackageInfo packageinfo = packagemanager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				// The first activity in the manifest becomes the tap target. A relative name such
				// as ".Main" gets the package name prefixed.
				activityPath = packageinfo.activities[0].name;
				if (activityPath.startsWith("."))
				{
					activityPath = packageName + activityPath;
				}
				activityClass = Class.forName(activityPath);
			}
			catch (Exception exception)
			{
				// Any failure here drops the notification silently, such as an empty activity list
				// or a class that cannot be loaded.
				return;
			}
			
			Intent intentActivity = new Intent(context, activityClass);
			// These flags bring an existing instance of the activity to the front instead of
			// stacking a new copy.
			intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 0 means every notification shares this one PendingIntent.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, intentActivity,  
					PendingIntent.FLAG_UPDATE_CURRENT);  
	   
	    	Notification notification = new Notification(applicationIconID, messageContent, System.currentTimeMillis());  
	    	notification.defaults = Notification.DEFAULT_ALL;  
	    	notification.flags |= Notification.FLAG_AUTO_CANCEL;  
	   
	    	notification.setLatestEventInfo(context, applicationName, messageContent, pendingNotificationIntent);  
	    	notification.number = messageBadge;
	   
	    	NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
	    	// From Android 8 (targetSdkVersion 26 and above) a notification without a channel is dropped.
	    	if (Build.VERSION.SDK_INT >= 26) {
	    		nmgr.createNotificationChannel(new NotificationChannel("local", applicationName, NotificationManager.IMPORTANCE_DEFAULT));
	    		// Rebuilds the notification through a Builder so it carries the "local" channel,
	    		// which is created on every receive.
	    		notification = Notification.Builder.recoverBuilder(context, notification).setChannelId("local").build();
	    	}
	    	// Posting again with the same messageID replaces the earlier notification.
	    	nmgr.notify(messageID, notification);  
		}
    }  
   
    public static void sendNotification(Context context, int messageID, String messageContent, int badge, long delay) {  
       
        Intent myIntent = new Intent(context, LocalNotificationService.class);  
        myIntent.putExtra("MessageID", messageID);
        myIntent.putExtra("MessageContent", messageContent);
        myIntent.putExtra("MessageBadge", badge);
        // messageID is the request code, so each id has one pending alarm. FLAG_UPDATE_CURRENT
        // refreshes its extras, and set replaces any earlier alarm for the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID,myIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
       
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
       
    	// delay is in milliseconds of elapsed realtime and wakes the device, so a delay of 60000
    	// fires a minute later even if the wall clock changes.
    	alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);  
    } 
    
    public static void sendNotification(Context context, int messageID, String messageContent, int badge, long delay, long interval) {  
        
        Intent myIntent = new Intent(context, LocalNotificationService.class);  
        myIntent.putExtra("MessageID", messageID);
        myIntent.putExtra("MessageContent", messageContent);
        myIntent.putExtra("MessageBadge", badge);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID,myIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
       
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
       
    	// After the first firing, the alarm repeats every interval milliseconds.
    	alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, interval, pendingIntent);
    }
    
    public static void cancelNotification(Context context, int messageID) {  
       
        // No extras are needed, because PendingIntent matching ignores extras. The same component
        // and request code find the alarm set by sendNotification.
        Intent myIntent = new Intent(context, LocalNotificationService.class);  
       
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID,  
                myIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
       
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
       
        alarmManager.cancel(pendingIntent);  
    }   
    
    public static void cancelAllNotifications(Context context) {
    	// Only ids 0 to 99 are cancelled; alarms scheduled with other ids stay active.
    	for (int i=0; i<100; i++) {
    		cancelNotification(context, i);
    	}
    }   
}
