/*
 * Tests the popups on the table screen: chat, player info with rating, flagging and friending, the
 * gift shop, inviting friends to an empty seat, and the avatar emote gesture. Most tests first
 * seat a second TableDriver client, then open the table as the user, so that the client can read
 * what the user sends and can act in return. Each test works through taps, and through runUntil
 * polls of the views or of the client's view of the table. Small helpers find gift-shop tabs and
 * items, read a seat's gift, and replay a touch drag with fixed timing. After each test, every
 * client is closed.
 */
package com.taldevik.ace;

import static com.taldevik.ace.TableDriver.me;
import static com.taldevik.ace.TableDriver.seat;
import static com.taldevik.ace.TableDriver.showingPopup;
import static com.taldevik.ace.TableDriver.tap;
import static com.taldevik.ace.TableDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 4: what the table screen offers besides the hand. Bob, Dora: the test as other players. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TablePopupsTest {

    /**
     * The second player's client. sitWithBob sets it, so only the tests that call that method have
     * one.
     */
    private TableDriver.Client bob;
    /**
     * The open table activity. Each test sets it, either through sitWithBob or through openTable
     * directly.
     */
    private Game game;

    @Before
    public void setUp() {
        AppRunner.setUpDevice();
        TableDriver.timings(600, 15, 1, 5); // no hand is dealt: nobody bets
    }

    @After
    public void tearDown() {
        // Closes the clients so none carry over into the next test's table.
        TableDriver.closeAll();
    }

    /** A picture of the table with the popup, once the views have been laid out. */
    private void picture(PopupWindow popup, String name) {
        // Waits out layout before the screenshot of the game with the popup over it.
        AppRunner.runFor(300);
        AppRunner.picture(game, popup, name);
    }

    /** The user joins the table where Bob sits (PLAY picks the fullest table). */
    private int sitWithBob() {
        bob = new TableDriver.Client("Bob");
        // The client joins before the user, so the user's PLAY lands on the table the client
        // already sits at.
        bob.join("");
        game = TableDriver.openTable();
        int position = bob.position();
        // The seat's handle label only reads the client's name once the table state with that
        // player has been drawn.
        AppRunner.runUntil("Bob's seat", 10000, () -> "Bob".equals(text(seat(game, position), R.id.player_handlelabel)));
        return position;
    }

    @Test
    public void chatSendsAndShowsOtherPlayersChatsWithTheBanner() throws Exception {
        sitWithBob();
        String me = Character.getUserCharacter().getHandle();

        tap(game.findViewById(R.id.chat_button));
        View chat = showingPopup().getContentView();
        assertEquals(me, text(chat, R.id.chat_handle_label));
        EditText field = chat.findViewById(R.id.chat_textentry_field);
        field.setText("good luck all");
        // Sending clears the field and adds the row at once, before any round trip.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", field.getText().toString());
        TableLayout rows = chat.findViewById(R.id.chat_main_table);
        assertEquals(1, rows.getChildCount());
        assertEquals(me, text(rows.getChildAt(0), R.id.chat_handle));
        assertEquals("good luck all", text(rows.getChildAt(0), R.id.chat_text));
        picture(showingPopup(), "table-chat");
        // Polls the client's view until the message shows up there. The first chat entry then
        // carries the user's character id.
        AppRunner.runUntil("the chat at the stand-in", 5000, () -> bob.poll().toString().contains("good luck all"));
        JSONObject sent = bob.poll().getJSONArray("chats").getJSONObject(0);
        assertEquals(Character.getUserCharacter().getCharacterID(), sent.getString("characterID"));

        tap(chat.findViewById(R.id.chat_close_button));
        // After close, either no popup shows or a different one does.
        assertFalse(showingPopup() != null && showingPopup().getContentView() == chat);
        View banner = game.findViewById(R.id.chat_banner);
        assertTrue(banner.isShown());
        assertEquals("good luck all", text(banner, R.id.chat_banner_text));

        bob.act("chat", "thanks, you too");
        AppRunner.runUntil("Bob's chat in the banner", 10000, () -> "thanks, you too".equals(text(banner, R.id.chat_banner_text)));
        assertEquals("Bob", text(banner, R.id.chat_banner_name));
        // The chat table kept its first row after the popup was closed, and the client's message
        // is added below it as the second row.
        assertEquals(2, rows.getChildCount());
        assertEquals("Bob", text(rows.getChildAt(1), R.id.chat_handle));
        assertEquals("thanks, you too", text(rows.getChildAt(1), R.id.chat_text));
    }

    @Test
    public void playerInfoRatesFlagsAndAddsAFriend() throws Exception {
        int bobSeat = sitWithBob();
        tap(seat(game, bobSeat));
        View info = showingPopup().getContentView();
        // The add-friend button appears only after the player's details have loaded, which marks
        // the popup as ready.
        AppRunner.runUntil("Bob's details", 10000, () -> info.findViewById(R.id.popup_addfriend_button).isShown());
        assertEquals("Bob", text(info, R.id.popup_player_handle));
        assertEquals("Level 1", text(info, R.id.popup_level_value));
        assertEquals("0", text(info, R.id.popup_rate_value));

        tap(info.findViewById(R.id.popup_rate_button));
        assertFalse(info.findViewById(R.id.popup_rate_button).isEnabled()); // one like an hour
        assertTrue(info.findViewById(R.id.popup_rate_countdown_text).isShown());
        // The like is counted on the client's account as the user sees it, and the popup then
        // shows the new popularity.
        AppRunner.runUntil("the like", 5000, () -> bob.accountSeenByUser().optInt("popularity") == 1);
        AppRunner.runUntil("the popularity shown", 5000, () -> "1".equals(text(info, R.id.popup_rate_value)));

        tap(info.findViewById(R.id.popup_flag_button));
        AppRunner.runUntil("the flag", 5000, () -> bob.accountSeenByUser().optBoolean("flag"));
        // The flag button's image switches to the flag-sent drawable.
        assertEquals(R.drawable.icon_flagsent,
                org.robolectric.Shadows.shadowOf(((android.widget.ImageView) info.findViewById(R.id.popup_flag_button)).getDrawable()).getCreatedFromResId());

        // The details are waited on again before the add-friend tap.
        AppRunner.runUntil("the details again", 5000, () -> info.findViewById(R.id.popup_addfriend_button).isShown());
        tap(info.findViewById(R.id.popup_addfriend_button));
        // Once the request is sent, the friend label takes the add-friend button's place.
        assertTrue(info.findViewById(R.id.popup_friend_label).isShown());
        assertFalse(info.findViewById(R.id.popup_addfriend_button).isShown());
        // A one-element array lets the lambda hand the alert out, since captured locals must be
        // effectively final.
        JSONObject[] request = new JSONObject[1];
        AppRunner.runUntil("Bob's friend request alert", 5000, () -> {
            JSONArray alerts = bob.alerts();
            request[0] = alerts.length() > 0 ? alerts.optJSONObject(0) : null;
            return request[0] != null;
        });
        assertEquals("Friend Request", request[0].getString("title"));
        assertEquals(Character.getUserCharacter().getHandle() + " wants to be your friend.", request[0].getString("text"));

        picture(PlayerRendered.getSharedPopup(), "table-player-info");
        tap(info.findViewById(R.id.popup_player_close));
        // The info popup is one shared instance, so closing it is checked on that instance.
        assertFalse(PlayerRendered.getSharedPopup().isShowing());
    }

    @Test
    public void giftShopBuysOneAndARoundAndTheGiftsShowOnTheSeats() throws Exception {
        int bobSeat = sitWithBob();
        int mySeat = TableDriver.userSeat(game);
        // The user's cash is read from the table state before any purchase, as the base for both
        // cash checks below.
        int cash = me(TableDriver.userTableState()).getInt("cash");

        // Bob's player info -> BUY GIFT: the first tab (DRINKS) lists Soda and the locked Champagne
        View shop = openGiftShop(bobSeat);
        assertEquals("$" + cash, text(shop, R.id.popup_giftshop_cash));
        tap(item(shop, "Champagne"));
        // A locked gift shows where it can be had and offers no buy-one button.
        assertEquals("AVAILABLE AT $1000 TABLE", text(shop, R.id.popup_giftshop_locked));
        assertFalse(shop.findViewById(R.id.popup_giftshop_buyone_button).isShown());
        tap(item(shop, "Soda"));
        assertEquals("Lasts 5 mins", text(shop, R.id.popup_giftshop_duration));
        picture(showingPopup(), "table-gift-shop");
        tap(shop.findViewById(R.id.popup_giftshop_buyone_button));
        assertFalse(showingPopup() != null && showingPopup().getContentView() == shop);
        AppRunner.runUntil("the soda on Bob's seat", 10000, () -> "soda".equals(gift(seat(game, bobSeat))));
        // One soda took 10 from the cash.
        assertEquals(cash - 10, me(TableDriver.userTableState()).getInt("cash"));

        // the user's own player info -> BUY GIFT: FLOWERS tab, Rose, BUY ROUND: a rose for every seat
        shop = openGiftShop(mySeat);
        tap(tab(shop, "FLOWERS"));
        assertFalse(shop.findViewById(R.id.popup_giftshop_buyround_button).isEnabled()); // nothing chosen on the new tab
        tap(item(shop, "Rose"));
        assertEquals("Never runs out", text(shop, R.id.popup_giftshop_duration));
        tap(shop.findViewById(R.id.popup_giftshop_buyround_button));
        // BUY ROUND puts a rose on each occupied seat, here the client's seat and the user's.
        AppRunner.runUntil("a rose on both seats", 10000,
                () -> "rose".equals(gift(seat(game, bobSeat))) && "rose".equals(gift(seat(game, mySeat))));
        // Two roses at 25 each, after the earlier soda: cash − 10 − 50.
        assertEquals(cash - 10 - 2 * 25, me(TableDriver.userTableState()).getInt("cash"));
    }

    private View openGiftShop(int position) {
        // Tapping a seat opens its player info, and BUY GIFT there replaces it with the shop.
        tap(seat(game, position));
        View info = showingPopup().getContentView();
        tap(info.findViewById(R.id.popup_buygift_button));
        // Waits for a popup with a buy-one button and a DRINKS tab, so the shop has replaced the
        // info popup before its views are used.
        AppRunner.runUntil("the gift shop", 5000, () -> showingPopup() != null
                && showingPopup().getContentView().findViewById(R.id.popup_giftshop_buyone_button) != null && tab(showingPopup().getContentView(), "DRINKS") != null);
        return showingPopup().getContentView();
    }

    /** A tab title of the gift shop. */
    private static View tab(View shop, String title) {
        // Looks only at the shop view's direct children. It returns null when no tab text matches,
        // which the wait in openGiftShop relies on.
        ViewGroup popup = (ViewGroup) shop;
        for (int i = 0; i < popup.getChildCount(); i++) {
            if (popup.getChildAt(i) instanceof TextView && title.contentEquals(((TextView) popup.getChildAt(i)).getText())) {
                return popup.getChildAt(i);
            }
        }
        return null;
    }

    /** A gift of the tab on show. */
    private static View item(View shop, String name) {
        ViewGroup popup = (ViewGroup) shop;
        for (int i = 0; i < popup.getChildCount(); i++) {
            // Only the selection view being shown counts, and its first child holds that tab's
            // item rows.
            if (popup.getChildAt(i) instanceof GiftShopSelectionView && popup.getChildAt(i).isShown()) {
                ViewGroup items = (ViewGroup) ((ViewGroup) popup.getChildAt(i)).getChildAt(0);
                for (int j = 0; j < items.getChildCount(); j++) {
                    if (name.equals(text(items.getChildAt(j), R.id.giftshop_item_name))) {
                        return items.getChildAt(j);
                    }
                }
            }
        }
        // Fails the test with the gift's name when no visible row matches.
        throw new AssertionError("no gift " + name);
    }

    /** A finger down on the view, up through the heights, and off it: one event every stepMillis. */
    private static void drag(View view, float[] ys, long stepMillis) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // The first height is the finger going down and the last is the finger lifting. Every
            // height between is a move, so at least two heights are needed.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times are set as t + stepMillis × i rather than read from the clock, so
            // stepMillis alone sets the drag speed.
            MotionEvent event = MotionEvent.obtain(t, t + stepMillis * i, action, view.getWidth() / 2f, ys[i], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The decoration shown in a seat's gift place, or null. */
    private static String gift(View seat) {
        ViewGroup gifts = seat.findViewById(R.id.player_giftview);
        // A seat counts as showing a gift only when its gift place holds exactly one
        // DecorationView. Its decoration id is the result.
        return gifts.getChildCount() == 1 && gifts.getChildAt(0) instanceof DecorationView
                ? ((DecorationView) gifts.getChildAt(0)).getDecorationID() : null;
    }

    @Test
    public void anEmptySeatInvitesFriends() throws Exception {
        // No other client sits here, so every seat but the user's is empty.
        game = TableDriver.openTable();
        // Dora is the user's friend: the user asked from another device, she accepted
        TableDriver.Client dora = new TableDriver.Client("Dora");
        TableDriver.asUser("relationships/edit/", "/" + dora.id + "/F");
        // Dora's client answers the user's request, which makes the two friends.
        AppRunner.post("relationships/edit/" + dora.combo + "/" + Character.getUserCharacter().getCharacterID() + "/F", null);
        TableDriver.asUser("alerts/get/", "/"); // the news of it, read there
        // Dora's earlier alerts are read before the invitation is sent, so the first alert polled
        // later is taken as the invitation.
        dora.alerts();

        // The seat after the user's, wrapping from 4 back to 0 across the five seats.
        int empty = (TableDriver.userSeat(game) + 1) % 5;
        tap(seat(game, empty).getChildAt(0)); // the add-player button of the empty seat
        PopupWindow popup = showingPopup();
        View invite = popup.getContentView();
        // Send stays disabled until a friend has been chosen.
        assertFalse(invite.findViewById(R.id.popup_invite_send_button).isEnabled());
        TableLayout online = invite.findViewById(R.id.popup_invite_friends_online_table);
        // Dora's row is the table's second child, so more than one child means she is listed.
        AppRunner.runUntil("Dora in the online friends", 5000, () -> online.getChildCount() > 1);
        View row = online.getChildAt(1);
        assertEquals("Dora", text(row, R.id.friends_row_handle));
        tap(row);
        assertTrue(((CheckBox) row.findViewById(R.id.friends_row_checkbox)).isChecked());
        picture(popup, "table-invite-friends");
        tap(invite.findViewById(R.id.popup_invite_send_button));
        // Sending closes the popup.
        assertFalse(popup.isShowing());

        JSONObject[] alert = new JSONObject[1];
        AppRunner.runUntil("Dora's invitation", 5000, () -> {
            JSONArray alerts = dora.alerts();
            alert[0] = alerts.length() > 0 ? alerts.optJSONObject(0) : null;
            return alert[0] != null;
        });
        assertEquals("invite", alert[0].getString("type"));
        assertEquals(TableDriver.userAccount().getInt("tableID"), alert[0].getInt("tableID"));
        assertEquals(Character.getUserCharacter().getHandle(), alert[0].getString("handle"));
    }

    @Test
    public void flingingTheOwnAvatarUpShowsHappyToEveryone() throws Exception {
        sitWithBob();
        View mySeat = seat(game, TableDriver.userSeat(game));
        View avatar = mySeat.findViewById(R.id.player_avatarview);
        // The drags below are built from the avatar's measured height, starting 2 px above its
        // bottom.
        int h = avatar.getHeight();
        // A slow drag that ends without a fling leaves the strip on the clear face (32 dp down).
        drag(avatar, new float[] {h - 2, h * 0.7f, h * 0.3f, h * 0.3f}, 300);
        // Lets the strip settle before its scroll offset is read.
        AppRunner.runFor(1000);
        assertEquals(Util.dpAsPx(32), avatar.getScrollY());
        // The same path at 10 ms steps, ending near the top, makes a fast upward fling.
        drag(avatar, new float[] {h - 2, h * 0.7f, h * 0.3f, 1}, 10);
        assertTrue(mySeat.findViewById(R.id.player_greenavatarframe).isShown());
        String id = Character.getUserCharacter().getCharacterID();
        // The client's copy of the user's player entry shows emote 2 once the gesture has been
        // sent.
        AppRunner.runUntil("the happy face at the stand-in", 5000, () -> TableDriver.player(bob.poll(), id).optInt("emote") == 2);
    }
}
