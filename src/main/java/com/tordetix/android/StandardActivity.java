/*
 * Forwards each Android lifecycle, menu, key, focus, configuration and low-memory callback to the
 * MangoApplication in application, which must be assigned before onCreate runs. Where both hooks
 * exist, the pre hook runs before the superclass call and the post hook after it; onRestart and
 * onStart call only their post hooks.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

public class StandardActivity extends Activity {
	protected MangoApplication application;

	@Override
	public void onCreate(Bundle icicle) {
		Log.i("LifeCycle", "onCreate()");
		// preCreate runs before super.onCreate, postCreate after it, where the window features are
		// requested.
		application.preCreate(icicle);
		super.onCreate(icicle);
		application.postCreate(icicle);
	}

	protected void onResume() {
		Log.i("LifeCycle", "onResume()");
		application.preResume();
		super.onResume();
		application.postResume();
	}

	protected void onPause() {
		Log.i("LifeCycle", "onPause()");
		application.prePause();
		super.onPause();
		application.postPause();
	}

	protected void onDestroy() {
		Log.i("LifeCycle", "onDestroy()");
		// The MIDlet is destroyed before the activity is torn down, and listeners are removed
		// afterwards in postDestroy.
		application.preDestory();
		super.onDestroy();
		application.postDestroy();
	}

	protected void onRestart() {
		Log.i("LifeCycle", "onRestart()");
		super.onRestart();
		application.postRestart();
	}

	protected void onStart() {
		Log.i("LifeCycle", "onStart()");
		super.onStart();
		application.postStart();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		application.preCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		application.postWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys the application does not consume fall through to Activity's default handling.
		if (application.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		application.postConfigurationChanged(newConfig);
	}
	
	@Override
	public void onLowMemory() {
		Log.i("LifeCycle", "onLowMemory()");
		super.onLowMemory();
		application.postLowMemory();
	}
}
