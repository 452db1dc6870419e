/*
 * Checks, under Robolectric, that once GlobalVar.GlobalContext holds the application,
 * getClientVersion returns "1.0.3".
 */
package com.tordetix.mango;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalVarTest {
	@Test
	public void clientVersionIsManifestVersionName() {
		GlobalVar.GlobalContext = RuntimeEnvironment.getApplication();
		assertEquals("1.0.3", GlobalVar.getClientVersion());
	}
}
