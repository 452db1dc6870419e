/*
 * Base Android application that prepares the native game engine: preCreate records the private
 * data path, the IMEI, the Wi-Fi MAC and a device serial, and postCreate records the APK path,
 * shows the logo view, copies packaged files on first run and then hands all these values to
 * NDKMain.gmaininitialization. The path, serial and file table live in fields that later helpers
 * also read, so preCreate must run before postCreate and before any helper that uses
 * mLocalDataPath. Static helpers use the shared context for HTTP transfers, classpath lookups, SMS
 * sending, connectivity and device-model queries. postDumpFile uploads a stored native crash dump
 * on a background thread.
 */
package com.tordetix.mango.ndk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.tordetix.android.MangoApplication;
import com.tordetix.android.Platform;
import com.tordetix.android.io.AndroidURLConnection;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.mango.GlobalVar;
import com.tordetix.mango.ResManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class NDKApplication extends MangoApplication {
	
	/**
	 * Maps each name from the essential file list to its version number; loadLocalTable fills it
	 * with .mp3 names only, and copyEssentialFilesTo copies exactly these keys.
	 */
	protected Hashtable localTable = new Hashtable();
	
	protected String mLocalDataPath = "";
	protected String mApkPath = "";
	protected String mCellPhoneIMEI = "";
	protected String mMacAddr = "";
	/**
	 * Static, so the static helpers and the dump upload thread can read the serial that preCreate
	 * picks.
	 */
	public static String mSerial = "";
	/**
	 * Upload endpoint for crash dumps; the gzip-whole-body format posts to this value with "_z"
	 * appended.
	 */
	protected String dumpUrl = "http://203.0.113.10:7070/BreakpadServer/dumpupload";
	
	public NDKApplication(Activity main) {
		super(main);
		
		Platform.autoShowDisplay = false;// 不自动显示Display
	}
	
	/**
	 * The OpenGL flags and the global context and layout are set here, before postCreate builds
	 * views on GlobalVar.GlobalLayout.
	 */
	public void preCreate(Bundle icicle) {
		super.preCreate(icicle);
		
		Canvas.openglMode = true;
		Canvas.forceOpenGL = true;
		
		mLocalDataPath = context.getApplicationContext().getFilesDir()
				.getAbsolutePath();
		
		GlobalVar.GlobalContext = context;
		GlobalVar.GlobalActivity = context;

		GlobalVar.GlobalLayout = new FrameLayout(context);
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device id becomes "", so the length checks below never see null.
		mCellPhoneIMEI = tm.getDeviceId();	
		if(mCellPhoneIMEI == null) mCellPhoneIMEI = "";
		
		mMacAddr = getMacAddress();
		if(mMacAddr == null) mMacAddr = "";
		// Serial priority: a non-empty MAC is reordered by encryptMacAddr; otherwise an IMEI of at
		// least 10 characters is used as is; otherwise a saved serial is reused; otherwise a new
		// one is made.
		if(mMacAddr.length() > 0) {
			mSerial = encryptMacAddr(mMacAddr);
		}else {
			if(mCellPhoneIMEI.length() >= 10) {
				mSerial = mCellPhoneIMEI;
			}else {
				mSerial = loadSerialFromFile();
				if(mSerial == null) {
					// The current time in milliseconds becomes the serial and is saved at once, so
					// later launches on the same device load the same value.
					mSerial = String.valueOf(System.currentTimeMillis());
					saveSerialToFile();
				}
			}
		}
	}
	
	/**
	 * Writes the serial as UTF-8 to external storage when it is mounted, else to the private data
	 * directory; a write failure is ignored, so the next launch may create a new serial.
	 */
	protected void saveSerialToFile() {
		File serialFile;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			serialFile =  new File(Environment.getExternalStorageDirectory(), "ficon.pip");
		}else {
			serialFile = new File(mLocalDataPath, "ficon.pip");
		}
		try (FileOutputStream fos = new FileOutputStream(serialFile)) {
			fos.write(mSerial.getBytes("UTF-8"));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Looks on external storage first and falls back to the private copy; returns null when no
	 * file is found or reading fails, which makes preCreate create a new serial.
	 */
	protected String loadSerialFromFile() {
		File serialFile;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			serialFile =  new File(Environment.getExternalStorageDirectory(), "ficon.pip");
			// When storage is mounted but holds no serial file, the private-directory copy is
			// still tried.
			if(!serialFile.exists()) serialFile = new File(mLocalDataPath, "ficon.pip");
		}else {
			serialFile = new File(mLocalDataPath, "ficon.pip");
		}
		
		if(serialFile.exists()) {
			byte[] idData = new byte[(int) serialFile.length()];
			try {
				FileInputStream fis = new FileInputStream(serialFile);
				fis.read(idData);
				fis.close();
				return new String(idData, "UTF-8");
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	
	
	
	/**
	 * Order matters: the APK path and the first-run copy must be done before the native
	 * initialization at the end, which receives every value gathered so far.
	 */
	public void postCreate(Bundle icicle) {
		super.postCreate(icicle);
		
		setApkPath(context.getApplication().getPackageName());
		
		//add launch view
		if(!GlobalVar.hasParterLogo) {
			context.setContentView(GlobalVar.GlobalLayout);
		}
		GLGraphics.newClipMode = true;
		GlobalVar.GlobalLayout.addView(new LogoView(context, getLogoAnimateName(), getLogoMinFrame()));

		// First run means the essential list file is not yet in the data directory; only then are
		// packaged files copied.
		if(isVirgin()) {
			copyInitFile();
		}
		
		initScreen();
		
		// The width and height logged here are the values handed to the native initialization just
		// below.
		Log.i("AndroidJava","writePath:" + mLocalDataPath + "; apkpath:" + mApkPath);
		Log.i("AndroidJava","screenWidth:" + Platform.displayWidth + "; screenHeight" + Platform.displayHeight);
		
		// jni初始化
		NDKMain.gmaininitialization(Platform.displayWidth,
				Platform.displayHeight, mLocalDataPath, mCellPhoneIMEI,
				GlobalVar.getUIModel(), GlobalVar.getClientVersion(),
				mApkPath, mMacAddr, mSerial);
	}

	/**
	 * Hides the soft keyboard before pausing; any failure, such as having no focused view, is only
	 * printed.
	 */
	public void prePause() {
		super.prePause();
		
		try {	
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm.isActive()) {
				imm.hideSoftInputFromWindow (context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The native engine is torn down first, then System.exit ends the whole process, so nothing
	 * after this call runs.
	 */
	public void postDestroy() {
		super.postDestroy();
		
		// jni销毁
	    NDKMain.gmaindestroy();
	    Log.i("AndroidJava ndkapplication", "postdestroy");
	    
	    System.exit(0);
	}

	@Override
	protected boolean onKeyMenuDown() {
		return true;
	}

	@Override
	protected boolean onKeyBackDown() {
		// A Form on screen gets the back key through its own onBack; any other screen shows a
		// two-command alert asking whether to exit.
		Displayable d = Display.getDisplay(midlet).getCurrent();
		if(d instanceof Form) {
			((Form)d).onBack();
		}else {
			Alert alert = new Alert("提示", "确定要退出游戏吗？", null, AlertType.INFO);
			alert.addCommand(new Command("确认", Command.STOP, 0));
			alert.addCommand(new Command("取消", 2, 0));
			alert.setCommandListener(new CommandListener() {
				
				public void commandAction(Command c, Displayable d) {
					// Commands are told apart by label, so the confirm label here must match the
					// one given to the first Command.
					if("确认".equals(c.getLabel())) {
						try {
							midlet.doDestroyApp(true);
						} catch (MIDletStateChangeException e) {
						}
						context.finish();
					}
				}
			});
			
			Display.getDisplay(midlet).setCurrent(alert);
		}
		
		return true;
	}

	@Override
	protected boolean onKeyVolumeDown() {
			
		return false;
	}

	@Override
	protected boolean onKeyVolumeUp() {
		
		return false;
	}

	@Override
	public int getRoleX() {
		return -1;
	}

	@Override
	public int getRoleY() {
		return -1;
	}

	
	/**
	 * Copying runs on a new thread after a one-second sleep, so the files are not ready when this
	 * method returns; nothing is started when the table is empty.
	 */
	public void copyInitFile() {
		loadLocalTable();
		if(localTable.size() > 0) {
			new Thread() {		
				public void run() {
					try {
						Thread.sleep(1000);
					}catch (Exception e) {					
					}
					
					copyEssentialFilesTo(mLocalDataPath);
				}		
			}.start();
		}
	}
	
	
	
	public void openWebView(String url) {			
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
	
	public static void openUrlByOuterExplorer(String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	@Override
	public void startAPNS() {
	
	}

	@Override
	public void stopAPNS() {
		
	}

	@Override
	public boolean isServiceRunning(String className) {
		return false;
	}
	
	public int playSoundEffect(String filename) {
		return 0;
	}   
	
	public void createSoundEffect(String filename) {

	}
	
	/**
	 * A copy in the private data directory wins over the packaged one; returns null if the local
	 * copy exists but cannot be read.
	 */
	public byte[] findResource(String name) {
		File temp = new File(mLocalDataPath, name);
		
		if (!temp.exists()) {//不存在
			return loadLocalResource(name);

		}else {//存在
			try (InputStream is = new FileInputStream(temp)) {
				if(is != null) {
					return ResManager.getBytesFromInput(is);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return null;
	}
	
	public int playSoundEffect(int resId) {
		return 0;
	}   
	
	public void createSoundEffect(int resId) {

	}
	
	/**
	 * True only while the essential file list is absent from the data directory.
	 */
	protected boolean isVirgin() {// 判断是不是第一次运行
        File essentialListFile = new File(mLocalDataPath,GlobalVar.ESSENTIAL_FILE_LIST);
        return !essentialListFile.exists();
	}
	
	/**
	 * Recursive asset copy: names containing a dot are treated as files, other names as subfolders
	 * whose contents are copied into dir + name + "/", so dir is expected to end with a slash.
	 */
	private void CopyAssets(String assetDir, String dir) {
		String[] files;
		AssetManager assetManager = context.getResources().getAssets();
		
		try {
			files = assetManager.list(assetDir);
		} catch (IOException e) {
			return;
		}
		

		File mWorkingPath = new File(dir);
		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()){
			if (!mWorkingPath.mkdirs()) Log.e("--CopyAssets--", "cannot create directory.");
		}

		for (int i = 0; i < files.length; i++) {
			try {
				String fileName = files[i];
 
				// we make sure file name not contains '.' to be a folder.
				if (fileName.contains(".")) {
					String newFileName = fileName;
					// Files ending in .etf are stored with ".gz" added to the name, while their
					// bytes are copied unchanged.
					if(fileName.endsWith(".etf")) newFileName = newFileName + ".gz";
					File outFile = new File(mWorkingPath, newFileName);
					if (outFile.exists()) outFile.delete();
					
					InputStream in;
					if(assetDir.length() != 0){
						in = context.getAssets().open(assetDir + "/" + fileName);
					}else{
						in = context.getAssets().open(fileName);
					}
					
					try (in; OutputStream out = new FileOutputStream(outFile)) {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0){
							out.write(buf, 0, len);
						}
					}
					
				}else {
					if(assetDir.length() == 0) {
						// An empty assetDir means the root of assets, so no leading slash is put
						// in front of the child name.
						CopyAssets(fileName, dir + fileName + "/");
					}else {
						CopyAssets(assetDir + "/" + fileName,dir + fileName + "/");
					}
				}
			}catch (FileNotFoundException e){
				e.printStackTrace();
			}catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * List format: an int count, then for each entry a UTF name, an int version and an int that is
	 * read and skipped. A parse error keeps the entries already read.
	 */
	private void loadLocalTable() {
		localTable.clear();
		
		byte[] clientData = loadLocalResource(GlobalVar.ESSENTIAL_FILE_LIST);
		if(clientData != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(clientData);
			DataInputStream dis = new DataInputStream(bis);
			try {
				int count = dis.readInt();
				for (int i = 0; i < count; i++) {
					String name = dis.readUTF();
					int version = dis.readInt();
					dis.readInt();
					// Only .mp3 entries are kept, so copyInitFile copies only those names.
					if(name.endsWith(".mp3")) {
						localTable.put(name, new Integer(version));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Looks for name at the classpath root, then under /assets/; returns null when neither exists
	 * or reading fails, and the stream is closed in every case.
	 */
	public byte[] loadLocalResource(String name) {
		byte[] result = null;
		String fileName = "";
		InputStream is = null;
		try {
			fileName = "/" + name;
			is = this.getClass().getResourceAsStream(fileName);
			
			if(is == null) {
				fileName = "/assets/" + name;
				is = this.getClass().getResourceAsStream(fileName);
				Log.e("--loadLocalResource--", fileName);
			}

			if(is != null) {
				result = ResManager.getBytesFromInput(is);
			}
			
			if(result == null) {
				Log.e("--loadLocalResource--", "Res.loadLocalResource() miss local resource:" + name);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}	
		}

		return result;
	}
	
	/**
	 * Names ending in GlobalVar.POSTFIX_ETF lose that suffix and get "_" + UI model + ".etf.gz";
	 * every other name comes back unchanged.
	 */
	private static String getLocalName(String name) {
		if(name.endsWith(GlobalVar.POSTFIX_ETF)) {
			name = name.substring(0, name.length() - GlobalVar.POSTFIX_ETF.length());
			name = name + "_" + GlobalVar.getUIModel() + ".etf.gz";
		}
		
		return name;
	}

	/**
	 * Copies each table key, renamed by getLocalName, into workingPath; a missing packaged file is
	 * skipped without stopping the loop.
	 */
	private void copyEssentialFilesTo(String workingPath) {
		File mWorkingPath = new File(workingPath);
		
		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()){
			if (!mWorkingPath.mkdirs()) Log.i("--CopyAssets--", "cannot create directory.");
		}
		

		int fileIndex = 0;
		Enumeration keys = localTable.keys();
		Log.i("--CopyAssets--", "copy file count " + localTable.size());
		while(keys.hasMoreElements()) {
			String name = getLocalName((String)keys.nextElement());
			Log.i("--CopyAssets--", fileIndex + ", name=" + name);
			
			copyPackageFileTo(name, workingPath);

			fileIndex++;		
		}

		Log.i("--CopyAssets--", "copy resfile finished." + fileIndex);		
			
		Log.i("--CopyAssets--", "copy file finished." + fileIndex);
	}

	/**
	 * Overwrites any existing file of the same name; returns quietly when the file is neither at
	 * the classpath root nor under /assets/.
	 */
	public void copyPackageFileTo(String originFileName, String workingPath){
		// copy files from "assets" filesystem.
		try{
			InputStream in = this.getClass().getResourceAsStream("/" + originFileName);
			if(in == null) {
				in = this.getClass().getResourceAsStream("/assets/" + originFileName);
				Log.e("--copyPackageFileTo--", "/assets/" + originFileName);
			}
			if(in == null) {
				return;
			}
			File outFile = new File(workingPath, originFileName);
			if (outFile.exists()) outFile.delete();
			try (InputStream src = in; OutputStream out = new FileOutputStream(outFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = src.read(buf)) > 0){
					out.write(buf, 0, len);
				}
			}
		}catch (FileNotFoundException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same lookup and overwrite rules as copyPackageFileTo, but the copy is written under
	 * newFileName.
	 */
	public void copyPackageFileToDirAndRename(String originFileName, String workingPath, String newFileName){
		// copy files from "apks" filesystem.
		try{
			InputStream in = this.getClass().getResourceAsStream("/" + originFileName);
			if(in == null) {
				in = this.getClass().getResourceAsStream("/assets/" + originFileName);
				Log.e("--copyPackageFileToDirAndRename--", "/assets/" + originFileName);
			}
			if(in == null) {
				return;
			}
			File outFile = new File(workingPath, newFileName);
			if (outFile.exists())  outFile.delete();
			try (InputStream src = in; OutputStream out = new FileOutputStream(outFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = src.read(buf)) > 0){
					out.write(buf, 0, len);
				}
			}
		}catch (FileNotFoundException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Stores the installed APK's sourceDir; an unknown package name aborts start-up with a
	 * RuntimeException.
	 */
	protected void setApkPath(String packageName){
		PackageManager packageManager = context.getApplication().getPackageManager();
	  	ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		mApkPath = applicationInfo.sourceDir;
	  	Log.w("apk path",mApkPath);
	}

	/**
	 * Returns the Wi-Fi MAC in upper case, or null when Wi-Fi info or the address is unavailable
	 * or the lookup throws.
	 */
	protected String getMacAddress(){
		String macAddress = null;
		try {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			if(wifiMgr == null) return null;
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if(wifiInfo == null) return null;
			macAddress = wifiInfo.getMacAddress();
			if(macAddress != null) {
				macAddress = macAddress.toUpperCase();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return macAddress;
	}
	
	/**
	 * Drops colons, then puts characters at even positions before those at odd positions. Example:
	 * "01:23:45:67:89:AB" becomes "0123456789AB", then "02468A" + "13579B" = "02468A13579B".
	 */
	protected String encryptMacAddr(String mac) {
		mac = mac.replaceAll(":", "");
		int length = mac.length();
		String ret = "";
		for(int i=0; i<length; i+=2) {
			ret += mac.charAt(i);
		}
		for(int i=1; i<length; i+=2) {
			ret += mac.charAt(i);
		}
		
		return ret;
	}

	protected String getMIDletClass() {
		return NDKMIDlet.class.getName();
	}
	
	/**
	 * Reads the whole body until read returns a negative count, decodes it as UTF-8 and splits it
	 * into lines.
	 */
	public static String[] httpGet(String url) throws IOException {
		byte [] data;
		AndroidURLConnection conn = null;
		try{
			conn = (AndroidURLConnection) Connector.open(url);
			conn.getResponseCode();
			InputStream is = conn.openInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int len;
			while ((len = is.read(buf)) >= 0){
				if(len > 0)bos.write(buf, 0, len);
			}
			is.close();
			
			data = bos.toByteArray();
		}finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					
				}
			}
		}
		
		String rtn = new String(data, "UTF-8");
		// String.split drops trailing empty strings, so "a\nb\n" gives two elements, ["a", "b"].
		return rtn.split("\n");
	}
	
	/**
	 * Sends inputData as the request body, then returns the full response body as raw bytes; I/O
	 * errors reach the caller, while errors closing the connection are ignored.
	 */
	public static byte[] httpPost(String url, byte[] inputData) throws IOException {
		byte[] data;
		AndroidURLConnection conn = null;
		try{
			conn = (AndroidURLConnection) Connector.open(url, 0, 10000);
			OutputStream os = conn.openOutputStream();
			os.write(inputData);
			os.close();
			conn.getResponseCode();
			InputStream is = conn.openInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int len;
			while ((len = is.read(buf)) >= 0){
				if(len > 0)bos.write(buf, 0, len);
			}
			is.close();
			
			data = bos.toByteArray();
		}finally{
			if(conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Same root-then-/assets/ lookup as loadLocalResource, but static; returns null when the file
	 * is missing or reading fails.
	 */
	public static byte[] getPackageFileData(String filename){
		try{
			byte[] ret = null;
			InputStream in = NDKApplication.class.getResourceAsStream("/" + filename);
			if(in == null) {
				in = NDKApplication.class.getResourceAsStream("/assets/" + filename);
				Log.e("--getPackageFileData--", "/assets/" + filename);
			}
			if(in != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
					bos.write(buf, 0, len);
				}
				in.close();
				ret = bos.toByteArray();
				bos.close();
			}

			return ret;
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns 1 or 0 instead of a boolean, and checks only the classpath root, not /assets/.
	 */
	public static int existInPackage(String filename) {
		URL url = NDKApplication.class.getResource("/" + filename);
		return url == null ? 0 : 1;
	}
	
	/**
	 * Reads the "apn" column of the preferred-APN row; returns "" when there is no row, the value
	 * is null or the query throws.
	 */
	public static String getCurrentApn() {
		try {
			String apn = null;

			ContentResolver cResolver = context.getContentResolver();

			Cursor cr = cResolver.query(
					Uri.parse("content://telephony/carriers/preferapn"), null,
					null, null, null);

			cr.moveToFirst();

			int count = cr.getCount();
			if (count > 0) {
				apn = cr.getString(cr.getColumnIndex("apn"));
			}
			cr.close();

			if (apn == null) {
				return "";
			}

			Log.i("AndroidJava_ndkapplication", "apn=" + apn);
			return apn;
		} catch (Exception e) {e.printStackTrace();}
		return "";
	}

	protected static String mModel = null;
	/**
	 * Built once and cached as Build.MODEL + "-" + release + " " + GL version; later calls return
	 * the cached string.
	 */
	public static String getModel() {
		if(mModel == null) {
			String model = String.valueOf(Build.MODEL);
			model += "-" + Build.VERSION.RELEASE;
			
			model += " "+ Platform.getGLVersion();
			
			Log.i("AndroidJava_ndkapplication", "model=" + model);
			mModel = model;
		}
		
		return mModel;

	}
	
	/**
	 * Fills the cache first if needed, then replaces each space with %20; the cached value keeps
	 * its spaces.
	 */
	public static String getModelNospace() {
		if(mModel == null){
			getModel();
		}
		String model = mModel;
		model = model.replaceAll(" ", "%20");
		Log.i("AndroidJava_ndkapplication", "model no space=" + model);
		return model;

	}
	/**
	 * Returns null when external storage is not mounted; otherwise the path of a "mzcity" folder
	 * there, creating it if absent.
	 */
	protected String getStoragePath() {
		String ret = null;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			ret = null;
		else {
			File path = Environment.getExternalStorageDirectory();
			ret = path.getAbsolutePath()+"/mzcity";
			File file = new File(ret);
			if(!file.exists())
				file.mkdir();
		}
		return ret;
	}
	
	/**
	 * Deletes every entry directly in path except files whose names end in rowAcc.dat or in the
	 * serial file name, so the saved serial survives.
	 */
	public static void cleanFolder(String path) {
		File[] allFiles = (new File(path)).listFiles();
		for(File f:allFiles) {
			String fn = f.getName();
			if(!fn.endsWith("rowAcc.dat") && !fn.endsWith("ficon.pip")) { //不删除外部保存的序列号文件
				f.delete();
			}
		}
		
		String cmpPath = ((NDKApplication)instance).mLocalDataPath;
		// A trailing slash on the argument is matched by adding one to the data path, so both
		// spellings of the data directory trigger copyInitFile again.
		if(path.endsWith("/")) cmpPath += "/";
		
		if(path.equals(cmpPath))
			((NDKApplication)instance).copyInitFile();
	}
	
	/**
	 * Destroys the default MIDlet, then finishes the activity even if destroying threw.
	 */
	public static void forceExitGame() {
		try {
			MIDlet.DEFAULT_MIDLET.doDestroyApp(true);
		} catch (MIDletStateChangeException e) {
		}
		context.finish();
	}
	
	
	protected String getLogoAnimateName() {
		return "piplogo_512.ctn";
	}
	
	protected int getLogoMinFrame() {
		return 200;
	}

	/**
	 * Registers one receiver for the sent broadcast and one for the delivered broadcast, then
	 * sends the message in parts; any exception is only printed.
	 */
	public static void SendSMSMessage( final String telPhoneNo ,final String msgContent){
		try{
		    String SENT_SMS_ACTION = "SENT_SMS_ACTION";  
		    Intent sentIntent = new Intent(SENT_SMS_ACTION);   
		    PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);  
		    context.registerReceiver(new BroadcastReceiver(){
		        @Override  
		        public void onReceive(Context _context, Intent _intent) {
		            // Each receiver unregisters itself on the first broadcast it gets, and no
		            // branch of the switch below takes any action.
		            _context.unregisterReceiver(this);
		            switch (getResultCode()) {   
		                case Activity.RESULT_OK:
		                    break;   
		                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:   
		                    break;   
		                case SmsManager.RESULT_ERROR_NO_SERVICE:   
		                    break;  
		                case SmsManager.RESULT_ERROR_NULL_PDU:   
		                    break;   
		                case SmsManager.RESULT_ERROR_RADIO_OFF:   
		                    break;   
		                default:
		                	break;
		            }  
		        }  
		    }, new IntentFilter(SENT_SMS_ACTION));
		    
		    
		    
		    String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";    
		    Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);    
		    PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);    
		    
		    context.registerReceiver(new BroadcastReceiver(){         
		        @Override     
		        public void onReceive(Context _context, Intent _intent) {    
		            _context.unregisterReceiver(this);
		        }     
		    }, new IntentFilter(DELIVERED_SMS_ACTION));   
		    
		    
			
		    SmsManager smsManager = SmsManager.getDefault();  
		    // divideMessage splits text longer than one SMS; every part is sent with the same sent
		    // and delivered intents.
		    List<String> divideContents = smsManager.divideMessage(msgContent);
		    for (String text : divideContents) {
		         smsManager.sendTextMessage(telPhoneNo, null, text, sentPI, deliverPI);
		    }   
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
	
	/**
	 * Returns -1 when there is no active network, 1 when it is available and -2 when it is not.
	 */
	public static int checkConnectivity() {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return -1;
		}
		boolean available = networkInfo.isAvailable();
		if (available) {
			Log.i("通知", "当前的网络连接可用");
			return 1;
		} else {
			Log.i("通知", "当前的网络连接不可用");
			return -2;
		}

	}
	
	//dumpVer: 1 未压缩, 2 整体压缩格式(dumpupload_z), 3 dump数据压缩
	protected void postDumpFile(final String projectname,final String verName,final String Channelcode,final int dumpVer){
		// Reads dumpFile.dat (an int version, a UTF dump name, then the remaining bytes as VM
		// data) and the matching .dmp file, deletes both, builds one request body and posts it;
		// any failure is only printed.
		new Thread(){
			public void run(){
			try{
				// An empty dumpFile.dat means there is nothing to send; a missing file throws and
				// ends the thread quietly.
				RandomAccessFile randomFile =  new RandomAccessFile(mLocalDataPath + "/dumpFile.dat", "r");  
				if(randomFile != null && randomFile.length() > 0){
					int vmDataVersion = randomFile.readInt();
					String dumpName = randomFile.readUTF();
					// The VM data is everything left after the int and the UTF name, so its size
					// is the file length minus the current pointer.
					byte[] vmData = new byte[(int) randomFile.length() - (int) randomFile.getFilePointer()];  
					randomFile.read(vmData);
					randomFile.close();
					new File(mLocalDataPath + "/dumpFile.dat").delete();
					
					randomFile =  new RandomAccessFile(mLocalDataPath + "/" + dumpName + ".dmp", "r");  
					byte[] dumpData = new byte[(int) randomFile.length()];  
					randomFile.readFully(dumpData);
					randomFile.close();
					new File(mLocalDataPath + "/" + dumpName + ".dmp").delete();
					ByteArrayOutputStream out = new ByteArrayOutputStream(); 
					// Formats 1 and 3 use DataOutputStream: each string gets a two-byte length
					// prefix, and only format 3 gzips the dump.
					if(dumpVer != 2){
						//创建一个输出缓存流  
						DataOutputStream dos = new DataOutputStream(out);
						dos.writeBytes("pipdump");
						// Any dumpVer other than 1 or 3 writes no two-digit tag after the magic
						// word.
						switch(dumpVer){
						case 1:
							dos.writeBytes("01");
							break;
						case 3:
							dos.writeBytes("03");
							break;
						}
						dos.writeUTF(projectname);
						dos.writeUTF(verName);
						dos.writeUTF(Channelcode);
						dos.writeUTF(mSerial);
						
						dos.writeUTF(dumpName);
						// Format 3 gzips the dump here; format 1 sends it raw.
						if(dumpVer > 1){
							ByteArrayOutputStream bosgz = new ByteArrayOutputStream();   
							GZIPOutputStream gzos = new GZIPOutputStream(bosgz);  
							gzos.write(dumpData);
							gzos.flush();   
							gzos.close();
							dumpData = bosgz.toByteArray();
						}
						dos.writeInt(dumpData.length);
						dos.write(dumpData);
						
						// The length counts the 4-byte version int too: 100 bytes of VM data are
						// announced as 104.
						dos.writeInt(vmData.length + 4);
						dos.writeInt(vmDataVersion);
						dos.write(vmData);
						
						dos.flush();
						dumpData = out.toByteArray();
						httpPost(dumpUrl,dumpData);
						Log.e("postDumpFile",projectname + " " + verName + " " + Channelcode);
						dos.close();
						out.close();
						}else{
							out.write('p');
							out.write('i');
							out.write('p');
							out.write('d');
							out.write('u');
							out.write('m');
							out.write('p');
							out.write('0');
							out.write('2');
							out.write(projectname.getBytes());
							out.write(verName.getBytes());
							out.write(Channelcode.getBytes());
							out.write(mSerial.getBytes());
							out.write(dumpName.getBytes());
							
							ByteArrayOutputStream bosgz = new ByteArrayOutputStream();   
							GZIPOutputStream gzos = new GZIPOutputStream(bosgz);  
							gzos.write(dumpData);
							gzos.flush();   
							gzos.close();
							dumpData = bosgz.toByteArray();
	
							// Shifts write the length big-endian, the same byte order as
							// DataOutputStream.writeInt: 0x00012345 becomes 00 01 23 45.
							int length = dumpData.length;
							out.write((length>>24)&0xff);
							out.write((length>>16)&0xff);
							out.write((length>>8)&0xff);
							out.write(length&0xff);

							out.write(dumpData);
							
							length = vmData.length + 4;
							out.write((length>>24)&0xff);
							out.write((length>>16)&0xff);
							out.write((length>>8)&0xff);
							out.write(length&0xff);
							
							out.write((vmDataVersion>>24)&0xff);
							out.write((vmDataVersion>>16)&0xff);
							out.write((vmDataVersion>>8)&0xff);
							out.write(vmDataVersion&0xff);
							
							out.write(vmData);
													
							dumpData = out.toByteArray();
							httpPost(dumpUrl + "_z",dumpData);
							out.close();
						}
					}else{
						randomFile.close();
					}
				}catch(Exception e){
					e.printStackTrace(); 
				}
			}
		}.start();
	}
	
	/**
	 * Raw offset from UTC in seconds, without daylight saving; for UTC+8 that is 28800000 ms /
	 * 1000 = 28800.
	 */
	public static int getTimeZoneSeconds(){
		TimeZone tz = TimeZone.getDefault();
		return tz.getRawOffset()/1000;
	}
}
