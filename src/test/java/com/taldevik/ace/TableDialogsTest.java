package com.taldevik.ace;

import static com.taldevik.ace.TableDriver.seat;
import static com.taldevik.ace.TableDriver.tap;
import static com.taldevik.ace.TableDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: the table's dialogs: Leave Table on Back, Unable to Join, Left Table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableDialogsTest {

    @Before
    public void setUp() {
        AppRunner.setUpDevice();
        // The timings apply only to tables created after this call, so it has to come before any
        // test opens a table.
        TableDriver.timings(600, 15, 1, 5); // no hand is dealt: nobody bets
    }

    @After
    public void tearDown() {
        // System properties last for the whole process, so the drop setting is cleared here too.
        // Otherwise a test that fails mid-wait would leave a 1-second drop for the tests after it.
        System.clearProperty("standin.dropSeconds");
        TableDriver.closeAll();
    }

    @Test
    public void backAsksToLeaveTheTableStayStaysLeaveLeaves() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        Game game = TableDriver.play(menu);
        // The table is recorded so that STAY can be shown to keep the account at this same table.
        int table = TableDriver.userAccount().getInt("tableID");

        Dialog dialog = pressBack(game);
        assertEquals("Leave Table", text(dialog, R.id.popup_modal_title));
        AppRunner.runFor(300); // laid out
        AppRunner.picture(game, "table-leave-table");
        assertEquals("STAY", text(dialog, R.id.popup_modal_left_button));
        tap(dialog.findViewById(R.id.popup_modal_left_button));
        assertFalse(dialog.isShowing());
        AppRunner.runFor(2500); // a poll or more later, still seated
        assertFalse(game.isFinishing());
        assertEquals(table, TableDriver.userAccount().getInt("tableID"));

        dialog = pressBack(game);
        assertEquals("LEAVE", text(dialog, R.id.popup_modal_right_button));
        tap(dialog.findViewById(R.id.popup_modal_right_button));
        assertTrue(game.isFinishing());
        AppRunner.close(game, menu);
        AppRunner.runUntil("the playerleave at the stand-in", 5000, () -> TableDriver.userAccount().optInt("tableID") == -1);
        assertTrue(menu.findViewById(R.id.play_button).isShown());
    }

    /**
     * Sends only a key-down Back event and fails the test if no dialog appears.
     */
    private static Dialog pressBack(Game game) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = AppRunner.showingDialog();
        assertTrue(dialog != null);
        return dialog;
    }

    /** Bob invites the user to his private table, then leaves: the table is gone when the user accepts, and the stand-in refuses the join. */
    @Test
    public void aRefusedJoinShowsUnableToJoin() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        TableDriver.Client bob = new TableDriver.Client("Bob");
        bob.join("private");
        // Bob's combo ID sends the invite and the user's character ID receives it.
        AppRunner.post("characters/invite/" + bob.combo + "/" + Character.getUserCharacter().getCharacterID() + "/", null);
        bob.act("playerleave", bob.id);
        // Bob has already left, so clearing his table keeps closeAll from sending a second
        // playerleave for him.
        bob.table = null;
        AppRunner.runUntil("the invitation", 15000, () -> AppRunner.showingDialog() != null);
        tap(AppRunner.showingDialog().findViewById(R.id.popup_modal_right_button)); // ACCEPT
        Game game = AppRunner.waitForNext(menu, Game.class, 5000);

        AppRunner.runUntil("Unable to Join", 10000, () -> AppRunner.showingDialog() != null
                && "Unable to Join".equals(text(AppRunner.showingDialog().findViewById(R.id.popup_modal_title), R.id.popup_modal_title)));
        Dialog dialog = AppRunner.showingDialog();
        assertEquals("Unable to connect to table.  Would you like to retry?", text(dialog, R.id.popup_modal_text));
        AppRunner.runFor(300); // laid out
        AppRunner.picture(game, "table-unable-to-join");
        assertEquals("REJOIN TABLE", text(dialog, R.id.popup_modal_right_button));
        // The dialog sits over the game screen rather than replacing it.
        assertTrue(game.findViewById(R.id.game_screen).isShown());
        tap(dialog.findViewById(R.id.popup_modal_left_button)); // MAIN MENU
        assertTrue(game.isFinishing());
        AppRunner.close(game, menu);
        // Choosing MAIN MENU leaves the account with no table at all.
        assertEquals(-1, TableDriver.userAccount().getInt("tableID"));
    }

    /** The stand-in drops the user, whose polls come 2 s apart, after 1 s; Bob keeps polling and his table stays. */
    @Test
    public void droppedFromTheTableTheUserMayRejoin() throws Exception {
        TableDriver.Client bob = new TableDriver.Client("Bob");
        bob.join("");
        Game game = TableDriver.openTable();
        int mySeat = TableDriver.userSeat(game);

        // Bob polls before the drop is switched on, so his seat starts fresh.
        bob.poll();
        System.setProperty("standin.dropSeconds", "1");
        // The deadline is held in an array so the lambda can move it. Bob polls every 300 ms, well
        // inside the 1-second drop, so only the user, whose polls come 2 s apart, is dropped.
        long[] nextPoll = {System.currentTimeMillis() + 300};
        AppRunner.runUntil("Left Table", 20000, () -> {
            if (System.currentTimeMillis() > nextPoll[0]) {
                bob.poll();
                nextPoll[0] = System.currentTimeMillis() + 300;
            }
            AppRunner.deliverNewIntent(game);
            return AppRunner.showingDialog() != null;
        });
        // The drop is switched off as soon as the dialog shows, so the rejoin is not dropped in
        // turn.
        System.clearProperty("standin.dropSeconds");
        Dialog dialog = AppRunner.showingDialog();
        assertEquals("Left Table", text(dialog, R.id.popup_modal_title));
        AppRunner.runFor(300); // laid out
        AppRunner.picture(game, "table-left-table");
        assertEquals("MAIN MENU", text(dialog, R.id.popup_modal_left_button));
        assertEquals(-1, TableDriver.userAccount().getInt("tableID"));

        tap(dialog.findViewById(R.id.popup_modal_right_button)); // REJOIN TABLE
        // REJOIN TABLE must seat the user at Bob's table, whose ID is held as a string.
        AppRunner.runUntil("seated again", 10000, () -> TableDriver.userAccount().optInt("tableID") == Integer.parseInt(bob.table));
        AppRunner.runUntil("the user's seat again", 10000, () -> TableDriver.userSeat(game) >= 0
                && Character.getUserCharacter().getHandle().equals(text(seat(game, TableDriver.userSeat(game)), R.id.player_handlelabel)));
        assertNull(AppRunner.showingDialog());
        // position() polls as Bob, which also keeps his seat while the test reads it.
        View bobSeat = seat(game, bob.position());
        assertEquals("Bob", text(bobSeat, R.id.player_handlelabel));
    }
}
