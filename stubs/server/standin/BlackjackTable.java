// Stands in for the game server's blackjack tables: five seats, a shuffled six-deck shoe, the deal,
// the players' decisions, the dealer drawing to 17 and the settling of bets, driven by the clock
// and by the activities that players upload. Its poll answer is the state document that the
// client's Dealer/Table/Player/Hand read (activity_logs/get). GameServer owns it and its lock.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one in-memory table through a fixed cycle: betting, the deal, an optional insurance round,
 * each dealt seat's turns in seat order, the dealer drawing below 17 while any hand is unresolved,
 * then settlement and a result pause. advance replays every overdue step at its own deadline. act
 * feeds uploaded actions into the same state, and poll renders that state as JSON. Nothing here
 * locks; GameServer calls these methods only while holding its own monitor.
 */
final class BlackjackTable {
    static final int SEATS = 5, DECKS = 6;

    enum Phase { BETTING, DEALT, INSURANCE, TURN, DEALER, RESULT }

    static final class Hand {
        final List<String> cards = new ArrayList<>();
        int bet;
        String result = "unresolved";
        boolean active, done, split;
    }

    static final class Seat {
        final GameServer.Char c;
        final int position;
        int newBet, insurance, winnings, emote = 1;
        boolean active, waiting;
        long lastPoll, giftUntil;
        JSONObject gift;
        JSONArray options = new JSONArray();
        final List<Hand> hands = new ArrayList<>();

        Seat(GameServer.Char c, int position) {
            this.c = c;
            this.position = position;
        }
    }

    final GameServer server;
    final int id;
    /** The buy-in option: id, minimum bet, buy-in. */
    final int[] option;
    final boolean isPrivate;
    final Seat[] seats = new Seat[SEATS];
    private final Random random;
    private final List<String> shoe = new ArrayList<>();
    private final List<JSONObject> chats = new ArrayList<>();
    private long lastChat;
    private int handID, actionID, dealerState, turnSeat, turnHand;
    private String status = "";
    private Hand dealer = new Hand();
    private boolean holeShown;
    private Phase phase = Phase.BETTING;
    private long deadline;

    BlackjackTable(GameServer server, int id, int[] option, boolean isPrivate) {
        this.server = server;
        this.id = id;
        this.option = option;
        this.isPrivate = isPrivate;
        // Setting the system property standin.seed makes every table's shuffles repeat from run to
        // run.
        Long seed = Long.getLong("standin.seed");
        random = seed == null ? new Random() : new Random(seed);
        deadline = System.currentTimeMillis() + GameServer.millis("betSeconds", 10);
    }

    int seated() {
        int n = 0;
        for (Seat s : seats) {
            n += s == null ? 0 : 1;
        }
        return n;
    }

    private Seat seatOf(GameServer.Char c) {
        for (Seat s : seats) {
            if (s != null && s.c == c) {
                return s;
            }
        }
        return null;
    }

    void seat(GameServer.Char c, long now) {
        Seat s = seatOf(c);
        for (int i = 0; s == null; i++) {
            if (seats[i] == null) {
                s = seats[i] = new Seat(c, i);
            }
        }
        s.lastPoll = now;
        c.table = this;
    }

    void leave(GameServer.Char c, long now) {
        Seat s = seatOf(c);
        if (s == null) {
            return;
        }
        seats[s.position] = null;
        c.table = null;
        if (seated() == 0) {
            server.tables.remove(id);
        } else if (phase == Phase.TURN && turnSeat == s.position) {
            turnSeat++;
            turnHand = 0;
            nextTurn(now);
        } else if (phase == Phase.INSURANCE && !anyWaiting()) {
            peek(now);
        }
    }

    /** Runs the table up to now: drops players whose polls stopped, then every step whose time has come. */
    void advance(long now) {
        for (Seat s : seats) {
            if (s != null && now - s.lastPoll > GameServer.millis("dropSeconds", 45)) {
                leave(s.c, now);
            }
        }
        // Each step gets its own deadline rather than now, so a long gap replays the steps one
        // timer at a time. The identity check ends the loop once leave has removed the table.
        while (server.tables.get(id) == this && now >= deadline) {
            step(deadline);
        }
    }

