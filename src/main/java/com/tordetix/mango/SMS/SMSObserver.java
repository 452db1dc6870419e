/*
 * Watches the SMS content provider and, on each change, shows the newest message's sender and body
 * as an info Alert on the MIDlet display. init creates the observer, registers it and keeps the
 * context, so uninit can unregister that same observer; uninit therefore has to come after init.
 * The observer's onChange calls are delivered through the Handler given to init.
 */
package com.tordetix.mango.SMS;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.tordetix.mango.ndk.NDKMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SMSObserver {
	private static SmsContentObserver ob_ = null;
	private static Context ctx_ = null;
	
	public static void init(Context ctx, Handler hdl){
		ob_ = new SmsContentObserver(ctx, hdl);
		ctx_ = ctx;
		ctx_.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, ob_); 
	}
	
	public static void uninit(){
		ctx_.getContentResolver().unregisterContentObserver(ob_); 
	}

	static class SmsContentObserver extends ContentObserver {
		private Context ctx_ = null;
		
		public SmsContentObserver(Context ctx, Handler hdl) {
			super(hdl);
			ctx_ = ctx;
		}

		public void onChange(boolean selfChange) {
			Uri smsUri = Uri.parse("content://sms"); 
			// A null projection returns every column, and sorting by date descending puts the
			// newest message in the first row, which is the only row read.
			Cursor csr = ctx_.getContentResolver().query(smsUri, null, null, null, "date desc");
			String cap = null;
			String body = null;
			
			if (csr != null) {
				// An empty result, as after the last message is deleted, has no row to show.
				if (!csr.moveToNext()) {
					csr.close();
					return;
				}
				cap = csr.getString(csr.getColumnIndex("address"));
				body = csr.getString(csr.getColumnIndex("body"));
				csr.close();
				// The sender address becomes the Alert's title and the message body its text, with
				// no image.
				Alert alt = new Alert(cap,body,null,AlertType.INFO);
				alt.addCommand(new Command("OK", Command.STOP, 0));
			    alt.setCommandListener(new CommandListener() {

					public void commandAction(Command c, Displayable d) {
					}
			    	
			    });
			    // The Alert replaces whatever is currently shown on the shared MIDlet display.
			    NDKMIDlet.display.setCurrent(alt);
			}
		}
	}
}
