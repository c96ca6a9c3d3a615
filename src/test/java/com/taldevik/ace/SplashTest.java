package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        AppRunner.setUpDevice();
    }

    @Test
    public void launchRegistersTheAccountAndReachesTheMainMenuOnline() throws Exception {
        StartUp.checkCount = 101; // as after earlier menus in this process
        Splash splash = AppRunner.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
        assertEquals("What's the correct play?", ((TextView) splash.findViewById(R.id.hint_text)).getText().toString());
        assertFalse(((TextView) splash.findViewById(R.id.hint_answer)).getText().toString().isEmpty());

        StartUp menu = AppRunner.waitForNext(splash, StartUp.class, 30000);
        // The menu opens before its data arrives, so the account and badge checks wait until the
        // menu reports it is done loading.
        AppRunner.runUntil("the main menu", 20000, menu::isDoneLoading);
        JSONObject account = TableDriver.userAccount();
        assertEquals(Character.getUserCharacter().getHandle(), account.getString("handle"));
        assertTrue(menu.findViewById(R.id.play_button).isEnabled());
        Button chipsBadge = (Button) menu.findViewById(R.id.chip_badge);
        assertEquals(View.VISIBLE, chipsBadge.getVisibility());
        assertEquals(account.getString("dailyChips"), chipsBadge.getText().toString());

        // The loading screen fades in over a screen and out again.
        Util.showLoadingScreenAnimated(true, (ViewGroup) menu.findViewById(R.id.startup_container));
        // Lets the fade-in run for a while before the loading view is checked as shown.
        AppRunner.runFor(300);
        // Once shown over the menu, the loading screen's content holds a view with the hint_answer
        // id, so the menu can find it.
        View loading = menu.findViewById(R.id.hint_answer);
        assertTrue(loading.isShown());
        Util.hideLoadingScreenAnimated(true);
        // Not being shown is not enough, because the fade-out may still be running; the wait also
        // needs the grandparent container's animation cleared.
        AppRunner.runUntil("the loading screen gone", 3000, () -> !loading.isShown() && ((View) loading.getParent().getParent()).getAnimation() == null);
    }
}
