/*
 * Static wrappers over SoundPlayer that turn every failure into a fallback value instead of an
 * exception. Each method catches any Throwable, prints its stack trace and returns null, false or
 * 0, so a boolean true means only that the underlying call finished without throwing. Getter
 * results of 0 cannot be told apart from a real zero. The Async and Sync pairs differ only in
 * which SoundPlayer method they call, for example stopAsync versus stop.
 */
package com.tordetix.mango;

import com.tordetix.android.media.SoundPlayer;

public class SoundPlayerCallBack {
	/**
	 * Returns null when the SoundPlayer constructor throws, so callers have to check before
	 * passing the result to the other methods.
	 */
	public static SoundPlayer createSoundPlayer(String name) {
		SoundPlayer soundPlayer = null;
		try {
			soundPlayer = new SoundPlayer(name);
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return soundPlayer;
	}
	public static SoundPlayer createSoundPlayer2(String name) {
		SoundPlayer soundPlayer = null;
		try {
			// Same as createSoundPlayer except that 2 is passed as the constructor's second
			// argument.
			soundPlayer = new SoundPlayer(name,2);
			
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return soundPlayer;
	}

	public static boolean SoundPlay(SoundPlayer p, int v, boolean loop, int fds,
			int fid) {
		boolean result = false;
		try {
			// Unlike SoundPlaySync, a failure in setVolume here skips play entirely and the method
			// returns false.
			p.setVolume(v);
			p.play(loop);
			result = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return result;
	}

	public static void SoundSetVolume(SoundPlayer p, int v, int fds, int fid,
			int b) {
		try {
			p.setVolume(v);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static boolean SoundPause(SoundPlayer p) {
		boolean result = false;
		try {
			p.pause();
			result = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return result;
	}

	public static boolean SoundResume(SoundPlayer p) {
		boolean result = false;
		try {
			// Resuming restarts playback through playSync, passing the player's current looping
			// flag so a looping sound keeps looping.
			p.playSync(p.isLooping());
			result = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return result;
	}

	public static boolean SoundStop(SoundPlayer p) {
		boolean result = false;
		try {
			// Requests the stop asynchronously; SoundStopSync calls the blocking stop instead.
			p.stopAsync();
			result = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns 0 when getVolume throws.
	 */
	public static int SoundGetVolume(SoundPlayer p) {
		int v = 0;
		try {
			v = p.getVolume();
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return v;
	}

	public static void SoundClose(SoundPlayer p) {
		try {
			p.close();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static boolean SoundIsLooping(SoundPlayer p) {
		boolean isLoop = false;
		try {
			isLoop = p.isLooping();
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return isLoop;
	}

	public static boolean SoundIsPlaying(SoundPlayer p) {
		boolean isPlaying = false;
		try {
			isPlaying = p.isPlaying();
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return isPlaying;
	}

	public static void SoundReset(SoundPlayer p) {
		try {
			p.reset();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static void SoundSeekTo(SoundPlayer p, int msec) {
		try {
			p.seekTo(msec);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static int SoundGetCurrentPosition(SoundPlayer p) {
		int cp = 0;
		try {
			// Returns 0 when the position cannot be read.
			cp = p.getCurrentPosition();
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return cp;
	}

	public static int SoundGetDuration(SoundPlayer p) {
		int d = 0;
		try {
			d = p.getDuration();
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return d;
	}

	public static void SoundStopAll() {
		try {
			// Acts on the SoundPlayer class as a whole, so it needs no instance.
			SoundPlayer.stopAll();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static boolean SoundPlaySync(SoundPlayer p, int v, boolean loop,
			int fds, int fid) {
		// 音量设置失败不影响播放
		try {
			p.setVolume(v);
		} catch (Throwable th) {
		}
		try {
			p.playSync(loop);
		} catch (IllegalStateException e) {
			// 有时此出异常没办法，只能catch起来（外部不需要控制此异常）
			e.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
			// Only failures other than IllegalStateException are reported as false; a failed
			// volume change or an IllegalStateException still returns true.
			return false;
		}
		return true;
	}

	public static boolean SoundStopSync(SoundPlayer p) {
		boolean result = false;
		try {
			p.stop();
			result = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return result;
	}

	public static boolean SoundResumeSync(SoundPlayer p) {
		boolean result = false;
		try {
			p.playSync(p.isLooping());
			result = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return result;
	}

	public static boolean SoundPauseSync(SoundPlayer p) {
		boolean result = false;
		try {
			p.pause();
			result = true;
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return result;
	}

}
