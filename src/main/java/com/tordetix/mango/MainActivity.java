/*
 * Starts the game. On the first run, detected by client.data missing from the files directory,
 * onCreate reads the file index client.data from the classpath into localTable. It then copies
 * each listed file, renamed by getLocalName, and finally client.data itself into that directory.
 * initialization builds the view for the chosen mode, which becomes the content view. Key and
 * touch events are forwarded to NDKMain once NDKMain.ready is set.
 */
package com.tordetix.mango;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.tordetix.mango.ndk.NDKMain;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MainActivity extends Activity {
	
	private boolean IsOpenGLMode = true;
	private GameView mGameView = null;
	private GameSurfaceView mGameSurfaceView = null;
	/**
	 * This field is public and static so other classes can reach the GL view; it is set only in
	 * OpenGL mode.
	 */
	public static GameGLSurfaceView mGameGLSurfaceView = null;
	
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
    /**
     * Maps each file name in client.data to its CRC as an Integer. loadLocalTable fills it, and
     * copyEssentialFilesTo reads its keys.
     */
    private Hashtable localTable = new Hashtable();
    
	private String mLocalDataPath = "" ;
	private String mCellPhoneIMEI = "";// 手机 IMEI
	
	private EditText aEditText  ;
	
    
	
	 //刷新
    public void refreshScreen()
    {
    	// The GameView branch only queues a redraw. The SurfaceView branch runs a whole frame,
    	// gmainloop and Draw, synchronously on the calling thread.
    	if(mGameView != null)
   	    {
    		mGameView.postInvalidate();
    	}
    	
    	if(mGameSurfaceView != null)
   	    {
    		mGameSurfaceView.gameSurfaceViewInvalidate();
    	}
    }
	
    public void onCreate(Bundle savedInstanceState) {     
    	super.onCreate(savedInstanceState);
    	mLocalDataPath = getFilesDir().getAbsolutePath();
    	// copyEssentialFilesTo writes client.data last, so if copying is cut short the file is
    	// still missing and the next start copies everything again.
    	if (isVirgin()) {
    		loadLocalTable();
    		copyEssentialFilesTo(mLocalDataPath);
    	}
    	initialization();
    	// initialization builds only the view that matches IsOpenGLMode, so this picks the one
    	// that exists.
    	setContentView(IsOpenGLMode ? mGameGLSurfaceView : mGameSurfaceView);
    } 
    
    /*
     * 初始化屏幕分辨率参数和绘图对象，读取手机 IMEI
     * */
    private void initialization()
    {
    	WindowManager windowManager =getWindowManager() ; 
        Display display = windowManager.getDefaultDisplay(); 
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight(); 
        
        // This bitmap is fixed at 240 by 320 pixels, while the other two views take the display
        // size.
        mGameView = new GameView(this,240,320); 
        mGameView.setFocusable(true);
        
        if(IsOpenGLMode)
        {
        	mGameGLSurfaceView = new GameGLSurfaceView(this, mScreenWidth, mScreenHeight);
        }
        else
        {
            mGameSurfaceView = new GameSurfaceView(this, mScreenWidth, mScreenHeight);
        }
        
        TelephonyManager tm = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);       
        mCellPhoneIMEI = tm.getDeviceId();
    }
    
    @Override 
    public void onDestroy() 
    { 
        super.onDestroy();
        Log.e("text", "destroy");
    } 
    
 
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The range KEYCODE_0 to KEYCODE_DPAD_CENTER covers the digit, star, pound and D-pad keys.
		// These return true even when NDKMain is not ready, so the system never handles them,
		// while keys outside the range, such as Back, go to the default handler.
		boolean flag = false;
		//按键转码并处理
		if((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_DPAD_CENTER))
		{
			if(NDKMain.ready)
			{
				// 0 marks a press; onKeyUp sends 1 for the same key code.
				NDKMain.WndKeyEventProc(keyCode, 0);
			}
				
			flag = true;
		}else
			flag = super.onKeyDown(keyCode, event);
		
		return flag;
	}
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		//按键转码并处理
		if((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_DPAD_CENTER))
		{
			if(NDKMain.ready)
			{
				NDKMain.WndKeyEventProc(keyCode, 1);
			}
				
			flag = true;
		}else
			flag = super.onKeyUp(keyCode, event);
		
		return flag;
	}
	


	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		//获取X，Y坐标
		float x = event.getX();
		float y = event.getY();
		
		// Down, up and move map to 0, 1 and 2, and other actions such as cancel send nothing. The
		// casts truncate coordinates toward zero, so 12.9 becomes 12.
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				//此处实现点下操作把鼠标事件与底层触屏事件对接
				//本地方法转到JNI底层
				if(NDKMain.ready)
				{
					NDKMain.WndTouchEventProc((int)x, (int)y, 0);
				}
				
				break;
			case MotionEvent.ACTION_UP:
				if(NDKMain.ready)
				{
					NDKMain.WndTouchEventProc((int)x, (int)y, 1);
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if(NDKMain.ready)
				{
					NDKMain.WndTouchEventProc((int)x, (int)y, 2);
				}
				
				break;
		}
		
		// Returning true for every action keeps the later move and up events of a gesture coming
		// to this method.
		return true;
	}
	
	
	
    // 是不是首次运行
    private boolean isVirgin() 
    {
    	// Only existence is checked, so a client.data of any content, even an empty one, counts as
    	// a finished copy.
    	File essentialListFile = new File( mLocalDataPath, GlobalVar.ESSENTIAL_FILE_LIST);
    	if (!essentialListFile.exists()) 
    		return true;
 
    	return false;
    	
 
    }
    
    
    // 文件拷贝
    private void CopyAssets(String assetDir, String dir) 
    {  
    	String[] files;  
    	AssetManager assetManager = this.getResources().getAssets(); 
    	try 
    	{  
    		// If the listing throws, the method returns without copying anything.
    		files = assetManager.list(assetDir);  
    	} catch (IOException e) 
    	{  
    		return;  
    	}
 
    	// 数据文件写入到目标目录
    	File mWorkingPath = new File(dir);  
 
    	if (!mWorkingPath.exists())  
    	{	  
    		if (!mWorkingPath.mkdirs())  
    			Log.e("--CopyAssets--", "cannot create directory.");  	
    	}
 
    	// dir must end with a slash, because child paths are built by string concatenation. With
    	// assetDir "" and dir "/d/", entry "maps" recurses with "maps" and "/d/maps/", and a file
    	// "a.etf" inside it is written as "/d/maps/a.etf.gz".
    	for(int i = 0; i < files.length; i++)  
    	{  
    		// Errors are caught per entry, so one failed file does not stop the rest of the
    		// listing.
    		try{  
 
    			String fileName = files[i]; 
    			
    			// 认为有后缀的为文件，注意路径名不能带点
    			if(fileName.contains(".")) 
    			{
    				String newFileName = fileName;
    				// ETF 文件拷贝后加上 .gz 后缀
    				if (newFileName.endsWith(".etf")) {
    					newFileName += ".gz";
    				}
    				
    				File outFile = new File(mWorkingPath, newFileName);
    				
    				// delete old files
    				if (outFile.exists())  {
    					// If delete fails, FileOutputStream still truncates the existing file
    					// before writing.
    					outFile.delete();
    				}
 
    				InputStream in;  
    				if(assetDir.length() != 0) 
    				  	in = getAssets().open(assetDir+"/"+fileName);  
    				else  
    				  	in = getAssets().open(fileName);
 
    				// Both streams are closed even if a read or write throws. The loop ends when
    				// read returns -1 at the end of the stream.
    				try (in; OutputStream out = new FileOutputStream(outFile)) {
    					byte[] buf = new byte[1024]; 
    					int len;  
    					while ((len = in.read(buf)) > 0) 
    					{  
    						out.write(buf,0,len);  
    					}
    				}
    			} 
    			else
    			{
    				if (assetDir.length() == 0)
    					CopyAssets(fileName, dir + fileName +"/");  
    				else  
    					CopyAssets(assetDir+"/"+fileName, dir+fileName+"/");  
    			}
    		}
    		catch (FileNotFoundException e) 
    		{  
    			e.printStackTrace();  
    		}   
    		catch (IOException e) 
    		{  
    			e.printStackTrace();  
    		}
    	}  
    }
    
    
    private void modifyAuthority(){
    	
    	try {
			// exec runs no shell to expand a wildcard, so each file is named in its own argument list.
			File[] files = new File("/data/data/com.tordetix.mango/files").listFiles();
			// listFiles returns null when the directory is missing or unreadable, and the null
			// check then ends the loop without running anything.
			for (int i = 0; files != null && i < files.length; i++) {
				// exec starts each chmod as a separate process and returns without waiting for it
				// to finish.
				Runtime.getRuntime().exec(new String[] {"chmod", "666", files[i].getPath()});
			}
			
		} catch (IOException e) {
			Log.i("dev", "chmod fail!!!!");
			e.printStackTrace();
			
		}
	
    }
    
	private void loadLocalTable() {
		// Clearing first makes a repeated call replace the table rather than merge into it.
		localTable.clear();

		byte[] clientData = loadLocalResource(GlobalVar.ESSENTIAL_FILE_LIST);
		ByteArrayInputStream bis = new ByteArrayInputStream(clientData);
		DataInputStream dis = new DataInputStream(bis);
		
		try {
			// The index is a 4-byte count followed by that many entries. Each entry is a name with
			// a 2-byte byte-length prefix, a 4-byte CRC and a 4-byte timestamp, all big-endian as
			// DataInputStream reads them.
			int count = dis.readInt();
			
			for (int i = 0; i < count; i++) {
				String name = readUTF(dis);
				
				int crc = dis.readInt();
				// The timestamp is read only to move the stream past it.
				int timeStamp = dis.readInt();

				localTable.put(name, new Integer(crc));
			}
		} catch (Exception e) {
			// A truncated or malformed index stops parsing but keeps the entries added before the
			// error.
			e.printStackTrace();
		}
	}
    
	/*
	 * 读取 modified UTF-8 编码的字符串
	 * */
	public static final String readUTF(DataInputStream in) throws IOException {
		// utflen counts bytes, not chars. Each char takes at least one byte, so a char array of
		// that size is always large enough.
		int utflen = in.readUnsignedShort();
		byte[] bytearr = new byte[utflen];
		char[] chararr = new char[utflen];

		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;

		in.readFully(bytearr, 0, utflen);

		// This first loop copies plain ASCII bytes directly and hands over to the general loop at
		// the first byte above 127.
		while (count < utflen) {
			c = (int) bytearr[count] & 0xff;
			if (c > 127){
				break;
			}
			
			count++;
			chararr[chararr_count++] = (char) c;
		}

		while (count < utflen) {
			c = (int) bytearr[count] & 0xff;
			// The top four bits of the lead byte choose how many bytes form this char.
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				/* 0xxxxxxx */
				count++;
				chararr[chararr_count++] = (char) c;
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				/* 110x xxxx 10xx xxxx */
				count += 2;
				// Checking count after advancing catches a lead byte whose continuation bytes
				// would run past the end of the buffer.
				if (count > utflen){
					throw new UTFDataFormatException("malformed input: partial character at end");
				}
				
				char2 = (int) bytearr[count - 1];
				if ((char2 & 0xC0) != 0x80){
					throw new UTFDataFormatException("malformed input around byte " + count);
				}
				
				// For example, bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
				chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
				break;
			case 14:
				/* 1110 xxxx 10xx xxxx 10xx xxxx */
				count += 3;
				if (count > utflen){
					throw new UTFDataFormatException("malformed input: partial character at end");
				}
				
				char2 = (int) bytearr[count - 2];
				char3 = (int) bytearr[count - 1];
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)){
					throw new UTFDataFormatException("malformed input around byte " + (count - 1));
				}
				
				// For example, bytes E4 B8 AD give (0x4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
				chararr[chararr_count++] = (char) (((c & 0x0F) << 12)
						| ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
				break;
			// Lead bytes 0xF0 and above are rejected, since this format has no 4-byte form.
			default:
				/* 1111 xxxx */
				throw new UTFDataFormatException("malformed input around byte " + count);
			}
		}
		/*
		 * The number of chars produced may be less than utflen
		 */
		return new String(chararr, 0, chararr_count);
	}
    	
	/**
	 * The name is looked up at the classpath root, so it must be packaged as a Java resource, not
	 * an Android asset. The method returns null when the resource is missing or reading throws.
	 */
	public byte[] loadLocalResource(String name) {
		byte[] result = null;

		boolean native_flag = false;
		InputStream is = null;
		
		try {
			// read local (mobile native branch's resources)
			if (native_flag == false && is == null) {			
				is = getClass().getResourceAsStream("/" + name);
			}

			if (is != null) {
				result = ResManager.getBytesFromInput(is);				
			}

			if (result == null) {
				Log.e("--loadLocalResource--", "Res.loadLocalResource() miss local resource:" + name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally 	{
			// The stream is closed on every path, and any error from close is ignored.
			if (is != null){
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
		
		return result;
	}
    
	// 内部资源名字
	private static String getLocalName(String fileName){
		// For example, with uiMode "Android", "abc.etf" becomes "abc_Android.etf.gz"; names
		// without the .etf ending are returned unchanged.
		if (fileName.endsWith(GlobalVar.POSTFIX_ETF)) {
			fileName = fileName.substring(0,(fileName.length() - GlobalVar.POSTFIX_ETF.length())) + "_"+ GlobalVar.getUIModel()+ ".etf.gz";
		}
		return fileName;
	}
    
	private void copyEssentialFilesTo(String workingPath) {
		File mWorkingPath = new File( workingPath);
		
		if (!mWorkingPath.exists()) {
			if (!mWorkingPath.mkdirs()) {
				Log.e("--CopyAssets--", "cannot create directory.");
			}
		}

		// Hashtable enumeration order is unspecified, so the listed files are copied in no fixed
		// order.
		Enumeration em = localTable.keys();
		while (em.hasMoreElements()) {
			String name = getLocalName((String) em.nextElement());
			copyPackageFileTo(name, workingPath);
		}
		
		// 另外拷贝客户端数据文件
		copyPackageFileTo(GlobalVar.ESSENTIAL_FILE_LIST, workingPath);
	}
    
	public void copyPackageFileTo(String originFileName, String workingPath) {
		try {
			// A missing resource creates no output file.
			InputStream in = getClass().getResourceAsStream("/" + originFileName);
			if (in == null) {
				return;
			}

			// The resource name is reused as the output name, so a name containing slashes needs
			// those directories to exist already.
			File outFile = new File(workingPath, originFileName);

			// delete old files
			if (outFile.exists()) {
				outFile.delete();
			}
			try (in; OutputStream out = new FileOutputStream(outFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    // 拷贝文件并重新命名
	public void copyPackageFileToDirAndRename(String originFileName, String workingPath, String newFileName) {
		try {
			InputStream in = getClass().getResourceAsStream("/" + originFileName);
			if (in == null) {
				return;
			}

			// This works like copyPackageFileTo, except the copy is written under newFileName
			// instead of the resource name.
			File outFile = new File(workingPath, newFileName);

			// delete old files
			if (outFile.exists()) {
				outFile.delete();
			}
			try (in; OutputStream out = new FileOutputStream(outFile)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
