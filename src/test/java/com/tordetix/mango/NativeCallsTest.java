/*
 * Drives entry points the native side calls on a started LauncherActivity and checks their effects
 * on Android shadows. Local notifications become AlarmManager alarms keyed by their tag, and each
 * posts a notification only once the activity is paused. SMS sending, the SMS observer's dialog,
 * web pages, message boxes and the text editor are checked too. NativeLog records the calls made
 * back into native code and is cleared after start, so each test compares only its own calls.
 * start and idle drain the main looper before results are read. SMSObserver is static, so each
 * init is paired with uninit.
 */
package com.tordetix.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.InputType;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tordetix.android.Platform;
import com.tordetix.mango.SMS.SMSObserver;
import com.tordetix.mango.ndk.WebActivity;
import com.tordetix.stubs.NativeLog;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
	/**
	 * setup runs create, start and resume; the looper is then drained so anything posted during
	 * setup has run before the test goes on.
	 */
	private static ActivityController<LauncherActivity> start() {
		ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first, pre-order search from v; it returns the first match and null when none is
	 * found. A non-null text is compared through a Button cast, so pass text only when type is
	 * Button or a subclass.
	 */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString())))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Reads the latest AlertDialog from the shadow and fails unless it is showing with exactly
	 * this title and message. It returns the dialog so the caller can click its buttons.
	 */
	private static AlertDialog shownDialog(String title, String message) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	/** Test-only stand-in for the phone's SMS store (content://sms), kept in an in-memory table. */
	public static class SmsStore extends ContentProvider {
		/**
		 * In-memory table created in onCreate, one per provider instance.
		 */
		private SQLiteDatabase db;

		public boolean onCreate() {
			// A null path opens an in-memory database, so each registration starts with an empty
			// store.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table sms (address text, body text, date integer)");
			return true;
		}

		public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
			return db.query("sms", cols, where, args, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues values) {
			db.insert("sms", null, values);
			// Content observers registered on this uri learn of the new row only through this
			// notification.
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		public String getType(Uri uri) { return null; }
		/**
		 * Deletes and updates change nothing and report 0 rows.
		 */
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
	}

	/**
	 * The row goes through the app's ContentResolver and so reaches SmsStore once it is registered
	 * under "sms". Idling then runs any observer callbacks posted to the main looper.
	 */
	private static void receiveSms(String address, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
		idle();
	}

	/**
	 * Request codes of the scheduled alarms in the shadow's order; tests compare this order as a
	 * string.
	 */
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
		// The shadow records alarms instead of firing them, so their type, time and interval can
		// be read.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// Formatted with second precision; for example, a clock at 12:00:00.900 plus one hour
		// formats as 13:00:00.
		String inOneHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ShadowSystem.currentTimeMillis() + 3600000L));

		LocalNotificationService.addLocalNotifycation(inOneHour, "once", 3);
		ScheduledAlarm once = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, once.type);
		// The 2000 ms delta covers the milliseconds dropped by the format, which make the trigger
		// up to a second early.
		assertEquals(SystemClock.elapsedRealtime() + 3600000L, once.triggerAtTime, 2000);
		assertEquals(0, once.interval);
		// The final 7 makes it repeat weekly: 7 * 24 * 3600000 = 604800000 ms, checked below.
		LocalNotificationService.addLocalNotifycation(inOneHour, "weekly", 4, 7);
		// Tag 5 through the other LocalNotificationService, with text "nitian" and a 60000 ms
		// delay.
		com.tordetix.mango.nitianex.LocalNotificationService.sendNotification(ctx, 5, "nitian", 2, 60000L);
		// Tags 3, 4 and 5 are distinct, so there are three alarms.
		assertEquals(3, alarms.getScheduledAlarms().size());
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == 4) assertEquals(7 * 24 * 3600000L, a.interval);

		// Kept so its broadcast can be sent by hand after its alarm is cancelled.
		PendingIntent nitian = null;
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getRequestCode() == 5) nitian = a.operation;
		// With first argument 0, only tag 3 is removed, which leaves [5, 4].
		LocalNotificationService.removeLocalNotifycation(0, 3);
		assertEquals("[5, 4]", alarmTags(alarms).toString());
		com.tordetix.mango.nitianex.LocalNotificationService.cancelNotification(ctx, 5);
		assertEquals("[4]", alarmTags(alarms).toString());
		PendingIntent weekly = alarms.peekNextScheduledAlarm().operation;
		// With first argument 1, this call removes the remaining tag 4, although its second
		// argument is 0.
		LocalNotificationService.removeLocalNotifycation(1, 0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// The alarm's broadcast: nothing while the app is active, a notification once it is paused.
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the activity is resumed the broadcast posts nothing, as the count of 0 shows.
		weekly.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
		// Paused, the same broadcasts post notifications under their tags 4 and 5.
		app.pause();
		weekly.send();
		nitian.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nitian", shadowOf(nm).getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Notification n = shadowOf(nm).getNotification(4);
		assertNotNull(n);
		// The channel must exist on the manager; from Android 8, notifications on an unknown
		// channel are not shown.
		assertNotNull(n.getChannelId());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertEquals("weekly", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ctx.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Tapping the notification opens LauncherActivity.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void smsWebPagesAndDialogs() throws Exception {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		LauncherActivity activity = start().get();
		NativeLog.clear();

		StringBuilder text = new StringBuilder();
		// 20 copies of a 23-character phrase give 460 characters, more than one SMS holds, so the
		// text is split.
		for (int i = 0; i < 20; i++) text.append("part of a long message ");
		NDKApplication.SendSMSMessage("10086", text.toString());
		List<String> parts = SmsManager.getDefault().divideMessage(text.toString());
		assertTrue(parts.size() > 1);
		// The shadow keeps only the last send, so the test compares that send with the last part.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals(parts.get(parts.size() - 1), sent.getText());
		// The sent and delivery PendingIntents carry these action names.
		assertEquals("SENT_SMS_ACTION", shadowOf(sent.getSentIntent()).getSavedIntent().getAction());
		assertEquals("DELIVERED_SMS_ACTION", shadowOf(sent.getDeliveryIntent()).getSavedIntent().getAction());

		// The newest message (by date) is shown; after uninit none is.
		receiveSms("10010", "older", 2000L);
		// "older" was inserted before the observer existed, so no dialog appears for it.
		SMSObserver.init(NDKApplication.context, Platform.handler); // as the native core starts it
		// Date 3000 is newer than 2000, so this message is the one shown.
		receiveSms("95588", "newest", 3000L);
		AlertDialog sms = shownDialog("95588", "newest");
		find(sms.getWindow().getDecorView(), Button.class, "OK").performClick();
		assertFalse(sms.isShowing());
		// After uninit, the message at 4000 opens nothing; the latest dialog is still the one
		// already dismissed.
		SMSObserver.uninit();
		receiveSms("10010", "later", 4000L);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		((NDKApplication) NDKApplication.instance).openWebView("http://127.0.0.1/page.html");
		// openWebView starts WebActivity; the test then builds that activity from the same intent.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		WebView view = find(page.getWindow().getDecorView(), WebView.class, null);
		assertEquals("http://127.0.0.1/page.html", shadowOf(view).getLastLoadedUrl());
		// Outside the app, the url opens as an ACTION_VIEW intent with the url as its data.
		NDKApplication.openUrlByOuterExplorer("http://127.0.0.1/outer.html");
		Intent outer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outer.getAction());
		assertEquals("http://127.0.0.1/outer.html", outer.getDataString());

		// Idling lets the dialog appear before it is checked.
		MessageBoxProcess.showSystemMessageBox("标题", "内容");
		idle();
		AlertDialog box = shownDialog("标题", "内容");
		find(box.getWindow().getDecorView(), Button.class, "确认").performClick();
		assertFalse(box.isShowing());
		MessageBoxProcess.showSystemConfirm("选择", "哪一个", new String[] {"甲", "乙", "丙"});
		idle();
		find(shownDialog("选择", "哪一个").getWindow().getDecorView(), Button.class, "丙").performClick();
		// The index is 0-based, so the third button "丙" gives 2; closing the first box adds
		// nothing to the log.
		assertEquals("[showSystemConfirmNotify(2)]", NativeLog.calls().toString());
	}

	@Test
	public void smsObserverShowsNothingWhenTheStoreIsEmpty() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		// The handler is on the main looper, so observer callbacks run when the test idles.
		SMSObserver.init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		try {
			// as when the last message is deleted
			RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
			idle();
		} finally {
			// In finally, so a failure does not leave the static observer registered for later
			// tests.
			SMSObserver.uninit();
		}
		// Null means no dialog was ever made: the empty table yields no row to show.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Finds the one open EditText and checks its place, its colours and its multi-line flag.
	 * Joining x, y, w and h into one string lets a single assertion show all four.
	 */
	private static EditText editor(View root, int x, int y, int w, int h, int color, int back, boolean multiLine) {
		EditText edit = find(root, EditText.class, null);
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) edit.getLayoutParams();
		// The place is held as FrameLayout margins plus width and height.
		assertEquals(x + "," + y + "," + w + "," + h, at.leftMargin + "," + at.topMargin + "," + at.width + "," + at.height);
		assertEquals(color, edit.getCurrentTextColor());
		// The background must be a ColorDrawable; a back of 0 means fully transparent.
		assertEquals(back, ((ColorDrawable) edit.getBackground()).getColor());
		assertEquals(multiLine, (edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		return edit;
	}

	@Test
	public void textInputThroughTheDisplayEditor() {
		View root = start().get().getWindow().getDecorView();
		// Cleared after start, so only the editors' calls are counted.
		NativeLog.clear();

		EditTextAttr field = EditTextProcess.createOneEditText(false);
		EditTextProcess.setBound(field, 10, 20, 200, 40);
		EditTextProcess.setText(field, "hello");
		// The limit applies when the text is read back: "typed by the user" comes back as "typed
		// by", 8 characters.
		EditTextProcess.setMaxLength(field, 8);
		EditTextProcess.setEditTextColor(field, 0xFF112233, 0xFF445566);
		// Opens the editor view and the IME at the field's bounds.
		EditTextProcess.requestFocus(field);
		idle();
		assertTrue(EditTextProcess.isImeShow(field));
		EditText edit = editor(root, 10, 20, 200, 40, 0xFF112233, 0xFF445566, false);
		assertEquals("hello", edit.getText().toString());
		EditTextProcess.setBound(field, 30, 50, 100, 60);
		EditTextProcess.setText(field, "replaced");
		// The new bounds and text take effect only through this call.
		EditTextProcess.requestFocus(field); // while open: pushes the text
		idle();
		assertEquals("replaced", editor(root, 30, 50, 100, 60, 0xFF112233, 0xFF445566, false).getText().toString());
		edit.setText("typed by the user");
		// Done ends input: the text is stored cut to 8, the IME closes, the view is removed and
		// native code hears txtfieldFinishInput once.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("typed by", EditTextProcess.getText(field));
		assertFalse(EditTextProcess.isImeShow(field));
		assertEquals(null, find(root, EditText.class, null));
		assertEquals("[txtfieldFinishInput()]", NativeLog.calls().toString());

		EditTextAttr defaults = EditTextProcess.createOneEditText2(2);
		EditTextProcess.setBound(defaults, 1, 2, 3, 4);
		// The default set replaces the bounds 1,2,3,4 and the colours: on a 320-pixel-wide display
		// the editor sits at 100,0 and is 120 by 100, black on white, multi-line.
		EditTextProcess.useDefaultSet(defaults, true);
		EditTextProcess.requestFocus(defaults);
		idle();
		editor(root, 100, 0, Platform.displayWidth - 200, 100, 0xFF000000, 0xFFFFFFFF, true).setText("default");
		// Releasing focus closes the editor and keeps what was typed.
		EditTextProcess.releaseFocus(defaults);
		idle();
		assertEquals("default", EditTextProcess.getText(defaults));
		assertFalse(EditTextProcess.isImeShow(defaults));

		EditTextAttr styled = EditTextProcess.createOneEditText3(true);
		EditTextProcess.setBound(styled, 5, 6, 70, 80);
		EditTextProcess.setText(styled, "prompt");
		// requestFocus2 opens the styled editor: light text on a transparent background, size 26,
		// multi-line.
		EditTextProcess.requestFocus2(styled);
		idle();
		edit = editor(root, 5, 6, 70, 80, 0xFFEDDDAE, 0, true);
		assertEquals("prompt", edit.getText().toString());
		assertEquals(26f, edit.getTextSize(), 0f);
		// While editing, getText reports empty; the shown text is stored only when input ends.
		assertEquals("", EditTextProcess.getText(styled));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("prompt", EditTextProcess.getText(styled));
		// Three calls in all, the first being the txtfieldFinishInput checked above.
		assertEquals(3, NativeLog.calls().size());
	}
}
