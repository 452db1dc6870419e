package com.tordetix.mango;

import android.os.Bundle;

import com.tordetix.android.StandardActivity;
import com.tordetix.mango.mzcityex.MzcityApplicationParent;

/**
 * The app's start: the activity that hosts the game application.
 */
public class LauncherActivity extends StandardActivity {
	@Override
	public void onCreate(Bundle icicle) {
		application = new MzcityApplicationParent(this) {
			@Override
			protected Class getResourceClass() {
				return R.class;
			}
		};
		super.onCreate(icicle);
	}
}