    private void step(long t) {
        switch (phase) {
            case BETTING:
                if (anyBets()) {
                    deal(t);
                } else {
                    deadline = t + GameServer.millis("betSeconds", 10);
                }
                break;
            case DEALT:
                offerInsurance(t);
                break;
            case INSURANCE: // no answer is no insurance
                peek(t);
                break;
            case TURN: // a turn past its timer stands
                endHand(seats[turnSeat], seats[turnSeat].hands.get(turnHand), t);
                break;
            case DEALER:
                if (liveHands() && best(dealer.cards) < 17) {
                    dealer.cards.add(draw());
                    status = "Dealer has " + best(dealer.cards);
                    deadline = t + GameServer.millis("dealerSeconds", 1);
                } else {
                    settle(t);
                }
                break;
            case RESULT:
                dealerState = 0;
                phase = Phase.BETTING;
                deadline = t + GameServer.millis("betSeconds", 10);
                break;
        }
    }

    private boolean anyBets() {
        for (Seat s : seats) {
            if (s != null && s.newBet >= option[1] && s.newBet <= s.c.cash) {
                return true;
            }
        }
        return false;
    }

    private boolean anyWaiting() {
        for (Seat s : seats) {
            if (s != null && s.waiting) {
                return true;
            }
        }
        return false;
    }

