/*
 * Checks the main menu's alerts end to end. A second client named Bob acts on the game server that
 * AppRunner starts, and each test runs the looper until the matching dialog or popup shows, then
 * checks its text, takes a picture and taps it. setUp must run first, because bobInvitesTheUser
 * reads the user character that startToMainMenu loads.
 */
package com.taldevik.ace;

import static com.taldevik.ace.TableDriver.seat;
import static com.taldevik.ace.TableDriver.showingPopup;
import static com.taldevik.ace.TableDriver.tap;
import static com.taldevik.ace.TableDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: the alerts that MessageInterface polls for every 10 s, here on the main menu. Bob: the test as another player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertsTest {

    private StartUp menu;
    private TableDriver.Client bob;

    @Before
    public void setUp() {
        AppRunner.setUpDevice();
        TableDriver.timings(600, 15, 1, 5); // no hand is dealt: nobody bets
        menu = AppRunner.startToMainMenu();
        bob = new TableDriver.Client("Bob");
    }

    @After
    public void tearDown() {
        TableDriver.closeAll();
    }

    /**
     * Waits up to 15 s until the latest showing dialog has the given title. The dialog is read
     * again right after the check with no looper step in between, so the one returned is the one
     * that matched.
     */
    private static Dialog waitForDialog(String title) {

        AppRunner.runUntil("the " + title + " alert", 15000,
                () -> AppRunner.showingDialog() != null && title.equals(text(AppRunner.showingDialog(), R.id.popup_modal_title)));
        return AppRunner.showingDialog();
    }

    private void bobInvitesTheUser() {
        // The inviter's combo ID goes first and the invitee's character ID second. A null body
        // sends an empty POST.
        AppRunner.post("characters/invite/" + bob.combo + "/" + Character.getUserCharacter().getCharacterID() + "/", null);
    }

    @Test
    public void anInvitationDeclinedClosesAndAcceptedJoinsTheInvitersTable() throws Exception {
        // Bob sits at a table first, so that accepting has a table to join; that table's ID is
        // compared at the end.
        bob.join("");
        bobInvitesTheUser();
        Dialog invitation = waitForDialog("Invitation");
        assertEquals("Bob has invited you to play at their table.", text(invitation, R.id.popup_modal_text));
        AppRunner.runFor(300); // laid out
        AppRunner.picture(menu, "alert-invitation");
        assertEquals("DECLINE", text(invitation, R.id.popup_modal_left_button));
        // Declining closes the dialog at once, and the 500 ms run then shows that no activity
        // start follows it.
        tap(invitation.findViewById(R.id.popup_modal_left_button));
        assertFalse(invitation.isShowing());
        AppRunner.runFor(500);
        assertNull(shadowOf(menu).peekNextStartedActivity());

        bobInvitesTheUser();
        invitation = waitForDialog("Invitation");
        assertEquals("ACCEPT", text(invitation, R.id.popup_modal_right_button));
        // Accepting starts Game from the menu. The test then waits until the user has a seat,
        // checks that the server's account holds Bob's table ID, and waits until Bob's seat shows
        // his handle.
        tap(invitation.findViewById(R.id.popup_modal_right_button));
        Game game = AppRunner.waitForNext(menu, Game.class, 5000);
        AppRunner.runUntil("the user at Bob's table", 10000, () -> TableDriver.userSeat(game) >= 0);
        assertEquals(Integer.parseInt(bob.table), TableDriver.userAccount().getInt("tableID"));
        int bobSeat = bob.position();
        AppRunner.runUntil("Bob's seat", 5000, () -> "Bob".equals(text(seat(game, bobSeat), R.id.player_handlelabel)));
    }

    @Test
    public void aMessageAlertShowsItsDialog() {
        AppRunner.post("relationships/edit/" + bob.combo + "/" + Character.getUserCharacter().getCharacterID() + "/F", null);
        Dialog message = waitForDialog("Friend Request");
        assertEquals("Bob wants to be your friend.", text(message, R.id.popup_modal_text));
        AppRunner.runFor(300); // laid out
        AppRunner.picture(menu, "alert-message");
        // A message dialog offers only its close button; both choice buttons are hidden.
        assertFalse(message.findViewById(R.id.popup_modal_left_button).isShown());
        assertFalse(message.findViewById(R.id.popup_modal_right_button).isShown());
        tap(message.findViewById(R.id.popup_modal_close_button));
        assertFalse(message.isShowing());
    }

    /** The user asked Bob to be friends from another device; Bob accepts: the user's first friend earns an award. */
    @Test
    public void anAwardAlertShowsTheAward() {
        // The user's own request goes out first, so Bob's matching edit completes a friendship
        // rather than sending a new request.
        TableDriver.asUser("relationships/edit/", "/" + bob.id + "/F");
        AppRunner.post("relationships/edit/" + bob.combo + "/" + Character.getUserCharacter().getCharacterID() + "/F", null);
        // The award popup is told apart from any other popup by having an award_name view.
        AppRunner.runUntil("the award popup", 15000,
                () -> showingPopup() != null && showingPopup().getContentView().findViewById(R.id.award_name) != null);
        PopupWindow popup = showingPopup();
        View award = popup.getContentView();
        assertEquals("First Friend", text(award, R.id.award_name));
        assertEquals("Make your first friend.", text(award, R.id.award_description));
        ImageView icon = award.findViewById(R.id.award_icon);
        // The icon arrives after the popup shows, so the test waits for its drawable before taking
        // the picture.
        AppRunner.runUntil("the award's icon (downloaded)", 5000, () -> icon.getDrawable() != null);
        assertTrue(award.isEnabled() && award.isClickable());
        AppRunner.runFor(300); // laid out
        AppRunner.picture(menu, popup, "alert-award");
        AppRunner.runFor(1100); // taps in the first second are ignored
        tap(award);
        assertFalse(popup.isShowing());
    }
}
