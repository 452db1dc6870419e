/*
 * Wraps one Android MediaPlayer per sound file and mirrors its lifecycle in playerState (idle,
 * preparing, playing, paused), so that callers can play, pause, resume and stop without tracking
 * MediaPlayer's own state. Playing from idle prepares asynchronously, and onPrepared then either
 * starts the sound or, if a stop arrived meanwhile through pendingStop, tears the player down.
 * Stopping releases the MediaPlayer and builds a fresh one on a reopened stream, which leaves the
 * instance idle and ready to prepare again. Players that have been played are kept in the static
 * playerMrg list, which the static pauseAll, resumeAll and stopAll walk; its lock is shared by
 * play, playSync, close and the stop thread.
 */
package com.tordetix.android.media;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.tordetix.android.Platform;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {

	/**
	 * Values of playerState, kept here because MediaPlayer offers no getter for its own state.
	 */
	protected static final int PlayerStateIdle = 0;
	protected static final int PlayerStatePreparing = 1;
	protected static final int PlayerStatePlaying = 2;
	protected static final int PlayerStatePaused = 3;
	
	/**
	 * Players added by play and playSync, each at most once because of the contains check, and
	 * removed only by close; the list also serves as the lock those methods share.
	 */
	public static Vector<SoundPlayer> playerMrg = new Vector<SoundPlayer>();

	protected FileInputStream fis;

	public MediaPlayer mediaPlayer;
	protected File file;
	protected long playStartTime;
	/**
	 * Written from the caller's thread and from the MediaPlayer callbacks onCompletion, onError
	 * and onPrepared.
	 */
	protected int playerState=PlayerStateIdle;
	/**
	 * Set when stop or stopAsync arrives during a prepare; onPrepared reads it to discard the
	 * prepared player instead of starting it, and play, playSync, onError and onPrepared clear it.
	 */
	protected boolean pendingStop=false;
	/**
	 * Only the latest thread started by stopAsync is kept; waitForStop joins it.
	 */
	private Thread stopThread;
	
	public static boolean phoneCalling = false;
	public static boolean screenChangeOff = false;

	public static boolean allPaused = false;

	/**
	 * When false, play and playSync return without touching the player.
	 */
	public static boolean canPlay = true;

	public String soundName;
	
	/**
	 * The position last passed to the positional setVolume.
	 */
	public int x,y;

	/**
	 * If getFile returns null, opening the stream fails and the failure leaves this constructor
	 * wrapped in a RuntimeException.
	 */
	public SoundPlayer(String fileName) {
		file = getFile(fileName);
		this.soundName = fileName;
		try {
			fis = new FileInputStream(file);

			mediaPlayer = new MediaPlayer();
			// The player reads through the descriptor, so fis stays open for the player's life and
			// is closed only when the player is rebuilt or closed.
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(SoundPlayer.this);
		}catch (Exception e) {
			// A player without its file cannot play, so the caller is told instead of keeping it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Opens the file straight from the application's files directory, with no copy from packaged
	 * resources.
	 */
	public SoundPlayer(String fileName, int type) {
		soundName = MIDlet.DEFAULT_ACTIVITY.getApplicationContext().getFilesDir()
				.getAbsolutePath() +"/"+fileName;
		file = new File(soundName);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			fis = new FileInputStream(file);
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(SoundPlayer.this);
		}catch (Exception e) {
			// A player without its file cannot play, so the caller is told instead of keeping it.
			throw new RuntimeException(e);
		}
	}

	public void play(boolean loop) throws IllegalArgumentException,
	IllegalStateException, IOException {
		if(!canPlay)
			return;

		// Joined first so that a stop still running on its own thread cannot release the player
		// this call is about to start.
		waitForStop();
		synchronized (playerMrg) {
			// A play cancels an earlier stop request, as a second playSync does, so a prepare
			// still running after pause or stop starts when it is done.
			pendingStop=false;
			mediaPlayer.setLooping(loop);

			if (playerState == PlayerStateIdle) {
				try {
					playerState=PlayerStatePreparing;
					// Returns at once; on success the sound starts later in onPrepared.
					mediaPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					// Reached when the MediaPlayer refuses to prepare, as it does when it is
					// already prepared or has completed while playerState says idle; it is then
					// started directly.
					mediaPlayer.start();
					playerState=PlayerStatePlaying;
					playStartTime=System.currentTimeMillis();
				}
			} else if (playerState == PlayerStatePaused) {
				// A paused sound that does not loop restarts from the beginning, while a looping
				// one continues where it paused.
				if (!loop) mediaPlayer.seekTo(0);
				mediaPlayer.start();
				playerState=PlayerStatePlaying;
				playStartTime=System.currentTimeMillis();
			} else if (playerState == PlayerStatePlaying) {
				// playerState can still say playing after the sound ended, for example when the
				// player finished without onCompletion arriving; if the player is not actually
				// playing, or a sound that does not loop has passed its start time plus duration,
				// it is rebuilt and prepared again.
				if (!mediaPlayer.isPlaying() || (!mediaPlayer.isLooping() &&
					playStartTime+mediaPlayer.getDuration()<System.currentTimeMillis())) {
					// stop() rebuilds the player and sets it idle, so the prepare below runs on
					// the fresh instance. For example, a 2000 ms sound started at 10000 counts as
					// finished at any time after 12000.
					stop();
					try {
						playerState=PlayerStatePreparing;
						mediaPlayer.prepareAsync();
					} catch (IllegalStateException e) {
						mediaPlayer.start();
						playerState=PlayerStatePlaying;
						playStartTime=System.currentTimeMillis();
					}
				}
			}
			if (!playerMrg.contains(SoundPlayer.this)) playerMrg.add(SoundPlayer.this);
		}
	}

	/**
	 * A playing player is paused; a preparing one gets a stop request and is marked idle, so
	 * onPrepared will not start it.
	 */
	public static void pauseAll() {
		synchronized (playerMrg) {
			int size = playerMrg.size();
			for (int i = 0; i < size; i++) {
				playerMrg.elementAt(i).pause();
			}
		}
		allPaused = true;
	}

	public static void stopAll() {
		synchronized (playerMrg) {
			int size = playerMrg.size();
			for (int i = 0; i < size; i++) {
				playerMrg.elementAt(i).stop();
			}
		}
	}
	
	/**
	 * try to stop all background music 
	 */
	public static void stopAllMidi() {
		synchronized (playerMrg) {
			int size = playerMrg.size();
			for (int i = 0; i < size; i++) {
				// Chosen by the file name ending in "mid", so any name with that suffix matches.
				if(playerMrg.elementAt(i).file.getName().endsWith("mid")){
					playerMrg.elementAt(i).stop();
				}
			}
		}
	}

	public static void resumeAll() {
		synchronized (playerMrg) {
			int size = playerMrg.size();
			for (int i = 0; i < size; i++) {
				// resume() acts only on paused players; idle and playing ones are left as they
				// are.
				playerMrg.elementAt(i).resume();
			}
		}
		allPaused = false;
	}

	/**
	 * Returns the file under Platform.baseDir, copying the packaged resource bytes there first if
	 * it is absent; returns null when no resource is found or the copy fails.
	 */
	public File getFile(String fileName) {
		File dir = Platform.baseDir;
		File temp = new File(dir, fileName);
		FileOutputStream out = null;
		BufferedOutputStream bos = null;
		if (!temp.exists()) {
			try {
				// Looked up before the copy is created: findResource reads the files directory
				// first, where an empty copy would hide the packaged one.
				byte buf[] = Platform.findResource(fileName);
				if (buf == null) return null;
				temp.createNewFile();
				out = Platform.mainActivity.openFileOutput(fileName,
						Activity.MODE_PRIVATE);
				bos = new BufferedOutputStream(out);
				if (buf != null) {
					bos.write(buf, 0, buf.length);
					bos.flush();
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				temp.delete(); // a partial copy would pass for the sound later
				return null;
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return temp;
	}

	public void pause() {
		if (mediaPlayer==null) return;
		
		// A prepare cannot be interrupted, so it is flagged through stop() and marked idle;
		// onPrepared then leaves the prepared player unstarted.
		if (playerState==PlayerStatePlaying) {
			mediaPlayer.pause();
			playerState=PlayerStatePaused;
		} else if (playerState==PlayerStatePreparing) {
			stop();
			playerState=PlayerStateIdle;
		}
	}

	public void stop() {
		if (mediaPlayer==null) return;
		
		// A player that is preparing cannot be stopped yet, so the stop is deferred to onPrepared
		// through pendingStop.
		if (playerState==PlayerStatePreparing) {
			pendingStop=true;
		} else if (playerState!=PlayerStateIdle) {
			mediaPlayer.stop();
			// A released MediaPlayer cannot be used again, so a new one is built with the same
			// data source and listeners.
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			try {
				fis.close();
				fis = new FileInputStream(file);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnPreparedListener(SoundPlayer.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			playerState=PlayerStateIdle;
		}
	}
	
	/**
	 * Same result as stop, but the release and rebuild run off the caller's thread.
	 */
	public void stopAsync() {
		if (mediaPlayer==null) return;
		
		if (playerState==PlayerStatePreparing) {
			pendingStop=true;
		} else if (playerState!=PlayerStateIdle) {
			// Stop and release run on a separate thread, locked on playerMrg as play and playSync
			// are and on this instance as onPrepared is, so none of them uses the player while it
			// is released and replaced.
			Thread thr=new Thread() {
				public void run() {
					synchronized (playerMrg) {
						synchronized (SoundPlayer.this) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = new MediaPlayer();
							mediaPlayer.reset();
							try {
								fis.close();
								fis = new FileInputStream(file);
								mediaPlayer.setDataSource(fis.getFD());
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.setOnBufferingUpdateListener(SoundPlayer.this);
								mediaPlayer.setOnCompletionListener(SoundPlayer.this);
								mediaPlayer.setOnErrorListener(SoundPlayer.this);
								mediaPlayer.setOnPreparedListener(SoundPlayer.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
							playerState=PlayerStateIdle;
						}
					}
				}
			};
			stopThread=thr;
			thr.start();
		}
	}

	/**
	 * Waits for the stop that stopAsync runs on its own thread, so that a play or close right
	 * after it is not undone, or its player released twice, by that stop.
	 */
	private void waitForStop() {
		Thread thr=stopThread;
		try {
			// null before any stopAsync; joining a thread that has already finished returns at
			// once.
			if (thr!=null) thr.join();
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that callers can see it; the caller then goes on
			// without waiting any longer.
			Thread.currentThread().interrupt();
		}
	}

	public void resume() {
		if (mediaPlayer==null) return;
		
		if (playerState==PlayerStatePaused) {
			mediaPlayer.start();
			playerState=PlayerStatePlaying;
			playStartTime=System.currentTimeMillis();
		}
	}

	public boolean isLooping() {
		return mediaPlayer.isLooping();
	}

	/**
	 * Combines the mirrored state with a time check: a 3000 ms sound that does not loop, started
	 * at 5000, counts as playing only until 8000.
	 */
	public boolean isPlaying() {
		return playerState==PlayerStatePlaying && 
			mediaPlayer.isPlaying() && (mediaPlayer.isLooping() ||
			playStartTime+mediaPlayer.getDuration()>=System.currentTimeMillis());
	}

	public void reset() {
		mediaPlayer.reset();
	}

	public void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	/**
	 * Remembers the source position and lowers the volume with its distance from Platform's role
	 * position. Example: volume 80, role at (100,100), source at (40,20): dx 60, dy 80, distance
	 * 100, drop 50, so getRealVolume receives 30.
	 */
	public void setVolume(int volume,int x,int y) {
		this.x = x;
		this.y = y;
		int dx = Platform.getRoleX()-x;
		int dy = Platform.getRoleY()-y;
		int distance = (int)Math.sqrt(dx*dx+dy*dy);
		// One volume point is lost for every two units of distance.
		int volumeDrop = distance>>1;
		int v=getRealVolume(Math.max(volume-volumeDrop, 0)); // a negative gain is refused, not silent
		mediaPlayer.setVolume(v/(float)Platform.maxVolume, v/(float)Platform.maxVolume);
	}

	public void setVolume(int volume) {
		int v=getRealVolume(volume);
		// MediaPlayer takes a scalar from 0 to 1, so the stream level is divided by its maximum.
		mediaPlayer.setVolume(v/(float)Platform.maxVolume, v/(float)Platform.maxVolume);
	}

	/**
	 * Converts a percentage into stream steps, rounding up: with maxVolume 15 and volume 30,
	 * 450/100 gives 4 and the remainder 50 raises it to 5, which setVolume then passes on as 5/15.
	 */
	public int getRealVolume(int volume) {
		int realVolume;
		realVolume=Platform.maxVolume*volume/100;
		if (Platform.maxVolume*volume%100>0) realVolume++;
		return realVolume;
	}
	
	public int getVolume() {
		int index = Platform.audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Converts the other way, rounding down: step 5 of 15 gives 33.
		return index*100/Platform.maxVolume;
	}

	/**
	 * Afterwards mediaPlayer holds a released player, so this instance must not be played again.
	 */
	public void close() {
		waitForStop();
		synchronized (playerMrg) {
			mediaPlayer.stop();
			mediaPlayer.release();
			try {
				fis.close();
			} catch (Exception e) {}
			playerMrg.remove(this);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After a sound that does not loop finishes, the next play calls prepareAsync, which the
		// completed player refuses; the catch there starts it again from the beginning.
		playerState=PlayerStateIdle;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("SoundPlayer","onError "+soundName);
		playerState=PlayerStateIdle;
		pendingStop=false;
		// Returning false makes MediaPlayer also call onCompletion, which sets idle again.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Locked on this instance, as stopAsync's thread and playSync are, so the player is not
		// swapped while this runs.
		synchronized (SoundPlayer.this) {
			if (playerState==PlayerStatePreparing) {
				if (!pendingStop) {
					try {
						mediaPlayer.start();
						playerState=PlayerStatePlaying;
						playStartTime=System.currentTimeMillis();
					} catch (Throwable e) {
						// If the start fails, the player is treated as idle so that the next play
						// prepares it again.
						playerState=PlayerStateIdle;
					}
				} else {
					try {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
						mediaPlayer.reset();
					} catch (Throwable e) {
						e.printStackTrace();
					}							
					try {
						fis.close();
						fis = new FileInputStream(file);
						mediaPlayer.setDataSource(fis.getFD());
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setOnBufferingUpdateListener(SoundPlayer.this);
						mediaPlayer.setOnCompletionListener(SoundPlayer.this);
						mediaPlayer.setOnErrorListener(SoundPlayer.this);
						mediaPlayer.setOnPreparedListener(SoundPlayer.this);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					playerState=PlayerStateIdle;
					pendingStop=false;
				}
			} else {
				// pause() turned this prepare into idle; its stop request is dropped so that it
				// does not stop a later prepare.
				pendingStop=false;
			}
		}
	}
	
	/**
	 * Works as play does, but also holds this instance's lock, checks canPlay under both locks,
	 * falls back to idle if resuming a paused player fails, and clears a pending stop when called
	 * during a prepare.
	 */
	public void playSync(boolean loop) {
		waitForStop();
		synchronized (playerMrg) {
			synchronized (SoundPlayer.this) {
				if(!canPlay)
					return;

				mediaPlayer.setLooping(loop);

				if (playerState == PlayerStateIdle) {
					try {
						playerState=PlayerStatePreparing;
						mediaPlayer.prepareAsync();
					} catch (IllegalStateException e) {
						mediaPlayer.start();
						playerState=PlayerStatePlaying;
						playStartTime=System.currentTimeMillis();
					}
				} else if (playerState == PlayerStatePaused) {
					if (!loop) mediaPlayer.seekTo(0);
					try {
						mediaPlayer.start();
						playerState=PlayerStatePlaying;
						playStartTime=System.currentTimeMillis();
					} catch (Throwable e) {
						playerState=PlayerStateIdle;
					}
				} else if (playerState == PlayerStatePlaying) {
					if (!mediaPlayer.isPlaying() || (!mediaPlayer.isLooping() &&
						playStartTime+mediaPlayer.getDuration()<System.currentTimeMillis())) {
						stop();
						try {
							playerState=PlayerStatePreparing;
							mediaPlayer.prepareAsync();
						} catch (IllegalStateException e) {
							mediaPlayer.start();
							playerState=PlayerStatePlaying;
							playStartTime=System.currentTimeMillis();
						}
					}
				} else if (playerState == PlayerStatePreparing) {
					pendingStop=false;
				}
			}
			if (!playerMrg.contains(SoundPlayer.this)) playerMrg.add(SoundPlayer.this);
		}
	}
}