    private boolean liveHands() {
        for (Seat s : seats) {
            for (Hand h : s == null ? List.<Hand>of() : s.hands) {
                if (h.result.equals("unresolved")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A new hand: everyone whose standing bet fits the table and their cash is dealt in. */
    private void deal(long t) {
        handID++;
        dealerState = 1;
        status = "";
        dealer = new Hand();
        holeShown = false;
        // Reshuffles when fewer than a quarter of the shoe remains: 52 * 6 / 4 = 78 cards.
        if (shoe.size() < 52 * DECKS / 4) {
            shuffle();
        }
        List<Hand> dealt = new ArrayList<>();
        for (Seat s : seats) {
            if (s == null) {
                continue;
            }
            s.hands.clear();
            s.insurance = s.winnings = 0;
            s.active = s.newBet >= option[1] && s.newBet <= s.c.cash;
            if (s.active) {
                Hand h = new Hand();
                h.bet = s.newBet;
                s.c.cash -= h.bet;
                s.hands.add(h);
                dealt.add(h);
            }
        }
        for (int round = 0; round < 2; round++) {
            for (Hand h : dealt) {
                h.cards.add(draw());
            }
            dealer.cards.add(draw());
        }
        for (Hand h : dealt) {
            if (natural(h)) {
                h.result = "blackjack";
                h.done = true;
            }
        }
        phase = Phase.DEALT;
        deadline = t + GameServer.millis("dealerSeconds", 1);
    }

    /** With the dealer showing an ace, every player who can pay half the bet is asked about insurance. */
    private void offerInsurance(long t) {
        for (Seat s : seats) {
            int half = s == null || !s.active ? 0 : s.hands.get(0).bet / 2;
            // The second character 'a' marks an ace upcard. For an empty or sitting-out seat half
            // is 0, so s.c is never read.
            if (dealer.cards.get(0).charAt(1) == 'a' && half > 0 && half <= s.c.cash) {
                s.waiting = true;
                s.options = new JSONArray().put("insurance:yes").put("insurance:no");
            }
        }
        if (anyWaiting()) {
            actionID++;
            phase = Phase.INSURANCE;
            status = "Insurance?";
            deadline = t + GameServer.millis("turnSeconds", 15);
        } else {
            peek(t);
        }
    }

    /** The dealer checks for blackjack: with one the hand is over, else the players take turns. */
    private void peek(long t) {
        for (Seat s : seats) {
            if (s != null) {
                s.waiting = false;
                s.options = new JSONArray();
            }
        }
        turnSeat = turnHand = 0;
        if (natural(dealer)) {
            settle(t);
        } else {
            nextTurn(t);
        }
    }

    /** Prompts the next hand still to play, in seat order, or lets the dealer play. */
    private void nextTurn(long t) {
        for (; turnSeat < SEATS; turnSeat++, turnHand = 0) {
            Seat s = seats[turnSeat];
            // The active check keeps seats that sat this hand out from being prompted.
            for (; s != null && s.active && turnHand < s.hands.size(); turnHand++) {
                if (!s.hands.get(turnHand).done) {
                    prompt(s, s.hands.get(turnHand), t);
                    return;
                }
            }
        }
        holeShown = true;
        dealer.active = true;
        status = "Dealer has " + best(dealer.cards);
        phase = Phase.DEALER;
        deadline = t + GameServer.millis("dealerSeconds", 1);
    }

    /** A decision: hit and stand, double and split only on the first two cards, split only on a pair. */
    private void prompt(Seat s, Hand h, long t) {
        h.active = true;
        s.waiting = true;
        s.options = new JSONArray().put("hit").put("stand");
        if (h.cards.size() == 2 && h.bet <= s.c.cash) {
            s.options.put("double");
            if (h.cards.get(0).charAt(1) == h.cards.get(1).charAt(1) && s.hands.size() < 4) {
                s.options.put("split");
            }
        }
        actionID++;
        phase = Phase.TURN;
        status = s.c.handle + " to act";
        deadline = t + GameServer.millis("turnSeconds", 15);
    }

    private void endHand(Seat s, Hand h, long t) {
        h.done = true;
        h.active = false;
        s.waiting = false;
        s.options = new JSONArray();
        nextTurn(t);
    }

    /** A bjaction: one of the options the player was offered. */
    private void decide(Seat s, String action, long t) {
        boolean offered = false;
        for (int i = 0; i < s.options.length(); i++) {
            offered |= s.options.optString(i).equals(action);
        }
        if (!s.waiting || !offered) {
            return;
        }
        if (phase == Phase.INSURANCE) {
            if (action.equals("insurance:yes")) {
                s.insurance = s.hands.get(0).bet / 2;
                s.c.cash -= s.insurance;
            }
            s.waiting = false;
            s.options = new JSONArray();
            if (!anyWaiting()) {
                peek(t);
            }
            return;
        }
        Hand h = s.hands.get(turnHand);
        if (action.equals("double") || action.equals("split")) {
            s.c.cash -= h.bet;
        }
        if (action.equals("double")) {
            h.bet *= 2;
        }
        if (action.equals("split")) {
            Hand other = new Hand();
            other.bet = h.bet;
            other.split = h.split = true;
            other.cards.add(h.cards.remove(1));
            other.cards.add(draw());
            s.hands.add(other);
        }
        if (!action.equals("stand")) {
            h.cards.add(draw());
        }
        if (best(h.cards) > 21) {
            h.result = "busted";
        }
        if (action.equals("stand") || action.equals("double") || best(h.cards) >= 21) {
            endHand(s, h, t);
        } else {
            prompt(s, h, t);
        }
    }

    /** Pays each hand (win 1:1, push, blackjack 3:2, insurance 2:1) and shows the results until the next betting window. */
    private void settle(long t) {
        holeShown = true;
        dealer.active = false;
        int d = best(dealer.cards);
        boolean dealerNatural = natural(dealer);
        for (Seat s : seats) {
            if (s == null || !s.active) {
                continue;
            }
            // Insurance returns 2:1 plus its stake, so 3 times the stake. For example, a bet of 20
            // with 10 insured against a dealer natural gives paid 30 and staked 30, so winnings
            // are 0.
            int paid = dealerNatural ? 3 * s.insurance : 0, staked = s.insurance;
            for (Hand h : s.hands) {
                int p = best(h.cards);
                staked += h.bet;
                if (h.result.equals("blackjack")) {
                    h.result = dealerNatural ? "blackjack-push" : "blackjack-win";
                } else if (!h.result.equals("busted")) {
                    h.result = dealerNatural || p < d && d <= 21 ? "loser" : p == d ? "push" : "winner";
                }
                // A blackjack pays 3:2 with integer division: a bet of 10 returns 25, and a bet of
                // 15 returns 15 + 22 = 37.
                paid += h.result.equals("winner") ? 2 * h.bet : h.result.equals("blackjack-win") ? h.bet + h.bet * 3 / 2
                        : h.result.endsWith("push") ? h.bet : 0;
                h.active = false;
                h.done = true;
                s.c.played++;
                s.c.xp += h.result.endsWith("win") || h.result.equals("winner") ? 20 : 10;
                s.c.won += h.result.equals("winner") ? 1 : 0;
                s.c.blackjacks += h.result.equals("blackjack-win") ? 1 : 0;
                s.c.lost += h.result.equals("loser") || h.result.equals("busted") ? 1 : 0;
                s.c.pushed += h.result.endsWith("push") ? 1 : 0;
                if (h.result.equals("blackjack-win")) {
                    server.grant(s.c, "Natural");
                }
            }
            s.c.cash += paid;
            s.winnings = paid - staked;
        }
        dealer.done = true;
        dealer.result = d > 21 ? "busted" : dealerNatural ? "blackjack" : "winner";
        status = d > 21 ? "Dealer busts!" : dealerNatural ? "Dealer has blackjack!" : "Dealer has " + d;
        dealerState = 2;
        phase = Phase.RESULT;
        deadline = t + GameServer.millis("resultSeconds", 5);
    }

    private void shuffle() {
        shoe.clear();
        for (int deck = 0; deck < DECKS; deck++) {
            for (char suit : "CSHD".toCharArray()) {
                for (char rank : "234567890jqka".toCharArray()) {
                    shoe.add("" + suit + rank);
                }
            }
        }
        Collections.shuffle(shoe, random);
    }

    private String draw() {
        if (shoe.isEmpty()) {
            shuffle();
        }
        return shoe.remove(shoe.size() - 1);
    }

    /** The total counting aces as 1. */
    static int hard(List<String> cards) {
        int value = 0;
        for (String card : cards) {
            char rank = card.charAt(1);
            // Rank '0' stands for ten, and the digits 2 to 9 count their own value.
            value += rank == 'a' ? 1 : "0jqk".indexOf(rank) >= 0 ? 10 : rank - '0';
        }
        return value;
    }

    /** The total with one ace as 11 if that stays within 21, else 0. */
    static int soft(List<String> cards) {
        int hard = hard(cards);
        // For example, ace and six give hard 7 and soft 17. Adding a nine gives hard 16, and 26 is
        // over 21, so soft gives 0.
        return cards.stream().anyMatch(c -> c.charAt(1) == 'a') && hard + 10 <= 21 ? hard + 10 : 0;
    }

    static int best(List<String> cards) {
        return Math.max(hard(cards), soft(cards));
    }

    private static boolean natural(Hand h) {
        return !h.split && h.cards.size() == 2 && best(h.cards) == 21;
    }

    /** activity_logs/get: the table as the client reads it; the poll also keeps the player's seat. */
    JSONObject poll(GameServer.Char c, long now) throws JSONException {
        Seat mine = seatOf(c);
        if (mine != null) {
            mine.lastPoll = now;
        }
        JSONArray players = new JSONArray();
        for (Seat s : seats) {
            if (s == null) {
                continue;
            }
            if (s.giftUntil > 0 && now >= s.giftUntil) {
                s.gift = null;
                s.giftUntil = 0;
            }
            JSONArray hands = new JSONArray();
            int bet = 0;
            for (Hand h : s.hands) {
                hands.put(hand(h, h.cards, !h.done));
                bet += h.bet;
            }
            // The timer rounds the remaining milliseconds up to whole seconds and never shows less
            // than 1 while the seat is waiting.
            players.put(GameServer.obj("characterID", s.c.id, "characterHandle", s.c.handle, "position", s.position,
                    "active", s.active, "empty", false, "cash", s.c.cash, "reservedCash", s.c.cash, "newBet", s.newBet,
                    "bet", bet, "insurance", s.insurance, "winnings", s.winnings, "waiting", s.waiting,
                    "timer", s.waiting ? (int) Math.max(1, (deadline - now + 999) / 1000) : 0, "emote", s.emote,
                    "minGiftPrice", 0, "actionOptions", s.options, "hands", hands,
                    "decorations", s.gift == null ? new JSONArray() : new JSONArray().put(s.gift)));
        }
        // Until the hole card is shown, only the upcard goes out, followed by an "XX" placeholder.
        List<String> shown = holeShown || dealer.cards.isEmpty() ? dealer.cards : List.of(dealer.cards.get(0));
        JSONObject dealerHand = hand(dealer, shown, !dealer.done);
        if (!holeShown && !dealer.cards.isEmpty()) {
            dealerHand.getJSONArray("cards").put(GameServer.obj("letter", "XX"));
        }
        String betting = anyBets() ? "Dealing soon..." : "Place your bets";
        return GameServer.obj("success", true,
                "dealer", GameServer.obj("dealerState", dealerState, "handID", handID, "actionID", actionID, "minBet", option[1],
                        "buyIn", option[2], "status", phase == Phase.BETTING ? betting : status),
                "table", GameServer.obj("maxNumberOfPlayers", SEATS, "players", players),
                "dealerHand", dealerHand, "chats", new JSONArray(chats));
    }

    /** A hand; while it is still open the value is the hard total and softValue the soft one. */
    private static JSONObject hand(Hand h, List<String> cards, boolean open) {
        JSONArray letters = new JSONArray();
        for (String card : cards) {
            letters.put(GameServer.obj("letter", card));
        }
        return GameServer.obj("active", h.active, "bet", h.bet, "value", open ? hard(cards) : best(cards),
                "softValue", open ? soft(cards) : 0, "result", h.result, "cards", letters);
    }

    /** activity_logs/add from a seated player; false if they have no seat here. */
    boolean act(GameServer.Char c, String type, String value, long now) {
        Seat s = seatOf(c);
        if (s == null) {
            return false;
        }
        s.lastPoll = now;
        switch (type) {
            case "bet": // the standing bet: below the minimum sits out
                s.newBet = Math.max(0, number(value));
                break;
            case "bjaction":
                decide(s, value, now);
                break;
            case "chat":
                chat(c, value);
                break;
            case "setemote":
                s.emote = Math.min(2, Math.max(0, number(value)));
                break;
            case "buygift":
                buyGift(s, value, now);
                break;
            case "playerleave":
                if (value.equals(c.id)) {
                    leave(c, now);
                }
                break;
            default:
        }
        return true;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void chat(GameServer.Char c, String text) {
        // Keeps updatedOn strictly increasing, at least 2 ms apart, even for chats in the same
        // millisecond.
        lastChat = Math.max(System.currentTimeMillis(), lastChat + 2);
        chats.add(GameServer.obj("characterID", c.id, "text", text, "updatedOn", String.valueOf(lastChat)));
        if (chats.size() > 20) {
            chats.remove(0);
        }
    }

    /** buygift "<characterID>:<giftID>" or "round:<giftID>": the buyer pays for each seat that gets the gift. */
    private void buyGift(Seat buyer, String value, long now) {
        String[] parts = value.split(":");
        JSONObject gift = parts.length < 2 ? null : GameServer.gift(g -> g.optInt("id") == number(parts[1]));
        List<Seat> to = new ArrayList<>();
        for (Seat s : seats) {
            if (s != null && (parts[0].equals("round") || s.c.id.equals(parts[0]))) {
                to.add(s);
            }
        }
        // The buyer must afford the price once for each receiving seat. For example, a round of
        // sodas for 3 seats needs 30 cash.
        if (gift == null || to.isEmpty() || gift.optInt("price") * to.size() > buyer.c.cash || gift.optInt("required_buy_in") > option[2]) {
            return;
        }
        for (Seat s : to) {
            s.gift = GameServer.obj("id", gift.optString("decoration_id"), "giverID", buyer.c.id);
            s.giftUntil = gift.optInt("duration") > 0 ? now + gift.optInt("duration") * 1000L : 0;
            s.c.giftsReceived++;
            buyer.c.giftsSent++;
            buyer.c.cash -= gift.optInt("price");
        }
        chat(buyer.c, "[Bought a " + gift.optString("name") + " for " + (parts[0].equals("round") ? "the table" : to.get(0).c.handle) + "]");
    }
}
