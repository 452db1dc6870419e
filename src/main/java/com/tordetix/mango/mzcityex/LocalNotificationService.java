/*
 * Schedules, fires and cancels local notifications through AlarmManager broadcasts to this
 * receiver. The static addLocalNotifycation and removeLocalNotifycation entry points take a date
 * string or tag. They turn it into a millisecond delay from now and hand it to sendNotification or
 * cancelNotification, which key each alarm on its message ID. When an alarm fires, onReceive reads
 * the ID, text and badge back from the intent extras and posts a notification that opens the app's
 * first declared activity. The static entry points need NDKApplication.context to be set
 * beforehand.
 */
package com.tordetix.mango.mzcityex;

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
import com.tordetix.mango.ndk.NDKApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalNotificationService extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
    	// A notification is posted only while Platform.isActive is false; if an alarm fires
    	// otherwise, nothing is shown and a one-shot alarm is not rescheduled.
    	if(!Platform.isActive)
    	{
	        // When an extra is absent, the defaults are ID 0, null text and badge 1.
	        int messageID = intent.getIntExtra("MessageID", 0);
	        String messageContent = intent.getStringExtra("MessageContent");
	        int messageBadge = intent.getIntExtra("MessageBadge", 1);
	 
	        ApplicationInfo info = context.getApplicationContext().getApplicationInfo();
	        String applicationName = context.getResources().getString(info.labelRes);
	        int applicationIcon = info.icon;
	        PackageManager pm = context.getPackageManager();
	        Class appClass;
	        String packageName = info.packageName;
	        try
	        {
	            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	     
	            // The first activity listed in the manifest becomes the launch target; a relative
	            // name such as ".Main" in package com.example becomes com.example.Main.
	            String className = packageInfo.activities[0].name;
	            if (className.startsWith("."))
	            {
	                className = packageName + className;
	            }
	            appClass = Class.forName(className);
	        }
	        catch (Exception e)
	        {
	            // Any failure here, including a package with no activities, ends the broadcast
	            // without a notification.
	            return;
	        }      
	        Intent notificationIntent = new Intent(context, appClass);
	        // CLEAR_TOP together with SINGLE_TOP brings an already running instance forward
	        // instead of stacking a new one on top of it.
	        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 
	        // Creates an PendingIntent for the Intent
	        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	 
	        // Builds the notification and issues it.     
	        Notification notification = new Notification(applicationIcon, messageContent, System.currentTimeMillis());
	        // DEFAULT_ALL applies the default sound, vibration and lights, and AUTO_CANCEL removes
	        // the notification when it is tapped.
	        notification.defaults = Notification.DEFAULT_ALL;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.setLatestEventInfo(context, applicationName, messageContent, pendingNotificationIntent);
	        // The badge value is shown as the notification's number.
	        notification.number = messageBadge;
	        
	        NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // From Android 8 (targetSdkVersion 26 and above) a notification without a channel is dropped.
	        if (Build.VERSION.SDK_INT >= 26) {
	        	// Creating a channel whose ID already exists does not add a second one, so
	        	// repeating this on each broadcast is harmless; recoverBuilder then rebuilds the
	        	// notification on that channel.
	        	nmgr.createNotificationChannel(new NotificationChannel("local", applicationName, NotificationManager.IMPORTANCE_DEFAULT));
	        	notification = Notification.Builder.recoverBuilder(context, notification).setChannelId("local").build();
	        }
	        // The message ID doubles as the notification ID, so a later message with the same ID
	        // replaces the one on screen.
	        nmgr.notify(messageID, notification);
    	}
    }
     
    public static void sendNotification(Context context, int messageID, String messageContent, 
			int badge, long timeDelta) {
		Intent myIntent = new Intent(context, LocalNotificationService.class);
		myIntent.putExtra("MessageID", messageID);
		myIntent.putExtra("MessageContent", messageContent);
		myIntent.putExtra("MessageBadge", badge);
 
		// The message ID is the request code and FLAG_UPDATE_CURRENT swaps in the new extras, so
		// scheduling the same ID again replaces its earlier alarm rather than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				messageID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		// Elapsed-realtime alarms survive wall-clock changes; a negative timeDelta (date already
		// past) fires at once.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + timeDelta, pendingIntent);
	}
     
    public static void sendNotification(Context context, int messageID, String messageContent, 
			int badge, long timeDelta, long timeGap) {
		Intent myIntent = new Intent(context, LocalNotificationService.class);
		myIntent.putExtra("MessageID", messageID);
		myIntent.putExtra("MessageContent", messageContent);
		myIntent.putExtra("MessageBadge", badge);
 
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				messageID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// After the first firing, the alarm repeats every timeGap milliseconds; on newer Android
		// releases the period is inexact.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + timeDelta, timeGap, pendingIntent);
	}
    
    public static void cancelNotification(Context context, int messageID) {
		// No extras are set because PendingIntent matching ignores them; the same component and
		// request code find the alarm set by sendNotification. Notifications already on screen
		// stay.
		Intent myIntent = new Intent(context, LocalNotificationService.class);
 
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				messageID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
    
    public static void cancelAllNotifications(Context context) {
		// Only IDs 0 to 99 are cleared; alarms scheduled with a tag outside that range keep
		// running.
		for (int i = 0; i < 100; i++)
			cancelNotification(context, i);
	}
    
    public static void addLocalNotifycation(String date, String messageContent, int tag)
    {
    	 try {    		 
    		 // The date is parsed in the device's default time zone and a past date gives a
    		 // negative delay; if the string fails to parse, the error is printed and nothing is
    		 // scheduled.
    		 SimpleDateFormat sdf = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
    		 Date dt = sdf.parse(date);
    		 long when = dt.getTime();  		 
    		 sendNotification(NDKApplication.context, tag, messageContent, 1, when - System.currentTimeMillis());
    	 } catch(Exception e) {
    		 e.printStackTrace();
    	 }
    }
    
    public static void addLocalNotifycation(String date, String messageContent, int tag, int intervalForDay)// intervalForDay = 0 则不循环
    {
    	try {
    		if(intervalForDay == 0)
    		{
    			addLocalNotifycation(date, messageContent, tag);
    		}
    		else
    		{
	    		SimpleDateFormat sdf = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
	   		 	Date dt = sdf.parse(date);
	   		 	long when = dt.getTime();
	   		 	// The 24L forces long arithmetic: 25 days is 2,160,000,000 ms, which would
	   		 	// overflow an int past 2,147,483,647.
	   		 	long interval = intervalForDay * 24L * 60 * 60 * 1000;
	   		 	sendNotification(NDKApplication.context, tag, messageContent, 1, when - System.currentTimeMillis(),interval);
    		}
   	 	} catch(Exception e) {
   		 e.printStackTrace();
   	 	}
    }
    
    public static void removeLocalNotifycation(int isAll, int tag)
    {
    	try {
			// Any nonzero isAll clears IDs 0 to 99 and ignores tag.
			if(isAll != 0)
			{
				cancelAllNotifications(NDKApplication.context);
			}
			else
			{
		    	cancelNotification(NDKApplication.context, tag);
			}
   	 } catch(Exception e) {
		 e.printStackTrace();
   	}
    }
}
