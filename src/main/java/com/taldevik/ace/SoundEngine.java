/*
 * Singleton that owns one MediaPlayer per named sound, kept in a music map and an effects map, and
 * holds the music and effects volumes and the turn-start alert flags in memory and in
 * "AceUserData" preferences. createInstance builds it once, loading every player and the saved
 * settings; until then getInstance returns null. play looks a name up in the effects map first,
 * then music. The delayed variant shares one static Handler and Runnable, so a new delayed request
 * replaces the pending one. stop either halts at once or fades the volume over a duration,
 * re-posting itself every 100 ms through DelayStopTask, then restores the starting volume.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

/**
 * For handling all of the audio that takes place in the game, wraps up MediaPlayer and handles volume settings
 *
 */
public class SoundEngine
{
	/**
	 * Set only by createInstance and never reset.
	 */
	private static SoundEngine mSoundEngine = null;
	
	/**
	 * Looked up by play and stop before mMusic, so a name present in both maps resolves to the
	 * effect.
	 */
	private HashMap<String, MediaPlayer> mSounds;
	private HashMap<String, MediaPlayer> mMusic;
	
	/**
	 * Also the volume a finished fade restores for music players; mSfxVolume plays the same role
	 * for effects.
	 */
	private float mMusicVolume;
	private float mSfxVolume;
	private boolean mVibrateOnTurnStart;
	private boolean mSoundOnTurnStart;
	private Context mContext;
	
	/**
	 * These three are static and shared by all callers, so only one delayed sound can be pending.
	 * The Runnable reads mDelayedSound when it fires, so the latest name wins.
	 */
	private static Handler mDelayedHandler;
	private static Runnable mDelayedRunnable;
	private static String mDelayedSound;
	
	
	/**
	 * Snapshot of one fade: start time and length in milliseconds, plus the volume to scale down
	 * from and restore.
	 */
	protected class MediaPlayerStopData
	{
		public long startTime;
		public long duration;
		public float initialVolume;
		public String playerName;
		
		public MediaPlayerStopData(String name, long startTime, long duration, float initialVolume)
		{
			this.startTime = startTime;
			this.duration = duration;
			this.initialVolume = initialVolume;
			this.playerName = name;
		}
	}
	
	/**
	 * One tick of a fade; continueStop posts a new one every 100 ms until the duration has passed.
	 */
	protected class DelayStopTask implements Runnable
	{
		private MediaPlayer mPlayer;
		private MediaPlayerStopData mStopData;
		
		public DelayStopTask(MediaPlayer playerToStop, MediaPlayerStopData stopData)
		{
			mPlayer = playerToStop;
			mStopData = stopData;
		}
		
		@Override
		public void run() {
			continueStop(mPlayer, mStopData);
		}
	}
	
	/**
	 * Leaves the context and both maps null; createInstance uses only the Context constructor.
	 */
	private SoundEngine()
	{
	}
	
	/**
	 * Players are created right away, so ctx must be usable with MediaPlayer.create.
	 */
	private SoundEngine(Context ctx)
	{
		mContext = ctx;
		loadSoundFiles();
	}
	
	/**
	 * Later calls are ignored even when they pass a different context.
	 */
	public static void createInstance(Context ctx)
	{
		if (mSoundEngine == null)
			mSoundEngine = new SoundEngine(ctx);
	}
	
	public static SoundEngine getInstance()
	{
		return mSoundEngine;
	}
	
	
	/**
	 * Applies the volume to every music player and commits it; the commit is synchronous on the
	 * calling thread.
	 */
	public void setMusicVolume(float volume)
	{
		mMusicVolume = volume;
		
		// Set the volume for all music members
		for (MediaPlayer player : mMusic.values())
		{
			if (player != null)
				player.setVolume(volume, volume);
		}
		
		// Save the new volume
		SharedPreferences prefs = mContext.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putFloat("music_volume", volume);
		editPrefs.commit();
	}
	
	public float getMusicVolume()
	{
		return mMusicVolume;
	}
	
