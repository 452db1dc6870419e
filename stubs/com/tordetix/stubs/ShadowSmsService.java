/*
 * Stand-in for the phone's SMS service (telephony's ISms), which Robolectric does not have: it
 * answers SmsManager's question for the subscription to send on with the default SMS subscription,
 * as the service does, so that SmsManager.divideMessage divides the text for real. Sending is
 * still recorded by Robolectric's ShadowSmsManager, which this extends.
 */
package com.tordetix.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowSmsService extends ShadowSmsManager {
	@Implementation
	protected int getSubscriptionId() {
		// Ignores a createForSubscriptionId subscription, unlike Android.
		return SmsManager.getDefaultSmsSubscriptionId();
	}
}
