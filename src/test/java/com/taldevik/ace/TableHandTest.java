package com.taldevik.ace;

import static com.taldevik.ace.TableDriver.act;
import static com.taldevik.ace.TableDriver.background;
import static com.taldevik.ace.TableDriver.markers;
import static com.taldevik.ace.TableDriver.me;
import static com.taldevik.ace.TableDriver.tap;
import static com.taldevik.ace.TableDriver.text;
import static com.taldevik.ace.TableDriver.waitForTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 2 from the moment the table opens: a hand from Play to its result, and the standing bet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableHandTest {

    @Before
    public void setUp() {
        AppRunner.setUpDevice();
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        System.clearProperty("standin.seed");
    }

    /**
     * Three hands from one shuffle of a new table's shoe (standin.seed 462576), the user alone:
     * 1. dealer ace up (8 in the hole), the user 2-2: insurance YES, SPLIT; 2-7 DOUBLE draws a king
     *    (19, a push with the dealer's soft 19); 2-7 HIT 2, HIT 7, STAND on 18: lost.
     * 2. dealer ace up (7), the user ace-king: insurance NO; the blackjack wins 3:2.
     * 3. dealer 5-queen, the user 5-8: STAND; the dealer draws a king and busts.
     */
    @Test
    public void aHandFromPlayIsBetPlayedAndSettled() throws Exception {
        TableDriver.timings(1, 30, 0.3, 4);
        System.setProperty("standin.seed", "462576");
        Game game = TableDriver.openTable();
        int seat = TableDriver.userSeat(game);
        View seatView = TableDriver.seat(game, seat);
        int chipLabel = Player.CHIP_LABEL_ID[seat];
        int cash = me(TableDriver.userTableState()).getInt("cash");

        // Welcome: the bet panel asks for a first bet, the selector at the table's minimum
        AppRunner.runUntil("the bet panel", 10000, () -> game.findViewById(R.id.bet_button).isShown());
        assertEquals("SET BET", text(game, R.id.bet_button));
        assertEquals("$10", text(game, R.id.bet_current_selection));
        assertTrue(game.findViewById(R.id.dealer_large_speech_balloon).isShown());
        tap(game.findViewById(R.id.bet_button));
        assertEquals("$10", text(game, R.id.bet_label));
        assertFalse(game.findViewById(R.id.bet_button).isShown());

        // hand 1: dealt at the next betting deadline; the dealer shows an ace
        act(game, "YES");
        waitForText(game, chipLabel, "15"); // the bet and the insurance, as the stand-in took them
        assertEquals(Arrays.asList("HIT", "STAND", "DOUBLE", "SPLIT"), actionTexts(game));
        act(game, "SPLIT");
        AppRunner.runUntil("two hands", 10000, () -> markers(game, seat).size() == 2);
        waitForText(game, chipLabel, "25");
        act(game, "DOUBLE");
        waitForText(game, chipLabel, "35");
        AppRunner.runUntil("the second hand's turn", 10000, () -> TableDriver.actionButton(game, "HIT") != null);
        picture(game, "table-mid-hand");
        act(game, "HIT");
        act(game, "HIT");
        act(game, "STAND");
        waitForMarkers(game, seat, R.drawable.marker_push_big, R.drawable.marker_lose_big);
        assertEquals("19", markers(game, seat).get(0).getText().toString());
        assertEquals("18", markers(game, seat).get(1).getText().toString());
        assertCash(seatView, cash - 15); // - 10 bet - 5 insurance - 10 split - 10 double + 20 push
        picture(game, "table-result");

        // hand 2: the standing bet is dealt again; the dealer shows an ace, the user a blackjack
        act(game, "NO");
        waitForMarkers(game, seat, R.drawable.marker_bj1f_win);
        assertEquals("", markers(game, seat).get(0).getText().toString());
        assertCash(seatView, cash); // - 10 + 25

        // hand 3
        act(game, "STAND");
        waitForMarkers(game, seat, R.drawable.marker_win_big);
        AppRunner.runUntil("the dealer's bust", 5000, () -> background(dealerMarker(game)) == R.drawable.marker_dealer_lose);
        assertCash(seatView, cash + 10);
    }

    /**
     * The standing bet: SET BET after + bets $20, dealt hand after hand. After a hand CHANGE BET
     * opens the bet panel and leaves no bet standing at the stand-in; cancel restores the $20, which
     * the next hand deals again. A changed bet ($30) is dealt from the next hand on.
     */
    @Test
    public void changeBetAndCancelWorkOnTheStandingBet() throws Exception {
        TableDriver.timings(1, 1, 0.2, 4);
        Game game = TableDriver.openTable();
        int seat = TableDriver.userSeat(game);
        AppRunner.runUntil("the bet panel", 10000, () -> game.findViewById(R.id.bet_button).isShown());
        tap(game.findViewById(R.id.increase_bet));
        assertEquals("$20", text(game, R.id.bet_current_selection));
        tap(game.findViewById(R.id.bet_button));
        assertEquals("$20", text(game, R.id.bet_label));
        int hand = handID(waitForTable("a hand dealt", 15000, s -> betInHand(s) > 0));
        waitForText(game, Player.CHIP_LABEL_ID[seat], "20");

        changeBetAfterHand(game, hand);
        tap(game.findViewById(R.id.bet_cancel_button));
        assertEquals("$20", text(game, R.id.bet_label));
        assertFalse(game.findViewById(R.id.bet_button).isShown());
        waitForTable("the $20 bet back", 3000, s -> me(s).optInt("newBet") == 20);
        JSONObject next = waitForTable("the next hand", 15000, s -> handID(s) > hand);
        assertEquals(20, betInHand(next));

        changeBetAfterHand(game, handID(next));
        tap(game.findViewById(R.id.increase_bet));
        tap(game.findViewById(R.id.bet_button));
        assertEquals("$30", text(game, R.id.bet_label));
        JSONObject changed = waitForTable("the hand after", 15000, s -> handID(s) > handID(next));
        assertEquals(30, betInHand(changed));
        waitForText(game, Player.CHIP_LABEL_ID[seat], "30");
    }

    /** Once the hand is settled: CHANGE BET, with the standing bet in the selector and none at the stand-in. */
    private static void changeBetAfterHand(Game game, int hand) {
        waitForTable("hand " + hand + " settled", 15000, s -> handID(s) == hand && s.optJSONObject("dealer").optInt("dealerState") == 2);
        AppRunner.runUntil("CHANGE BET", 5000, () -> game.findViewById(R.id.bet_change_button).isClickable());
        tap(game.findViewById(R.id.bet_change_button));
        assertEquals("CHANGE BET", text(game, R.id.bet_button));
        assertEquals("$20", text(game, R.id.bet_current_selection));
        assertEquals("--", text(game, R.id.bet_label));
        assertTrue(game.findViewById(R.id.bet_cancel_button).isEnabled());
        waitForTable("no standing bet", 3000, s -> me(s).optInt("newBet", -1) == 0);
    }

    private static int handID(JSONObject state) {
        return state.optJSONObject("dealer").optInt("handID");
    }

    /** The bet of the user's hand in a table document (0 if not dealt in). */
    private static int betInHand(JSONObject state) {
        JSONArray hands = me(state).optJSONArray("hands");
        return hands == null || hands.length() == 0 ? 0 : hands.optJSONObject(0).optInt("bet");
    }

    /** A picture once the views changed by the last poll have been laid out. */
    private static void picture(Game game, String name) {
        AppRunner.runFor(300);
        AppRunner.picture(game, name);
    }

    private static List<String> actionTexts(Game game) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.action_button_right, R.id.action_button_center1, R.id.action_button_center2, R.id.action_button_left}) {
            if (game.findViewById(id).isShown()) {
                texts.add(text(game, id));
            }
        }
        return texts;
    }

    private static void waitForText(Game game, int id, String text) {
        AppRunner.runUntil("\"" + text + "\" in " + game.getResources().getResourceEntryName(id), 10000, () -> text.equals(text(game, id)));
    }

    private static void waitForMarkers(Game game, int seat, Integer... backgrounds) {
        List<Integer> wanted = Arrays.asList(backgrounds);
        AppRunner.runUntil("markers " + wanted, 20000, () -> {
            List<Integer> shown = new ArrayList<>();
            for (Button marker : markers(game, seat)) {
                shown.add(marker.isShown() ? background(marker) : 0);
            }
            return shown.equals(wanted);
        });
    }

    private static Button dealerMarker(Game game) {
        ViewGroup dealer = game.findViewById(R.id.dealer_hand);
        for (int i = 0; i < dealer.getChildCount(); i++) {
            if (dealer.getChildAt(i) instanceof Button) {
                return (Button) dealer.getChildAt(i);
            }
        }
        throw new AssertionError("no dealer marker");
    }

    /** The seat shows the cash that the stand-in holds for the user. */
    private static void assertCash(View seatView, int cash) throws Exception {
        JSONObject me = TableDriver.player(TableDriver.userTableState(), Character.getUserCharacter().getCharacterID());
        assertEquals(cash, me.getInt("cash"));
        AppRunner.runUntil("$" + cash + " on the seat", 5000, () -> ("$" + cash).equals(text(seatView, R.id.player_cashlabel)));
    }
}
