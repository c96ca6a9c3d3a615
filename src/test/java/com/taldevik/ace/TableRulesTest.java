package com.taldevik.ace;

import static com.taldevik.ace.TableDriver.background;
import static com.taldevik.ace.TableDriver.markers;
import static com.taldevik.ace.TableDriver.me;
import static com.taldevik.ace.TableDriver.tap;
import static com.taldevik.ace.TableDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the table jobs: the loading hint's correct play, chips, card faces, hand markers and card views, seats, the bet selector's bounds. */
@RunWith(RobolectricTestRunner.class)
public class TableRulesTest {

    @Before
    public void setUp() {
        AppRunner.setUpDevice();
        TableDriver.timings(600, 15, 1, 5); // no hand is dealt: nobody bets
    }

    @After
    public void tearDown() {
        TableDriver.closeAll();
    }

    private static final String[] RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "0", "j", "q", "k", "a"};

    /** Every two-card hand against every up card has a play; the branches pick the right table. */
    @Test
    public void correctPlayAnswersEveryHintHand() {
        List<String> plays = Arrays.asList(Hand.ACTION_HIT, Hand.ACTION_STAND, Hand.ACTION_DOUBLE_HIT, Hand.ACTION_SPLIT);
        for (String a : RANKS) {
            for (String b : RANKS) {
                for (String up : RANKS) {
                    String play = Hand.correctPlayWithCards(a, b, up);
                    assertTrue(a + b + " vs " + up + ": " + play, plays.contains(play));
                }
            }
        }
        assertEquals("stand", Hand.correctPlayWithCards("a", "k", "a")); // blackjack, either order
        assertEquals("stand", Hand.correctPlayWithCards("0", "a", "6"));
        assertEquals("split", Hand.correctPlayWithCards("a", "a", "0")); // a pair of aces, not soft 12
        assertEquals("split", Hand.correctPlayWithCards("8", "8", "a"));
        assertEquals("stand", Hand.correctPlayWithCards("q", "q", "6")); // a pair of tens
        assertEquals("stand", Hand.correctPlayWithCards("j", "q", "6")); // two tens, hard 20
        assertEquals("double", Hand.correctPlayWithCards("5", "5", "9")); // a pair of fives plays as 10
        assertEquals("hit", Hand.correctPlayWithCards("5", "5", "k"));
        assertEquals("double", Hand.correctPlayWithCards("a", "7", "3")); // soft 18
        assertEquals("hit", Hand.correctPlayWithCards("7", "a", "9"));
        assertEquals("stand", Hand.correctPlayWithCards("a", "7", "2"));
        assertEquals("stand", Hand.correctPlayWithCards("0", "6", "6")); // hard 16
        assertEquals("hit", Hand.correctPlayWithCards("k", "6", "7"));
        assertEquals("hit", Hand.correctPlayWithCards("0", "2", "3")); // hard 12
        assertEquals("stand", Hand.correctPlayWithCards("2", "j", "4"));
        assertEquals("hit", Hand.correctPlayWithCards("6", "5", "a")); // 11 against an ace
    }

    /** A stack is the fewest chips, largest at the bottom, each 3 dp above the one below. */
    @Test
    public void chipStackBreaksAnAmountIntoChips() {
        ChipStack stack = new ChipStack(RuntimeEnvironment.getApplication());
        stack.setValue(385);
        assertEquals(Arrays.asList(R.drawable.chip_pink, R.drawable.chip_black, R.drawable.chip_green, R.drawable.chip_blue), images(stack));
        for (int i = 0; i < stack.getChildCount(); i++) {
            assertEquals(i * Util.dpAsPx(3), ((RelativeLayout.LayoutParams) stack.getChildAt(i).getLayoutParams()).bottomMargin);
        }
        stack.setValue(12000001);
        assertEquals(Arrays.asList(R.drawable.chip_purple, R.drawable.chip_black, R.drawable.chip_white), images(stack));
        stack.setValue(2 * 5000 + 2);
        assertEquals(Arrays.asList(R.drawable.chip_orange, R.drawable.chip_white, R.drawable.chip_white), images(stack));
        stack.setValue(0);
        assertEquals(0, stack.getChildCount());
        assertEquals(0, stack.getValue());
    }

    /** The drawables that a group's image views (a stack's chips, a hand's cards) were made from, in child order. */
    private static List<Integer> images(ViewGroup group) {
        List<Integer> images = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            images.add(shadowOf(((ImageView) group.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return images;
    }

    /** Card letters name faces, the rank in either case, and the hole card the card back (the alternate colours: SettingsTest). */
    @Test
    public void cardLettersNameTheirFaces() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.spade_a, new Card("SA", context).getResID());
        assertEquals(R.drawable.diamond_7, new Card("D7", context).getResID());
        assertEquals(R.drawable.cardback, new Card("XX", context).getResID());
    }

    /**
     * A hand's marker from its value and result, drawn at the table's last seat (empty here): the
     * soft total while unresolved, the result's marker, small markers from three hands on, a
     * blank blackjack marker, none for a value of 0; and the dealer's markers.
     */
    @Test
    public void handMarkersFollowValueAndResult() throws Exception {
        Game game = TableDriver.openTable();
        int seat = 4;
        assertTrue(Table.getInstance().playerAtPosition(seat).isEmpty());

        Hand hand = hand(seat, 0, 1, "{value:7,softValue:17,result:'unresolved',cards:[{letter:'Ha'},{letter:'S6'}]}");
        assertMarker(game, seat, R.drawable.marker_handvalue_soft_big, "17/7");
        load(hand, "{value:17,softValue:0,result:'winner',cards:[{letter:'Ha'},{letter:'S6'}]}");
        assertMarker(game, seat, R.drawable.marker_win_big, "17");
        load(hand, "{value:8,softValue:18,result:'push',cards:[{letter:'Ha'},{letter:'S7'}]}");
        assertMarker(game, seat, R.drawable.marker_push_big, "8"); // resolved: the value alone
        hand.cleanup();

        hand = hand(seat, 0, 1, "{value:22,result:'busted',cards:[{letter:'Hk'},{letter:'S6'},{letter:'C6'}]}");
        assertMarker(game, seat, R.drawable.marker_lose_big, "22");
        hand.cleanup();

        hand = hand(seat, 0, 1, "{value:21,result:'blackjack',cards:[{letter:'Ha'},{letter:'Sk'}]}");
        assertMarker(game, seat, R.drawable.marker_bj1f_neutral, "");
        load(hand, "{value:21,result:'blackjack-push',cards:[{letter:'Ha'},{letter:'Sk'}]}");
        assertMarker(game, seat, R.drawable.marker_bj1f_push, "");
        hand.cleanup();

        hand = hand(seat, 2, 3, "{value:12,result:'unresolved',cards:[{letter:'H6'},{letter:'S6'}]}");
        assertMarker(game, seat, R.drawable.marker_handvalue_small, "12");
        load(hand, "{value:20,result:'winner',cards:[{letter:'H6'},{letter:'S6'},{letter:'S8'}]}");
        assertMarker(game, seat, R.drawable.marker_win_small, "20");
        load(hand, "{value:0,result:'unresolved',cards:[{letter:'H6'},{letter:'S6'},{letter:'S8'}]}");
        AppRunner.runFor(100);
        assertTrue(markers(game, seat).get(0).getVisibility() != View.VISIBLE);
        hand.cleanup();

        Hand dealer = HandFactory.createInstance();
        dealer.setIsDealer(true);
        load(dealer, "{value:6,softValue:16,result:'unresolved',cards:[{letter:'Ca'},{letter:'XX'}]}");
        assertEquals(R.drawable.marker_dealer_handvalue_soft, background(lastMarker(game)));
        assertEquals("16/6", lastMarker(game).getText().toString());
        load(dealer, "{value:26,result:'busted',cards:[{letter:'Ca'},{letter:'D5'},{letter:'Hk'},{letter:'Sk'}]}");
        assertEquals(R.drawable.marker_dealer_lose, background(lastMarker(game)));
        dealer.cleanup();
        dealer = HandFactory.createInstance();
        dealer.setIsDealer(true);
        load(dealer, "{value:21,result:'blackjack',cards:[{letter:'Ca'},{letter:'Dk'}]}");
        assertEquals(R.drawable.marker_dealer_bj1f_neutral, background(lastMarker(game)));
        assertEquals("", lastMarker(game).getText().toString());
    }

    /**
     * Card views follow the cards: a card changed mid-hand is redrawn in its place, and a shorter
     * state that comes before the views of the one before were built trims them. The dealer deals
     * each card that a state adds. A card shows a new letter's face; a chip stack slides away.
     */
    @Test
    public void cardViewsFollowTheStateAndChipStacksSlideAway() throws Exception {
        Game game = TableDriver.openTable();
        int seat = 4;
        Hand hand = hand(seat, 0, 1, "{value:20,result:'unresolved',cards:[{letter:'H6'},{letter:'S6'},{letter:'S8'}]}");
        load(hand, "{value:16,result:'unresolved',cards:[{letter:'H6'},{letter:'C2'},{letter:'S8'}]}");
        ViewGroup cards = (ViewGroup) ((ViewGroup) game.findViewById(Hand.HAND_ID[seat])).getChildAt(0);
        assertEquals(Arrays.asList(R.drawable.heart_6, R.drawable.club_2, R.drawable.spade_8), images(cards));
        hand.loadState(new JSONObject("{value:19,result:'unresolved',cards:[{letter:'H6'},{letter:'C2'},{letter:'S8'},{letter:'D3'}]}"));
        load(hand, "{value:8,result:'unresolved',cards:[{letter:'H6'},{letter:'C2'}]}");
        assertEquals(Arrays.asList(R.drawable.heart_6, R.drawable.club_2), images(cards));
        hand.cleanup();

        Hand dealer = HandFactory.createInstance();
        dealer.setIsDealer(true);
        load(dealer, "{value:11,result:'unresolved',cards:[{letter:'Ca'},{letter:'XX'}]}");
        AppRunner.runFor(1000);
        load(dealer, "{value:19,result:'unresolved',cards:[{letter:'Ca'},{letter:'D5'},{letter:'H3'}]}");
        ViewGroup dealerHand = game.findViewById(R.id.dealer_hand);
        View third = ((ViewGroup) dealerHand.getChildAt(dealerHand.getChildCount() - 2)).getChildAt(2);
        assertEquals("held back for its deal", View.INVISIBLE, third.getVisibility());
        AppRunner.runUntil("the third card dealt", 3000, () -> third.getVisibility() == View.VISIBLE);

        ViewGroup screen = game.findViewById(R.id.game_screen);
        Card card = new Card("SA", game);
        screen.addView(card, new RelativeLayout.LayoutParams(Util.dpAsPx(40), Util.dpAsPx(56)));
        card.reveal(false);
        card.loadState(new JSONObject("{letter:'HK'}"));
        AppRunner.runUntil("the flip to the king", 3000, () -> card.getVisibility() == View.VISIBLE
                && shadowOf(card.getDrawable()).getCreatedFromResId() == R.drawable.heart_k);

        ChipStack stack = new ChipStack(game);
        stack.setValue(25);
        screen.addView(stack);
        stack.move(new Point(0, 0), new Point(Util.dpAsPx(100), 0), true);
        AppRunner.runUntil("the stack gone", 3000, () -> stack.getParent() == null);
    }

    /** A player taken off the table leaves an empty seat in its place; every other seat keeps its player. */
    @Test
    public void aRemovedPlayerLeavesAnEmptySeatAndTheOthersStay() {
        Game game = TableDriver.openTable();
        Table table = Table.getInstance();
        int mine = TableDriver.userSeat(game);
        int seat = (mine + 1) % 5;
        table.createPlayerAtPosition(seat, new Character("2002"));
        Player other = table.playerAtPosition(seat);
        assertFalse(other.isEmpty());
        table.removePlayer(other);
        for (int i = 0; i < 5; i++) {
            assertTrue("seat " + i, table.playerAtPosition(i) != null);
        }
        assertTrue(table.playerAtPosition(seat).isEmpty());
        assertEquals(mine, table.positionOfPlayer(PlayerUser.getCurrentUserPlayer()));
    }

    private static Hand hand(int seat, int position, int hands, String state) throws Exception {
        Hand hand = HandFactory.createInstance();
        hand.setPlayerPosition(seat);
        hand.setPosition(position, hands);
        load(hand, state);
        return hand;
    }

    private static void load(Hand hand, String state) throws Exception {
        hand.loadState(new JSONObject(state));
        AppRunner.runFor(100);
    }

    private static void assertMarker(Game game, int seat, int background, String text) {
        Button marker = markers(game, seat).get(0);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals("marker background", background, background(marker));
        assertEquals(text, marker.getText().toString());
    }

    private static Button lastMarker(Game game) {
        ViewGroup dealer = game.findViewById(R.id.dealer_hand);
        for (int i = dealer.getChildCount() - 1; i >= 0; i--) {
            if (dealer.getChildAt(i) instanceof Button) {
                return (Button) dealer.getChildAt(i);
            }
        }
        throw new AssertionError("no dealer marker");
    }

    /** The bet selector stays within [table minimum, cash]: − stops at the minimum, + at the cash, which SET BET then bets. */
    @Test
    public void betSelectorStaysBetweenTheMinimumBetAndTheCash() throws Exception {
        Game game = TableDriver.openTable();
        int cash = me(TableDriver.userTableState()).getInt("cash");
        AppRunner.runUntil("the bet panel", 10000, () -> game.findViewById(R.id.bet_button).isShown());
        assertEquals("$10", text(game, R.id.bet_current_selection));
        tap(game.findViewById(R.id.decrease_bet));
        assertEquals("$10", text(game, R.id.bet_current_selection));
        for (int i = 0; i < cash / 10 + 3; i++) {
            tap(game.findViewById(R.id.increase_bet));
        }
        assertEquals(Util.dollarsAsShortString(cash), text(game, R.id.bet_current_selection));
        tap(game.findViewById(R.id.decrease_bet));
        assertEquals(Util.dollarsAsShortString(cash - 10), text(game, R.id.bet_current_selection));
        tap(game.findViewById(R.id.increase_bet));
        tap(game.findViewById(R.id.bet_button));
        TableDriver.waitForTable("the whole cash bet", 5000, s -> me(s).optInt("newBet") == cash);
    }
}
