/*
 * Checks that each control on the Settings screen is saved in the "AceUserData" prefs and applied
 * to SoundEngine or Card. A music volume written before the app starts must show on the slider
 * without being rewritten. The sliders are then moved with real touches through tapAt, the two
 * alert checkboxes are turned off, and alternate card colours are turned on. Each change is
 * checked against both the prefs and the live object.
 */
package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 6: each setting, from Settings on the main menu, is saved in the prefs and applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void eachSettingIsSavedAndApplied() {
        // A music volume saved by an earlier run: the slider shows it in whole percents and leaves it as it is.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
        // commit writes the value before startToMainMenu, so Settings reads it on opening.
        prefs.edit().putFloat("music_volume", 0.756f).commit();
        StartUp menu = AppRunner.startToMainMenu();
        menu.findViewById(R.id.settings_button).performClick();
        Settings settings = AppRunner.waitForNext(menu, Settings.class, 5000);
        AppRunner.runFor(300);
        AppRunner.picture(settings, "menu-settings");
        SoundEngine sound = SoundEngine.getInstance();
        // 0.756 shows as 75, not 76, so the percentage is truncated. Volume and prefs staying at
        // 0.756 show that opening the screen wrote nothing back.
        assertEquals(75, ((SeekBar) settings.findViewById(R.id.settings_music_volume_slider)).getProgress());
        assertEquals(0.756f, sound.getMusicVolume(), 0.0001f);
        assertEquals(0.756f, prefs.getFloat("music_volume", -1), 0.0001f);

        // Tapping at 0.4 and 0.7 of the track must give volumes of 0.4 and 0.7 within 0.001.
        tapAt(settings.findViewById(R.id.settings_music_volume_slider), 0.4f);
        tapAt(settings.findViewById(R.id.settings_sfx_volume_slider), 0.7f);
        assertEquals(0.4f, prefs.getFloat("music_volume", -1), 0.001f);
        assertEquals(0.4f, sound.getMusicVolume(), 0.001f);
        assertEquals(0.7f, prefs.getFloat("sfx_volume", -1), 0.001f);
        assertEquals(0.7f, sound.getSfxVolume(), 0.001f);

        assertTrue(sound.getSoundOnTurnStart() && sound.getVibrateOnTurnStart());
        // Both checkboxes start on, so one click each turns them off.
        settings.findViewById(R.id.settings_alerts_sound_checkbox).performClick();
        settings.findViewById(R.id.settings_alerts_vibe_checkbox).performClick();
        assertFalse(prefs.getBoolean("soundOnTurnStart", true));
        assertFalse(prefs.getBoolean("vibrateOnTurnStart", true));
        assertFalse(sound.getSoundOnTurnStart());
        // With vibration off, a turn start must leave the vibrator idle.
        sound.turnStarted();
        assertFalse(shadowOf((Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Alternate colours: clubs and diamonds take the alt_ faces, the other suits keep theirs.
        assertEquals(R.drawable.club_5, new Card("C5", settings).getResID());
        // C5 uses club_5 before the setting is toggled and alt_club_5 after it.
        settings.findViewById(R.id.settings_altcolor_checkbox).performClick();
        assertTrue(prefs.getBoolean("showAltCards", false));
        assertEquals(R.drawable.alt_club_5, new Card("C5", settings).getResID());
        assertEquals(R.drawable.alt_diamond_q, new Card("DQ", settings).getResID());
        // Hearts keep their usual face.
        assertEquals(R.drawable.heart_0, new Card("H0", settings).getResID());

        settings.finish();
        AppRunner.close(settings, menu);
    }

    /** Taps a seek bar at the given fraction of its track, as a finger does. */
    static void tapAt(SeekBar bar, float fraction) {
        // The track excludes both paddings. For a 500-wide bar with 20 padding on each side, the
        // track is 460, and 0.4 gives x = 20 + 184 = 204 at the vertical centre.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + Math.round(fraction * track);
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, with the same down time, act as one
        // tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
