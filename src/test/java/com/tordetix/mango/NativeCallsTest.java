package com.tordetix.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.tordetix.mango.mzcityex.LocalNotificationService;
import com.tordetix.mango.ndk.NDKApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.tordetix.stubs.MidpTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

/** The calls that the native core makes into the started app. */
@RunWith(MidpTestRunner.class)
public class NativeCallsTest {
	private static ActivityController<LauncherActivity> start() {
		ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static List<Integer> alarmTags(ShadowAlarmManager alarms) {
		List<Integer> tags = new ArrayList<Integer>();
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			tags.add(shadowOf(a.operation).getRequestCode());
		return tags;
	}

	@Test
	public void localNotificationsAreScheduledCancelledAndPostedWhileInactive() throws Exception {
		ActivityController<LauncherActivity> app = start();
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		String inOneHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ShadowSystem.currentTimeMillis() + 3600000L));

		LocalNotificationService.addLocalNotifycation(inOneHour, "once", 3);
		ScheduledAlarm once = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, once.type);
		assertEquals(SystemClock.elapsedRealtime() + 3600000L, once.triggerAtTime, 2000);
		assertEquals(0, once.interval);
		LocalNotificationService.addLocalNotifycation(inOneHour, "weekly", 4, 7);
		com.tordetix.mango.nitianex.LocalNotificationService.sendNotification(ctx, 5, "nitian", 2, 60000L);
		assertEquals(3, alarms.getScheduledAlarms().size());
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == 4) assertEquals(7 * 24 * 3600000L, a.interval);

		PendingIntent nitian = null;
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == 5) nitian = a.operation;
		LocalNotificationService.removeLocalNotifycation(0, 3);
		assertEquals("[5, 4]", alarmTags(alarms).toString());
		com.tordetix.mango.nitianex.LocalNotificationService.cancelNotification(ctx, 5);
		assertEquals("[4]", alarmTags(alarms).toString());
		PendingIntent weekly = alarms.peekNextScheduledAlarm().operation;
		LocalNotificationService.removeLocalNotifycation(1, 0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// The alarm's broadcast: nothing while the app is active, a notification once it is paused.
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		weekly.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
		app.pause();
		weekly.send();
		nitian.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nitian", shadowOf(nm).getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Notification n = shadowOf(nm).getNotification(4);
		assertNotNull(n);
		assertNotNull(n.getChannelId());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertEquals("weekly", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ctx.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
	}
}
