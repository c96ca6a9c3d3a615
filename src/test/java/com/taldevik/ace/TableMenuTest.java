/*
 * Drives the table menu through the app as a user would. It opens the menu from the main menu,
 * waits for the buy-in options, and steps the minimum bet with the arrow buttons and with a drag
 * on the bet wheel. It checks that PLAY is enabled only for a bet the user's cash covers, and that
 * the chosen option reaches the Game screen. One test also feeds options straight into the menu
 * and reads the intent it starts.
 */
package com.taldevik.ace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 3: the table menu, from Select Table on the main menu, against the stand-in's buy-in options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableMenuTest {

    @Test
    public void buyInChosenWithTheArrowsAndTheWheelIsJoined() {
        // startToMainMenu returns the main menu activity, and waitForNext gives the activity it
        // opens up to 5000 ms to appear.
        StartUp menu = AppRunner.startToMainMenu();
        menu.findViewById(R.id.select_table_button).performClick();
        TableMenu tables = AppRunner.waitForNext(menu, TableMenu.class, 5000);
        View loaded = tables.findViewById(R.id.tablemenu_loaded_page);
        // The loaded page stays hidden until the options arrive, so the checks below read no
        // labels before runUntil has seen it become visible.
        AppRunner.runUntil("the buy-in options", 10000, () -> loaded.getVisibility() == View.VISIBLE);
        TextView minBet = tables.findViewById(R.id.tablemenu_min_bet);
        View play = tables.findViewById(R.id.tablemenu_play_button);
        assertEquals("$10", minBet.getText().toString());
        assertEquals("$1,000", ((TextView) tables.findViewById(R.id.tablemenu_cash_value)).getText().toString());
        // Gives layout time to settle before the screenshot is taken.
        AppRunner.runFor(300);
        AppRunner.picture(tables, "menu-table");

        View less = tables.findViewById(R.id.tablemenu_decrease_bet);
        View more = tables.findViewById(R.id.tablemenu_increase_bet);
        // Each press moves one option. From $10, two presses reach $100 and one back gives $50, so
        // the options run $10, $50, $100.
        more.performClick();
        more.performClick();
        assertEquals("$100", minBet.getText().toString());
        less.performClick();
        assertEquals("$50", minBet.getText().toString());
        assertTrue(play.isEnabled());

        // The wheel dragged to its far end: the last option, $2,000, more than the user's $1,000.
        dragRight(tables.findViewById(R.id.tablemenu_bet_scroller), 1500);
        assertEquals("$2,000", minBet.getText().toString());
        assertFalse(play.isEnabled());

        // Three steps back from the last option land on $50, so two options lie between $50 and
        // $2,000.
        less.performClick();
        less.performClick();
        less.performClick();
        assertEquals("$50", minBet.getText().toString());
        play.performClick();
        Game game = AppRunner.follow(tables, Game.class);
        // The dealer's minimum stays 0 until the table's first state has loaded, so a value above
        // 0 marks the table as joined.
        AppRunner.runUntil("the table's first state", 10000, () -> Dealer.getInstance().getMinBet() > 0);
        assertEquals(50, Dealer.getInstance().getMinBet());
        assertEquals("$50", ((TextView) game.findViewById(R.id.min_bet_text)).getText().toString());
    }

    @Test
    public void playIsEnabledOnlyForABuyInTheCashCovers() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        menu.findViewById(R.id.select_table_button).performClick();
        TableMenu tables = AppRunner.waitForNext(menu, TableMenu.class, 5000);
        TextView minBet = tables.findViewById(R.id.tablemenu_min_bet);
        View lowCash = tables.findViewById(R.id.tablemenu_lowcash_text);
        View play = tables.findViewById(R.id.tablemenu_play_button);

        // With no options and only $5 of cash, the low-cash text shows and the loading indicator
        // is hidden. The menu's own request still fills in the $10 option later, as the wait below
        // shows.
        tables.loadBuyInOptions(new JSONObject("{\"totalCash\":5,\"buyInOptions\":[]}"));
        assertEquals(View.VISIBLE, lowCash.getVisibility());
        assertEquals(View.INVISIBLE, tables.findViewById(R.id.tablemenu_loading).getVisibility());
        AppRunner.runUntil("the stand-in's options", 5000, () -> minBet.getText().toString().equals("$10"));

        // Cash of 50 against options of 20, 50 and 51 puts one option exactly at the cash and one
        // just over it.
        tables.loadBuyInOptions(new JSONObject("{\"totalCash\":50,\"buyInOptions\":[{\"id\":7,\"minBet\":20},{\"id\":8,\"minBet\":50},{\"id\":9,\"minBet\":51}]}"));
        assertEquals(View.INVISIBLE, lowCash.getVisibility());
        assertEquals("$50", ((TextView) tables.findViewById(R.id.tablemenu_cash_value)).getText().toString());
        View less = tables.findViewById(R.id.tablemenu_decrease_bet);
        View more = tables.findViewById(R.id.tablemenu_increase_bet);
        String[] shown = new String[6];
        boolean[] enabled = new boolean[6];
        // The first three presses are on +, the last three on −. From $20 they give $50 (50 ≤ 50,
        // enabled), then $51 (over, disabled), then $51 again because the last option clamps.
        // Going back gives $50, $20, and $20 again at the first option.
        for (int i = 0; i < 6; i++) {
            (i < 3 ? more : less).performClick();
            shown[i] = minBet.getText().toString();
            enabled[i] = play.isEnabled();
        }
        assertArrayEquals(new String[] {"$50", "$51", "$51", "$50", "$20", "$20"}, shown);
        assertArrayEquals(new boolean[] {true, false, false, true, true, true}, enabled);

        // A private table with the option picked: Game gets table -2 and that option's id.
        tables.findViewById(R.id.tablemenu_private_checkbox).performClick();
        more.performClick();
        play.performClick();
        // Robolectric records the started intent here instead of launching Game, so its extras can
        // be read.
        Intent game = shadowOf(tables).getNextStartedActivity();
        assertEquals(Game.class.getName(), game.getComponent().getClassName());
        assertEquals("-2", game.getStringExtra("tableID"));
        assertEquals(8, game.getIntExtra("buyInID", -1));
        assertTrue(tables.isFinishing());
    }

    /** Drags a finger rightwards across the view by the given distance, as a user turns the wheel. */
    static void dragRight(View view, int distance) {
        // Every event shares this down time, and each move takes a fresh event time, so the view
        // sees a real drag speed.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, y, 0));
        // Moves in 50 px steps with 20 ms of run time between them. For 1500 the last step lands
        // exactly on the distance.
        for (int x = 0; x <= distance; x += 50) {
            AppRunner.runFor(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Ends on the exact distance even when it is not a multiple of 50, where the loop stops
        // short of it.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, distance, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, distance, y, 0));
    }
}