	public void setSfxVolume(float volume)
	{
		mSfxVolume = volume;
		
		// Set the volume for all sound members
		for (MediaPlayer player : mSounds.values())
		{
			if (player != null)
				player.setVolume(volume, volume);
		}
		
		SharedPreferences prefs = mContext.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putFloat("sfx_volume", volume);
		editPrefs.commit();
	}
	
	public float getSfxVolume()
	{
		return mSfxVolume;
	}
	
	/**
	 * Only stores the flag; turnStarted reads it.
	 */
	public void setVibrateOnTurnStart(boolean vibrate)
	{
		mVibrateOnTurnStart = vibrate;
		
		SharedPreferences prefs = mContext.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putBoolean("vibrateOnTurnStart", vibrate);
		editPrefs.commit();
	}
	
	public boolean getVibrateOnTurnStart()
	{
		return mVibrateOnTurnStart;
	}
	
	public void setSoundOnTurnStart(boolean sound)
	{
		mSoundOnTurnStart = sound;
		
		SharedPreferences prefs = mContext.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putBoolean("soundOnTurnStart", sound);
		editPrefs.commit();
	}
	
	public boolean getSoundOnTurnStart()
	{
		return mSoundOnTurnStart;
	}
	
	/**
	 * Clears and refills both maps, then restores saved settings through the setters, which write
	 * each value back to preferences. MediaPlayer.create returns null on failure, and play and the
	 * volume setters skip null entries.
	 */
	public void loadSoundFiles()
	{
		if (mSounds != null)
			mSounds.clear();
		else
			mSounds = new HashMap<String, MediaPlayer>(10);
		if (mMusic != null)
			mMusic.clear();
		else
			mMusic = new HashMap<String, MediaPlayer>(10);
		
		MediaPlayer player = null;
		if (Ace.isBlackjack())
			player = MediaPlayer.create(mContext, R.raw.blackjack);
		else
			player = MediaPlayer.create(mContext, R.raw.cardace);
		mMusic.put("menu", player);
		
		player = MediaPlayer.create(mContext, R.raw.sfx_chips);
		mSounds.put("chips", player);
		
		player = MediaPlayer.create(mContext, R.raw.sfx_chips_in);
		mSounds.put("chips_in", player);
		
		player = MediaPlayer.create(mContext, R.raw.sfx_deal_1);
		mSounds.put("deal1", player);
		
		player = MediaPlayer.create(mContext, R.raw.sfx_deal_2);
		mSounds.put("deal2", player);
		
		player = MediaPlayer.create(mContext, R.raw.button_click);
		mSounds.put("click", player);
		
		player = MediaPlayer.create(mContext, R.raw.turnstart);
		mSounds.put("turnstart", player);
		
		player = MediaPlayer.create(mContext, R.raw.turnend);
		mSounds.put("turnend", player);
		
		player = MediaPlayer.create(mContext, R.raw.sfx_popup);
		mSounds.put("popup", player);
		
		SharedPreferences prefs = mContext.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
		// With nothing saved, both volumes start at 1.0 and both alerts start on.
		float floatValue = prefs.getFloat("music_volume", 1.0f);
		setMusicVolume(floatValue);
		floatValue = prefs.getFloat("sfx_volume", 1.0f);
		setSfxVolume(floatValue);
		boolean boolValue = prefs.getBoolean("vibrateOnTurnStart", true);
		// vibrationEnabled returns true, so the saved vibration choice is always applied.
		if (vibrationEnabled())
			setVibrateOnTurnStart(boolValue);
		else
			mVibrateOnTurnStart = false; // If vibration is not enabled, don't modify the settings in the shared preferences at all
		boolValue = prefs.getBoolean("soundOnTurnStart", true);
		setSoundOnTurnStart(boolValue);
	}
	
	public boolean vibrationEnabled()
	{
		return true;
	}
	
	public void play(String soundName)
	{
		play(soundName, false);
	}
	
	/**
	 * Unknown names are ignored. A sound that is already playing is not restarted but takes the
	 * new looping setting; after a stop it starts from 0 because stop rewinds it.
	 */
	public void play(String soundName, boolean loop)
	{
		MediaPlayer player = mSounds.get(soundName);
		if (player == null)
			player = mMusic.get(soundName);
		if (player != null)
		{
			player.setLooping(loop);
			if (!player.isPlaying())
				player.start();
		}
	}
	
