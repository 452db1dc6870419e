/*
 * Checks the device facts and file services that the native core reads from NDKApplication,
 * Platform and NDKCanvas after a real LauncherActivity start. Robolectric shadows stand in for GL,
 * telephony, connectivity, the carrier table, the time zone and external storage. Each test sets
 * up the shadows first and calls start afterwards, so that the start sees them. ExitTrap and the
 * default time zone are JVM-wide state, so they are put back after every test.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.tordetix.android.MangoApplication;
import com.tordetix.android.Platform;
import com.tordetix.mango.LauncherActivity;
import com.tordetix.stubs.MidpTestRunner;
import com.tordetix.stubs.NativeLog;
import com.tordetix.testing.ExitTrap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the native core asks of the device, once the launcher activity has started the app. */
@RunWith(MidpTestRunner.class)
public class DeviceInfoTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a fresh instance for each test method, so this holds the zone in force before
	 * that test ran.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void trapExit() {
		ExitTrap.install(); // the app exits on a background fault
	}

	@After
	public void restore() {
		ExitTrap.remove();
		TimeZone.setDefault(zone);
	}

	/**
	 * Carrier table registered under the telephony authority. Any query gets one row whose apn
	 * column is cmwap, which getCurrentApn must report, unlike getAPN, which reads the network's
	 * extra info.
	 */
	public static class Carriers extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "apn"});
			c.addRow(new Object[] {1, "cmwap"});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Clears the static serial before the launcher is built and started, so the serial a test then
	 * asserts is the one this start set.
	 */
	private LauncherActivity start() {
		NDKApplication.mSerial = "";
		return Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	private NDKApplication ndk() {
		return (NDKApplication) MangoApplication.instance;
	}

	/**
	 * Polls every 20 ms for at most 250 rounds, about 5 seconds. On timeout it returns quietly and
	 * the next assertion reports the failure.
	 */
	private static void waitFor(File f, boolean exists) throws InterruptedException {
		for (int i = 0; i < 250 && f.exists() != exists; i++) Thread.sleep(20);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void deviceAnswers() throws Exception {
		FeatureInfo gl = new FeatureInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is GL ES 2.0,
		// reported as OpenGL2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf(app.getPackageManager()).addSystemAvailableFeature(gl);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("13800138000");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo("cmnet");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		ShadowContentResolver.registerProviderInternal("telephony", new Carriers());
		// GMT+08:00 is 8 × 3600 = 28800 seconds, the value getTimeZoneSeconds must return.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LauncherActivity activity = start();

		assertEquals("OpenGL2.0", Platform.getGLVersion());
		// Nulled so that getModel builds the string under this setup: model, dash, release, a
		// space and the GL version.
		NDKApplication.mModel = null;
		String model = Build.MODEL + "-" + Build.VERSION.RELEASE + " OpenGL2.0";
		assertEquals(model, NDKApplication.getModel());
		assertEquals(model.replace(" ", "%20"), NDKApplication.getModelNospace());
		assertEquals("13800138000", Platform.getPhoneNumber());
		assertEquals("cmnet", Platform.getAPN());
		assertEquals("cmwap", NDKApplication.getCurrentApn());
		assertEquals(28800, NDKApplication.getTimeZoneSeconds());
		// The xhdpi qualifier gives 320 dpi and a scaled density of 2.
		assertEquals(320, NDKCanvas.getSystemDPI());
		assertEquals(2f, NDKCanvas.getScaledDensity(), 0f);

		// checkConnectivity gives 1 for an available active mobile network, -2 once that network
		// reports itself unavailable, and -1 with no active network.
		shadowOf(cm).setActiveNetworkInfo(mobile);
		assertEquals(1, NDKApplication.checkConnectivity());
		shadowOf(mobile).setAvailableStatus(false);
		assertEquals(-2, NDKApplication.checkConnectivity());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(-1, NDKApplication.checkConnectivity());

		// With storage mounted, the path is the mzcity folder under external storage and exists as
		// a directory. Once storage is removed, the path is null.
		File storage = new File(ndk().getStoragePath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "mzcity"), storage);
		assertTrue(storage.isDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(ndk().getStoragePath());

		byte[] beep = getClass().getResourceAsStream("/beep.mp3").readAllBytes();
		assertEquals(1, NDKApplication.existInPackage("beep.mp3"));
		assertEquals(0, NDKApplication.existInPackage("none.mp3"));
		assertArrayEquals(beep, NDKApplication.getPackageFileData("beep.mp3"));
		assertNull(NDKApplication.getPackageFileData("none.mp3"));

		// the first start copies the .mp3 files client.data names; findResource prefers that copy
		File dir = app.getFilesDir();
		File copy = new File(dir, "beep.mp3");
		waitFor(copy, true);
		assertArrayEquals(beep, Files.readAllBytes(copy.toPath()));
		// Overwriting the copy shows that findResource reads the files-folder copy, not the
		// packaged file.
		Files.write(copy.toPath(), "local".getBytes());
		assertEquals("local", new String(ndk().findResource("beep.mp3")));
		assertNull(ndk().findResource("none.mp3"));
		// Copying a file that is not packaged must leave no empty file behind.
		ndk().copyPackageFileToDirAndRename("none.mp3", dir.getPath(), "none.mp3");
		assertFalse(new File(dir, "none.mp3").exists());

		// cleanFolder keeps the serial and copies the bundled files back into the data folder
		new File(dir, "ficon.pip").createNewFile();
		new File(dir, "save.dat").createNewFile();
		// The folder is passed with a trailing slash. beep.mp3 holds local bytes at this point, so
		// matching the packaged bytes afterwards proves it was copied back.
		NDKApplication.cleanFolder(dir.getAbsolutePath() + "/");
		assertFalse(new File(dir, "save.dat").exists());
		assertTrue(new File(dir, "ficon.pip").exists());
		waitFor(copy, true);
		assertArrayEquals(beep, Files.readAllBytes(copy.toPath()));

		NDKApplication.forceExitGame();
		assertFalse(NDKMIDlet.running);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serialIsTheReorderedMacOrTheImeiOrKeptInFiconPip() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A MAC of 0a:1b:2c:3d:4e:5f becomes 0A1B2C3D4E5F, and the serial takes the even positions
		// and then the odd ones: 012345 plus ABCDEF. The native init call ends with the
		// upper-cased MAC and that serial.
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf(wifi).setConnectionInfo(info);
		start();
		assertEquals("012345ABCDEF", NDKApplication.mSerial);
		assertTrue(NativeLog.calls().stream().anyMatch(c -> c.startsWith("gmaininitialization(")
				&& c.endsWith(",0A:1B:2C:3D:4E:5F,012345ABCDEF)")));

		shadowOf(info).setMacAddress(null); // no Wi-Fi MAC
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860123456789012");
		start();
		assertEquals("860123456789012", NDKApplication.mSerial);

		// With neither a MAC nor a device id, some non-empty serial is made, and a later start
		// must give the same one.
		shadowOf(tm).setDeviceId(null);
		start();
		String serial = NDKApplication.mSerial;
		assertTrue(serial.length() > 0);
		Thread.sleep(5);
		start();
		assertEquals(serial, NDKApplication.mSerial);
	}
}
