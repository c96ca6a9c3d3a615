/*
 * Activity for the audio and card-display options, wired to the SoundEngine singleton and a static
 * alt-card flag. onCreate makes sure a SoundEngine exists and fills two sliders and three
 * checkboxes from current values, then attaches listeners. Slider progress maps 0–100 to a volume
 * of 0.0–1.0. Two checkboxes toggle turn-start sound and vibration through SoundEngine, which
 * saves them. The third updates mShowAltCards and saves it under "showAltCards" in the
 * "AceUserData" preferences, and loadDefaults reads that key so getShowAltCards is right before
 * this screen ever opens.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

/**
 * Settings screen
 *
 */
public class Settings extends Activity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Shared by the whole process; false until loadDefaults runs or the checkbox changes it.
	 */
	private static boolean mShowAltCards = false;
	
	public static boolean getShowAltCards()
	{
		return mShowAltCards;
	}
	
	/**
	 * Must run at startup for getShowAltCards to return the saved choice; if it never runs, the
	 * flag stays false.
	 */
	public static void loadDefaults(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
		mShowAltCards = prefs.getBoolean("showAltCards", false);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	Ace.updateApplicationContextIfNeeded(getApplicationContext());
    	
    	if (MessageInterface.getInstance() != null)
    		MessageInterface.getInstance().setNewContext(this);
    	
    	Display display = getWindowManager().getDefaultDisplay(); 
    	int width = display.getWidth();
    	int height = display.getHeight();
    	    	
    	// Fullscreen applies only to a display of exactly 320x480; the landscape size 480x320 and
    	// every other size keep the status bar.
    	if (width == 320 && height == 480)
    	{
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	setContentView(R.layout.settings);
    	
    	// The reads and listeners below call getInstance() directly and would throw on null, so
    	// the engine is created here if no other screen has created it.
    	if (SoundEngine.getInstance() == null)
    		SoundEngine.createInstance(getApplicationContext());
    	
    	SeekBar musicSeekBar = (SeekBar) this.findViewById(R.id.settings_music_volume_slider);
    	// Values are set before the listeners are attached, so filling in the controls triggers no
    	// callbacks. Volume times 100 gives the progress, with truncation: 0.755 becomes 75.
    	musicSeekBar.setProgress((int)(SoundEngine.getInstance().getMusicVolume() * 100.0f));
    	musicSeekBar.setOnSeekBarChangeListener(this);
    	SeekBar sfxSeekBar = (SeekBar) this.findViewById(R.id.settings_sfx_volume_slider);
    	sfxSeekBar.setProgress((int)(SoundEngine.getInstance().getSfxVolume() * 100.0f));
    	sfxSeekBar.setOnSeekBarChangeListener(this);
    	CheckBox soundAlertCheckBox = (CheckBox)this.findViewById(R.id.settings_alerts_sound_checkbox);
    	soundAlertCheckBox.setChecked(SoundEngine.getInstance().getSoundOnTurnStart());
    	soundAlertCheckBox.setOnCheckedChangeListener(this);
    	CheckBox vibeAlertCheckBox = (CheckBox)this.findViewById(R.id.settings_alerts_vibe_checkbox);
    	vibeAlertCheckBox.setChecked(SoundEngine.getInstance().getVibrateOnTurnStart());
    	vibeAlertCheckBox.setOnCheckedChangeListener(this);
    	CheckBox altColorCheckBox = (CheckBox)this.findViewById(R.id.settings_altcolor_checkbox);
    	altColorCheckBox.setChecked(mShowAltCards);
    	altColorCheckBox.setOnCheckedChangeListener(this);
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Ignores progress set from code; every drag step stores a new volume, and each store
		// commits preferences synchronously on the UI thread.
		if (fromUser) // Respond to user dragging the seek bar
		{
			if (seekBar.getId() == R.id.settings_music_volume_slider)
				SoundEngine.getInstance().setMusicVolume(progress / 100.0f);
			else if (seekBar.getId() == R.id.settings_sfx_volume_slider)
				SoundEngine.getInstance().setSfxVolume(progress / 100.0f);
		}
		
	}

	/**
	 * Required by the listener interface; volume is applied while dragging, not when the drag
	 * ends.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Switches on the view ID; an unlisted checkbox does nothing.
		switch (buttonView.getId())
		{
			case R.id.settings_alerts_sound_checkbox:
				SoundEngine.getInstance().setSoundOnTurnStart(isChecked);
				break;
			case R.id.settings_alerts_vibe_checkbox:
				SoundEngine.getInstance().setVibrateOnTurnStart(isChecked);
				break;
			case R.id.settings_altcolor_checkbox:
				{
					// The static is updated before the save, so getShowAltCards returns the new
					// value at once; commit writes to disk before returning.
					mShowAltCards = isChecked;
					SharedPreferences prefs = getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
					SharedPreferences.Editor editPrefs = prefs.edit();
					editPrefs.putBoolean("showAltCards", isChecked);
					editPrefs.commit();
				}
				break;
		}
	}
}