	/**
	 * delay is in milliseconds. The Handler is created on the first call and bound to that
	 * thread's Looper, so that thread needs one. For example, play("a", 500) and then play("b",
	 * 200) 100 ms later cancels "a", and only "b" plays, 200 ms after the second call.
	 */
	public void play(String soundName, int delay)
	{
		mDelayedSound = soundName;
		
		if (mDelayedHandler != null)
		{
			if (mDelayedRunnable != null)
			{
				// Cancels whatever delayed sound is still pending before the shared Runnable is
				// reposted.
				mDelayedHandler.removeCallbacks(mDelayedRunnable);
			}
			else
			{
				mDelayedRunnable = new Runnable() {
					@Override
					public void run() {
						Log.d("blackjack", "SoundEngine::play::onComplete - Running delayed sound");
						play(mDelayedSound);
					}
				};
			}
		}
		else
		{
			mDelayedHandler = new Handler();
			
			if (mDelayedRunnable == null)
				mDelayedRunnable = new Runnable() {
					@Override
					public void run() {
						Log.d("blackjack", "SoundEngine::play::onComplete - Running delayed sound");
						play(mDelayedSound);
					}
				};
		}
		
		mDelayedHandler.postDelayed(mDelayedRunnable, delay);
	}
	
	public void audioPlayerEndInterruption(MediaPlayer player)
	{
		player.start();
	}
	
	public void stop(String soundName, int duration)
	{
		// Any stop cancels the pending delayed sound, whatever its name.
		if (mDelayedHandler != null && mDelayedRunnable != null)
		{
			mDelayedHandler.removeCallbacks(mDelayedRunnable);
		}
		
		MediaPlayer player = mSounds.get(soundName);
		// The volume to restore after a fade: the effects volume for effects, the music volume for
		// music.
		float initialVolume = mSfxVolume;
		if (player == null)
		{
			player = mMusic.get(soundName);
			initialVolume = mMusicVolume;
		}
		if (player != null)
		{
			// A zero or negative duration stops at once; pause plus seekTo(0) keeps the player
			// prepared for the next play, which a MediaPlayer.stop() would not.
			if (duration <= 0)
			{
				if (player.isPlaying())
				{
					player.pause();
					player.seekTo(0);
				}
			}
			else
			{			
				continueStop(player, new MediaPlayerStopData(soundName, Calendar.getInstance().getTimeInMillis(), duration, initialVolume));
			}
		}
	}
	
	public void continueStop(MediaPlayer player, MediaPlayerStopData stopData)
	{
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// With null stop data nothing happens.
		if (stopData != null)
		{
			// Once the duration has passed, the player is rewound and its volume restored, so the
			// next play is not silent.
			if (currentTime > stopData.startTime + stopData.duration)
			{
				if (player.isPlaying())
				{
					player.pause();
					player.seekTo(0);
				}
				player.setVolume(stopData.initialVolume, stopData.initialVolume);
			}
			else
			{			
				// Linear fade: volume = initial × (1 − elapsed/duration). With initial 0.8, a 1000
				// ms duration and 250 ms elapsed, the volume is 0.8 × 0.75 = 0.6.
				player.setVolume(stopData.initialVolume * (1.0f - ((float)(currentTime - stopData.startTime)) / (float)stopData.duration), stopData.initialVolume * (1.0f - ((float)(currentTime - stopData.startTime)) / (float)stopData.duration));
				
				DelayStopTask task = new DelayStopTask(player, stopData);
				// Each tick makes a Handler on the current thread's Looper, so the whole fade runs
				// on the thread that called stop.
				Handler delayer = new Handler();
				delayer.postDelayed(task, 100);
			}
		}
	}
	
	public void turnStarted()
	{
		if (mVibrateOnTurnStart)
		{
			Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 300 ms; the effects entry "turnstart" loaded in loadSoundFiles is the
			// sound played below.
			vibrator.vibrate(300);
		}
		if (mSoundOnTurnStart)
			play("turnstart");
	}
}
