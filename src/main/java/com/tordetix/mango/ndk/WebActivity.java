package com.tordetix.mango.ndk;

import android.app.Activity;

public class WebActivity extends Activity {
}
