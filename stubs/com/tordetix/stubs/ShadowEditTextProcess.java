/*
 * Stand-in for the native game library: the end of a text input that EditTextProcess reports to
 * the core, recorded in NativeLog.
 */
package com.tordetix.stubs;

import com.tordetix.mango.EditTextProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EditTextProcess.class)
public class ShadowEditTextProcess {
	@Implementation
	protected static void txtfieldFinishInput() {
		NativeLog.record("txtfieldFinishInput()");
	}
}
