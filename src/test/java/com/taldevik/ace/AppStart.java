package com.taldevik.ace;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches Splash as the launcher does, runs it in real time into
 * the main menu, online against the stand-in server that AppRunner starts, and writes a picture of
 * each screen it shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        AppRunner.setUpDevice();
        Splash splash = AppRunner.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
        AppRunner.runFor(1000);
        AppRunner.picture(splash, "1-splash");
        AppRunner.runFor(2000);
        AppRunner.picture(splash, "2-loading-hint");
        StartUp menu = AppRunner.waitForNext(splash, StartUp.class, 30000);
        AppRunner.runUntil("the main menu", 20000, menu::isDoneLoading);
        AppRunner.runFor(1000);
        assertTrue(AppRunner.picture(menu, "3-main-menu").exists());
    }
}
