/*
 * Plays game audio two ways: one looping MediaPlayer for background music, tracked by a ModStatus
 * state machine, and a SoundPool for short effects addressed by integer handles. Each Wav is
 * reachable by handle in mHandleMap and by SoundPool sample id in mSampleMap, so onLoadComplete
 * can mark it loaded and play it if playWav queued it in mSoundsToPlay. init must run before
 * loadWav; onPause releases the pool and pauses music, and onResume builds a new pool, restarts
 * music when the static flag is set and reloads every effect on a background thread while playWav
 * waits. Most methods lock this object, but playWav, onLoadComplete and the volume setters do not,
 * hence the synchronized map and set.
 */
package com.fenvalia.engine.jni;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CPJNISound implements OnPreparedListener, SoundPool.OnLoadCompleteListener {
	private String TAG = "Quillmark Engine";

	/**
	 * PREPARING while prepareAsync runs, WAITING_TO_PLAY when playMod came before preparation
	 * finished, STOPPED after freeMod.
	 */
	private enum ModStatus {
		STOPPED, PREPARING, WAITING_TO_PLAY, PREPARED, PLAYING, PAUSED;
	};

	private AssetManager mAssetManager = null;
	private SoundPool mSoundPool;
	volatile private boolean mSoundPaused = false;
	private MediaPlayer mModPlayer;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Wav> mHandleMap;
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Wav> mSampleMap;
	/**
	 * Sample ids requested by playWav before SoundPool finished loading them; onLoadComplete
	 * removes and plays them.
	 */
	private Set<Integer> mSoundsToPlay;

	/**
	 * Handles start at 1 and only increase, so a freed handle is never handed out again and -1 can
	 * mean failure.
	 */
	private int mNextHandle;

	/**
	 * Set before the reload thread starts and cleared by it under the lock, so playWav knows to
	 * wait.
	 */
	volatile private boolean mReloadingSounds = false;

	private float mWavVolume = 0.99f;
	private float mModVolume = 0.99f;

	private ModStatus mModStatus = ModStatus.STOPPED;

	private class Wav {
		public int sampleId = 0;
		public int streamId = 0;
		public String fileName;
		public boolean loaded = false;
	}

	/**
	 * Static, so all instances share it; playMod refuses to start music while it is false.
	 */
	private static boolean mMusicFlag = false;

	public static boolean getMusicFlag() {
		return mMusicFlag;
	}

	public static void setMusicFlag(boolean flag) {
		mMusicFlag = flag;
	}

	CPJNISound(AssetManager assetManager) {
		mNextHandle = 1;
		mHandleMap = new HashMap<>();
		mSampleMap = Collections.synchronizedMap(new HashMap<>());
		mSoundsToPlay = Collections.synchronizedSet(new HashSet<>());
		mAssetManager = assetManager;
	}

	
	/**
	 * Waits 250 ms on a new thread, then on the UI thread starts music only if the same player is
	 * still current and sound has not been paused meanwhile.
	 */
	private void playModAsync() {
		final CPJNISound that = this;
		final MediaPlayer mp = mModPlayer;

		final Activity activity = CPJNILib.getActivity();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(250);
				}catch(InterruptedException e) {}

				activity.runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								synchronized(that) {
									if(mp == mModPlayer && !mSoundPaused) {
										playMod();
									}
								}
							}
						});
			}
		};
		new Thread(task).start();
	}

	/**
	 * Reloads every registered effect into the current pool on a new thread that holds this
	 * object's lock throughout; onResume holds the lock when starting it, so the reload begins
	 * only after onResume returns.
	 */
	private void reloadSoundsAsync() {
		mReloadingSounds = true;

		final CPJNISound that = this;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized(that) {
					Collection<Wav> list = mHandleMap.values();
					for(Wav wav : list) {
						try {
							AssetFileDescriptor sfxDescriptor = mAssetManager.openFd(wav.fileName);
							wav.sampleId = mSoundPool.load(sfxDescriptor, 1);
							// The new sample counts as unloaded until onLoadComplete reports it,
							// and the old stream id belonged to the released pool.
							wav.loaded = false;
							wav.streamId = 0;
							mSampleMap.put(wav.sampleId, wav);
							sfxDescriptor.close();
						} catch(Exception e) {
							// Logs only the name after the last slash: "sfx/boom.wav" gives index
							// 3, so substring(4) is "boom.wav"; with no slash, -1 + 1 = 0 keeps
							// the whole name.
							int i = wav.fileName.lastIndexOf("/");
							i = Math.min(i + 1, wav.fileName.length());
							Log.e(TAG, "Unable to re-load " + wav.fileName.substring(i));
						}
					}
					mReloadingSounds = false;
					// Wakes playWav callers blocked in wait() on this object.
					that.notifyAll();
				}
			}
		};
		new Thread(task).start();
	}

	@Override
	public void finalize() {
		if (null != mSoundPool) {
			mSoundPool.release();
		}
		mSoundPool = null;

		if (null != mModPlayer) {
			mModPlayer.release();
		}
		mModPlayer = null;
	}

	synchronized public boolean freeMod() {
		boolean ok = false;
		if (null == mModPlayer) {
			ok = false;
		} else {
			mModPlayer.reset();
			mModStatus = ModStatus.STOPPED;
			ok = true;
		}
		return ok;
	}

	/**
	 * Returns SoundPool.unload's result; the handle and sample entries are removed whatever it
	 * returns.
	 */
	synchronized public boolean freeWav(int w) {
		Wav wav = mHandleMap.get(w);
		boolean ok = false;
		if (null != mSoundPool && null != wav) {
			mSoundPool.stop(wav.streamId);
			ok = mSoundPool.unload(wav.sampleId);
		}
		mHandleMap.remove(w); // delete even if Android fails to unload it
		if (null != wav) {
			mSampleMap.remove(wav.sampleId);
		}
		return ok;
	}

	synchronized public void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes attributes = new AudioAttributes.Builder()
	    			.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
	 
	    	mSoundPool = new SoundPool.Builder()
					.setAudioAttributes(attributes)
					.setMaxStreams(16) // simultaneous sounds
					.build();
		} else {
			mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		}
		mSoundPool.setOnLoadCompleteListener(this);
	}

	synchronized public boolean loadMod(String name) {
		try {
			// Open an asset file
			AssetFileDescriptor descriptor = mAssetManager.openFd(name);

			if (mModPlayer == null) {
				mModPlayer = new MediaPlayer();
			} else {
				mModPlayer.reset();
			}

			// Offset and length select just this asset's bytes within the file the descriptor
			// refers to.
			mModPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			mModPlayer.setOnPreparedListener(this);
			mModStatus = ModStatus.PREPARING;
			// Preparation completes later in onPrepared; a playMod call before then only moves the
			// status to WAITING_TO_PLAY.
			mModPlayer.prepareAsync();
			mModPlayer.setLooping(true);
			mModPlayer.setVolume(mModVolume, mModVolume);
			return true;

		} catch (IOException e) {
			Log.e(TAG, "loadMod failed with : " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, "loadMod failed with : " + e.getMessage());
			mModPlayer.reset();
		}
		return false;
	}

	synchronized public int loadWav(String fileName) {
		int ret = -1;

		if(mSoundPool == null) {
			Log.e(TAG, "Failed to load wav: sound pool is null.");
			return ret;
		}

		Wav wav = new Wav();
		try {
			// sfx files are named .caf, but may have been converted to .wav
			fileName = fileName.replaceAll("caf$", "wav");
			// E.g. "sfx/hit.caf" becomes "sfx/hit.wav"; if that cannot be opened or loaded,
			// "sfx/hit.ogg" is tried next.
			AssetFileDescriptor sfxDescriptor = mAssetManager.openFd(fileName);
			wav.sampleId = mSoundPool.load(sfxDescriptor, 1);
			wav.fileName = fileName;
			sfxDescriptor.close();
		} catch (Exception e) {
			// replace wav with ogg and try again
			String oggFile = fileName.replaceAll("wav$", "ogg");
			AssetFileDescriptor sfxDescriptor;

			try {
				sfxDescriptor = mAssetManager.openFd(oggFile);
			} catch (IOException ee) {
				Log.e(TAG, "Error loading file: " + e.getMessage());
				return -1;
			}
			wav.sampleId = mSoundPool.load(sfxDescriptor, 1);
			wav.fileName = oggFile;

			try {
				sfxDescriptor.close();
			} catch (IOException err) {
				Log.e(TAG, "Error closing sfx file descriptor.");
				err.printStackTrace();
			}
		}

		// Handles are issued in order: the first successful call returns 1 and the next returns 2.
		ret = mNextHandle;
		mNextHandle++;

		mHandleMap.put(ret, wav);
		mSampleMap.put(wav.sampleId, wav);
		return ret;
	}

	public void modVolume(int volume) {
		// Maps 0–100 to 0.0–1.0, e.g. 50 gives 0.5.
		mModVolume = (float) (volume / 100.0);
		if (mModPlayer != null) {
			mModPlayer.setVolume(mModVolume, mModVolume);
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// if the wav was due to play on load complete... so play it
		int stream = 0;
		// remove is true only if playWav queued this sample, and status 0 means the load
		// succeeded; a stream id of 0 means nothing was played.
		if(mSoundsToPlay.remove(sampleId) && !mSoundPaused && (status == 0)) {
			stream = soundPool.play(sampleId, mWavVolume, mWavVolume, 1, 0, 1.0f);
		}

		// mark wav as loaded
		Wav wav = mSampleMap.get(sampleId);
		if(wav != null) {
			wav.loaded = true;
			wav.streamId = stream;
		}
	}

	/**
	 * Queued effects are dropped and the pool is released, so loadWav and playWav fail until
	 * onResume creates a new pool.
	 */
	synchronized public void onPause() {
		mSoundPaused = true;
		mSoundsToPlay.clear();
		stopMod();
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		synchronized (this) {
			if (mp != mModPlayer) {
				return; // ignore callbacks from a player that is no longer current
			}
			// A finished preparation either waits for playMod or, if playMod already asked, starts
			// playback now.
			if (mModStatus == ModStatus.PREPARING) {
				mModStatus = ModStatus.PREPARED;
			} else if (mModStatus == ModStatus.WAITING_TO_PLAY) {
				try {
					mp.start();
					mModStatus = ModStatus.PLAYING;
				} catch (IllegalStateException e) {
					Log.e(TAG, "MediaPlayer.start() threw IllegalStateException:" + e.getMessage());
				}
			}
		}
	}

	synchronized public void onResume() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(this);
		// Sample ids from the released pool mean nothing to the new one; reloadSoundsAsync fills
		// the map again.
		mSampleMap.clear();
		final Activity activity = CPJNILib.getActivity();
		if (mMusicFlag && activity != null) {
			if (mModPlayer != null) {
				boolean locked = ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

				if(locked) {
					// while the keyguard is shown, start the music after a short delay
					playModAsync();
				} else {
					playMod();
				}
			}
		}
		reloadSoundsAsync();
		mSoundPaused = false;
	}

	synchronized public boolean playMod() {
		if (null == mModPlayer) {
			return false;
		}
		if(!mMusicFlag) {
			return false;
		}
		try {
			if (mModStatus == ModStatus.PREPARING) {
				mModStatus = ModStatus.WAITING_TO_PLAY;
			} else if (mModStatus == ModStatus.PREPARED) {
				mModPlayer.start();
				mModStatus = ModStatus.PLAYING;
			} else if (mModStatus == ModStatus.STOPPED) {
				try {
					mModPlayer.prepare();
					mModStatus = ModStatus.PREPARED;
					mModPlayer.start();
					mModStatus = ModStatus.PLAYING;
				} catch (IOException e) {
					Log.e(TAG, "playMod failed with : " + e.getMessage());
					return false;
				}
			} else if (mModStatus == ModStatus.PAUSED) {
				mModPlayer.start();
				mModStatus = ModStatus.PLAYING;
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "playMod failed with : " + e.getMessage());
			return false;
		}
		return true;
	}

	public boolean playWav(int index) {
		if (null == mSoundPool) {
			Log.e(TAG, "Failed to play wav: SoundPool is NULL");
			return false;
		}

		if (mSoundPaused) {
			Log.e(TAG, "Failed to play wav: app is not resumed");
			return false;
		}

		// wait for the reload thread to release the lock
		if (mReloadingSounds) {
			// wait() gives up the monitor, so the reload thread can take it even if this thread
			// entered first, and its notifyAll ends the wait.
			synchronized (this) {
				// An interrupt ends the wait early, and playback is attempted anyway.
				while (mReloadingSounds) {
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}
				Log.v(TAG, "Waited for sounds to finish reloading...");
			}
		}

		Wav wav = mHandleMap.get(index);
		if(wav == null) {
			return false;
		}

		// A sample still loading is queued and reported as success; onLoadComplete starts it if
		// sound is not paused by then.
		if(!wav.loaded) {
			mSoundsToPlay.add(wav.sampleId);
			return true;
		}

		int stream = 0;
		if ((mSoundPool != null) && !mSoundPaused) {
			stream = mSoundPool.play(wav.sampleId, mWavVolume, mWavVolume, 1, 0, 1.0f);
			wav.streamId = stream;
		}

		// SoundPool.play returns 0 when it could not start a stream.
		if (stream != 0) {
			return true;
		} else {
			Log.e(TAG, "Failed to play wav");
			return false;
		}
	}

	synchronized public boolean stopMod() {
		if (null == mModPlayer) {
			return false;
		}
		if (mModStatus == ModStatus.WAITING_TO_PLAY) {
			// prepareAsync is still pending; go back to PREPARING so the
			// player does not start once it has prepared.
			mModStatus = ModStatus.PREPARING;
		} else if (mModStatus == ModStatus.PLAYING) {
			try {
				mModPlayer.pause();
				mModStatus = ModStatus.PAUSED;
			} catch (IllegalStateException e) {
				Log.e(TAG, "playMod failed with : " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	public void wavVolume(int volume) {
		// Kept below 1.0: 100 becomes 0.99, while 50 stays 0.5.
		mWavVolume = (float) (volume / 100.0);
		if(mWavVolume >= 1.0) {
			mWavVolume = 0.99f;
		}
	}
}
