package com.tordetix.mango;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.tordetix.android.Platform;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Loads short effects into one shared SoundPool, keyed by file name; loading, unloading and
 * playing are handed to Platform.invoke.
 */
public class SoundPoolCallBack {

	public static HashMap<String, Integer>soundPoolHash = new HashMap<String, Integer>();   //声音id与名称的map
	private static int soundMaxCount = 12;
	/**
	 * At most 12 streams play at once.
	 */
	private static SoundPool soundPool = new SoundPool(soundMaxCount,AudioManager.STREAM_MUSIC,5);  
	
	public static void createSoundEffect(String s){
		final String name = s;
		Platform.invoke(new Runnable() {
			public void run() {
			  // Names already stored are skipped; checked here, after the unloads and loads queued
			  // before this one. getFile copies the resource out when the file is absent; null
			  // means the resource could not be found or written.
			  if(!soundPoolHash.containsKey(name) && SoundPoolCallBack.getFile(name) != null){   //取数据包放入系统目录下
				try {
				    int sound = soundPool.load(SoundPoolCallBack.getFile(name).getPath(),1);    //将该文件放入音效播放池，并获取id
					// The id is stored even before SoundPool finishes decoding, so an early play
					// may be silent.
					soundPoolHash.put(name,sound);      //是将音效的id方式map中
				} catch (Exception e) {
					e.printStackTrace();
				}
			  }
			}
			
		});
	}
	
	public static boolean unLoadSoundEffect(String s){
		final String name = s;
		Platform.invoke(new Runnable() {
			@Override
			public void run() {
				try {
					if(soundPoolHash.containsKey(name)){
						 // The entry is dropped with the sound, so createSoundEffect loads it again.
						 int srcId = soundPoolHash.remove(name);
						 soundPool.unload(srcId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Always returns true because the unload runs later.
		return true;
	}	
	public static HashMap<String, Integer>getSoundPoolHash(){
		return soundPoolHash;
	}
	
	public static int playSoundEffect(String s){
		final String name = s;
		
		if(soundPoolHash == null){
			return -1;
		}
		Platform.invoke(new Runnable() {
			@Override
			public void run() {
				try {
					if(soundPoolHash.containsKey(name)){
						 int srcId = soundPoolHash.get(name);
						 soundPool.play(srcId,1,1,0,0,1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Always returns 1 once the play is queued, whether or not the name is loaded.
		return 1;
	}
	
	public static File getFile(String fileName) {
		File temp = new File(Platform.baseDir, fileName);
		if (!temp.exists()) {
			byte[] buf;
			FileOutputStream os = null;
			BufferedOutputStream bos = null;
			try {
				// Looked up before openFileOutput creates the copy, which findResource would read
				// first.
				buf = Platform.findResource(fileName);
				if (buf == null) return null;
				os = Platform.mainActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
				bos = new BufferedOutputStream(os);
				if (buf != null) {
					bos.write(buf, 0, buf.length);
					bos.flush();
				} else {
					// Returning from try still runs the finally block, so both streams are closed.
					return null;
				}
			} catch (java.lang.Exception e) {
				e.printStackTrace();
				temp.delete(); // a partial copy would pass for the sound later
				return null;
			} finally {
				try {
					if (bos != null)
						bos.close();
					if (os != null)
						os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return temp;
	}	
}
