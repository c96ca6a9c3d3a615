/*
 * Tests for the main menu's own buttons and for DebugInfo. Each test starts at the main menu
 * through AppRunner, taps a button, then checks the dialog that shows or the intent that was
 * started, and some save pictures of the screen. The two Play tests share seatedInTheGame, which
 * follows the started Game, waits until the user is seated at a table, and returns to the menu. In
 * the first test the order of steps matters, because the welcome prompt appears on the first Play
 * tap and not on the next one.
 */
package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.taldevik.ace.TableDriver.text;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 11 to 14 and the first tap on Play: the main menu's own buttons, and DebugInfo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

    /**
     * Tapping Play first shows the welcome prompt, and the tutorial is opened from it. After HowTo
     * is closed, a second tap on Play must go straight to the game, which the later assertNull on
     * the showing dialog checks.
     */
    @Test
    public void firstPlayAsksFirstAndTutorialOpensHowToThenPlayGoesStraightToTheGame() {
        StartUp menu = AppRunner.startToMainMenu();
        AppRunner.runFor(300);
        AppRunner.picture(menu, "menu-main");
        menu.findViewById(R.id.play_button).performClick();
        Dialog welcome = AppRunner.showingDialog();
        assertEquals("Welcome", text(welcome, R.id.popup_modal_title));
        assertEquals("TUTORIAL", text(welcome, R.id.popup_modal_right_button));
        assertEquals("PLAY", text(welcome, R.id.popup_modal_left_button));
        AppRunner.runFor(300);
        AppRunner.picture(menu, "menu-welcome");

        // The right button is the one labelled TUTORIAL in the checks above, and it leads to
        // HowTo.
        welcome.findViewById(R.id.popup_modal_right_button).performClick();
        HowTo howTo = AppRunner.follow(menu, HowTo.class);
        AppRunner.runFor(300);
        AppRunner.picture(howTo, "menu-howto");
        // HowTo is finished and closed back to the menu, so the next click lands on the menu
        // again.
        howTo.finish();
        AppRunner.close(howTo, menu);

        menu.findViewById(R.id.play_button).performClick();
        assertNull(AppRunner.showingDialog());
        seatedInTheGame(menu);
    }

    @Test
    public void playInTheWelcomePromptOpensTheGame() {
        StartUp menu = AppRunner.startToMainMenu();
        menu.findViewById(R.id.play_button).performClick();
        // The left button is the one labelled PLAY, so choosing it skips the tutorial.
        AppRunner.showingDialog().findViewById(R.id.popup_modal_left_button).performClick();
        assertNull(AppRunner.showingDialog());
        seatedInTheGame(menu);
    }

    @Test
    public void shareSendsTheFriendCode() {
        StartUp menu = AppRunner.startToMainMenu();
        menu.findViewById(R.id.spreadtheword_button).performClick();
        // getNextStartedActivity hands back the intent the tap recorded, and its text must carry
        // the user's own character ID.
        Intent share = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("Add my friend code " + Character.getUserCharacter().getCharacterID() + " and join me online."));
    }

    @Test
    public void moreGamesShowsTheOffersScreen() {
        StartUp menu = AppRunner.startToMainMenu();
        menu.findViewById(R.id.moregames_button).performClick();
        Dialog offers = AppRunner.showingDialog();
        // The offers dialog's text is read as the first child of its content view.
        TextView screen = (TextView) ((ViewGroup) offers.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("No offers are available.", screen.getText().toString());
        AppRunner.runFor(300);
        AppRunner.picture(menu, "menu-more-games");
        // A null result means showing the offers started no activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void debugInfoShowsTheBuildAndTheDeviceID() {
        AppRunner.startToMainMenu();
        // DebugInfo is opened by an explicit intent rather than from a menu button, but the menu
        // is still started first.
        DebugInfo info = AppRunner.launch(DebugInfo.class, new Intent(RuntimeEnvironment.getApplication(), DebugInfo.class));
        // Each check uses endsWith because a label comes before the device value on screen.
        assertTrue(text(info, R.id.model).endsWith(Build.MODEL));
        assertTrue(text(info, R.id.brand).endsWith(Build.BRAND));
        assertTrue(text(info, R.id.fingerprint).endsWith(Build.FINGERPRINT));
        assertTrue(text(info, R.id.android_id).endsWith("9774d56d682e549c"));
        AppRunner.runFor(300);
        AppRunner.picture(info, "menu-debug-info");
    }

    /** Brings up the Game that the menu started, waits until the user is seated, and leaves again. */
    static void seatedInTheGame(StartUp menu) {
        Game game = AppRunner.follow(menu, Game.class);
        // Table.getInstance() is checked for null first, because it may not exist until the game
        // has joined a table. The poll gives up after 10000 ms.
        AppRunner.runUntil("the table", 10000, () -> Table.getInstance() != null
                && Table.getInstance().playerWithCharacterID(Character.getUserCharacter().getCharacterID()) != null);
        game.finish();
        AppRunner.close(game, menu);
    }
}
