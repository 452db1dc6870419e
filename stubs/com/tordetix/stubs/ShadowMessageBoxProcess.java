/*
 * Stand-in for the native game library: the confirm result that MessageBoxProcess hands to the
 * core, recorded in NativeLog.
 */
package com.tordetix.stubs;

import com.tordetix.mango.MessageBoxProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MessageBoxProcess.class)
public class ShadowMessageBoxProcess {
	@Implementation
	protected static void showSystemConfirmNotify(int result) {
		NativeLog.record("showSystemConfirmNotify(" + result + ")");
	}
}
