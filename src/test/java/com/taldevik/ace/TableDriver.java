package com.taldevik.ace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the table tests share: opening the table the way a user does, tapping views the way a finger
 * does, reading the table at the stand-in, and other players, who are the test acting as further
 * clients of the stand-in.
 */
final class TableDriver {

    private TableDriver() {
    }

    /** Sets stand-in timings (seconds) for the tables created from now on. */
    static void timings(double bet, double turn, double dealer, double result) {
        System.setProperty("standin.betSeconds", String.valueOf(bet));
        System.setProperty("standin.turnSeconds", String.valueOf(turn));
        System.setProperty("standin.dealerSeconds", String.valueOf(dealer));
        System.setProperty("standin.resultSeconds", String.valueOf(result));
    }

    /** From the launcher into the main menu, then Play (and PLAY in the Welcome prompt): the table screen once the user is seated. */
    static Game openTable() {
        StartUp menu = AppRunner.startToMainMenu();
        return play(menu);
    }

    /** Taps Play in the main menu (and PLAY in the Welcome prompt the first time) and waits until the user is seated. */
    static Game play(StartUp menu) {
        tap(menu.findViewById(R.id.play_button));
        Dialog welcome = AppRunner.showingDialog();
        if (welcome != null) {
            tap(welcome.findViewById(R.id.popup_modal_left_button));
        }
        Game game = AppRunner.waitForNext(menu, Game.class, 5000);
        AppRunner.runUntil("the user's seat", 15000, () -> userSeat(game) >= 0);
        View loading = game.findViewById(R.id.game_loading_screen);
        AppRunner.runUntil("the loading screen faded out", 5000,
                () -> loading.getAnimation() == null && !loading.isShown() && game.findViewById(R.id.game_screen).isShown());
        return game;
    }

    /** Taps a view: it must be on screen, enabled and clickable, as for a finger. */
    static void tap(View view) {
        assertTrue("not on screen: " + view, view != null && view.isShown());
        assertTrue("disabled: " + view, view.isEnabled() && view.isClickable());
        view.performClick();
    }

    /** The user's seat index (0-4) at the table on screen, or -1 before the user is seated. */
    static int userSeat(Game game) {
        PlayerUser user = PlayerUser.getCurrentUserPlayer();
        return user == null || Table.getInstance() == null ? -1 : Table.getInstance().positionOfPlayer(user);
    }

    /** The seat view of a position (player_1 .. player_5). */
    static ViewGroup seat(Game game, int position) {
        return game.findViewById(Player.PLAYER_ID[position]);
    }

    /** The HUD's action button that shows the text, or null if none shows it. */
    static Button actionButton(Game game, String text) {
        for (int id : new int[] {R.id.action_button_right, R.id.action_button_center1, R.id.action_button_center2, R.id.action_button_left}) {
            Button button = game.findViewById(id);
            if (button.isShown() && text.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    /** Waits for the action button with the text and taps it. */
    static void act(Game game, String text) {
        AppRunner.runUntil("the " + text + " button", 20000, () -> actionButton(game, text) != null);
        tap(actionButton(game, text));
    }

    /** The value markers of the hands at a seat (player_N_hand), in hand order. */
    static java.util.List<Button> markers(Game game, int position) {
        java.util.List<Button> markers = new java.util.ArrayList<>();
        ViewGroup hands = game.findViewById(Hand.HAND_ID[position]);
        for (int i = 0; i < hands.getChildCount(); i++) {
            if (hands.getChildAt(i) instanceof Button) {
                markers.add((Button) hands.getChildAt(i));
            }
        }
        return markers;
    }

    /** The drawable resource a view's background was made from. */
    static int background(View view) {
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The popup window shown last, if it is still showing. */
    static PopupWindow showingPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The user's account at the stand-in, as other players see it. */
    static JSONObject userAccount() {
        String id = Character.getUserCharacter().getCharacterID();
        return json(AppRunner.post("characters/get/" + id + "/" + id + "/blackjack/", null));
    }

    /** The table document the user's client reads, fetched as the user. */
    static JSONObject userTableState() {
        try {
            String table = String.valueOf(userAccount().getInt("tableID"));
            return json(AppRunner.post("activity_logs/get/" + table + "/" + Character.getUserCharacter().getComboID() + "/", null));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app until the table document the user reads at the stand-in passes the check (asked every 250 ms). */
    static JSONObject waitForTable(String what, long timeoutMillis, java.util.function.Predicate<JSONObject> check) {
        JSONObject[] last = new JSONObject[1];
        long[] next = {0};
        AppRunner.runUntil(what + " at the stand-in", timeoutMillis, () -> {
            if (System.currentTimeMillis() < next[0]) {
                return false;
            }
            next[0] = System.currentTimeMillis() + 250;
            last[0] = userTableState();
            return check.test(last[0]);
        });
        return last[0];
    }

    /** The user's entry in a table document. */
    static JSONObject me(JSONObject state) {
        return player(state, Character.getUserCharacter().getCharacterID());
    }

    /** Calls the stand-in as the user's account from another device (to arrange what a test starts from). */
    static String asUser(String pathBeforeCombo, String pathAfterCombo) {
        return AppRunner.post(pathBeforeCombo + Character.getUserCharacter().getComboID() + pathAfterCombo, null);
    }

    /** The entry of a character in a table document's players, or null. */
    static JSONObject player(JSONObject state, String characterID) {
        try {
            JSONArray players = state.getJSONObject("table").getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                if (players.getJSONObject(i).getString("characterID").equals(characterID)) {
                    return players.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(text, e);
        }
    }

    private static int nextPrivateID = 5550001;
    private static final java.util.List<Client> clients = new java.util.ArrayList<>();

    /** Ends a test: the app's activities are taken down (the user leaves the table) and the other players leave theirs. */
    static void closeAll() {
        String user = Character.hasUserCharacter() ? Character.getUserCharacter().getCharacterID() : null;
        AppRunner.closeAll();
        if (user != null && !user.equals("new")) { // the playerleave goes out in the background: wait for it
            AppRunner.runUntil("the user's leave at the stand-in", 5000,
                    () -> json(AppRunner.post("characters/get/" + user + "/" + user + "/blackjack/", null)).optInt("tableID", -1) == -1);
        }
        for (Client client : clients) {
            if (client.table != null) {
                client.act("playerleave", client.id);
            }
        }
        clients.clear();
    }

    /** Another player: the test as a second client of the stand-in. */
    static final class Client {
        final String id, combo, handle;
        String table;

        /** Registers a new account with this handle. */
        Client(String handle) {
            String privateID = String.valueOf(nextPrivateID++);
            JSONObject account = json(AppRunner.post("characters/edit/new." + privateID + "/", "{\"handle\":\"" + handle + "\"}"));
            try {
                id = account.getString("characterID");
            } catch (JSONException e) {
                throw new AssertionError(account.toString(), e);
            }
            combo = id + "." + privateID;
            this.handle = handle;
            clients.add(this);
        }

        /** Calls the stand-in as this player; %s in the path stands for the player's combo ID. */
        String call(String path) {
            return AppRunner.post(String.format(path, combo), null);
        }

        /** Joins a table: "" lets the stand-in pick, "private" opens a private one, else a table ID. */
        JSONObject join(String tableID) {
            JSONObject reply = json(AppRunner.post("activity_logs/join/" + combo + "/" + (tableID.isEmpty() ? "" : tableID + "//"), null));
            table = reply.optString("tableID", null);
            return reply;
        }

        /** Polls the table (which also keeps the seat). */
        JSONObject poll() {
            return json(AppRunner.post("activity_logs/get/" + table + "/" + combo + "/", null));
        }

        void act(String type, String value) {
            AppRunner.post("activity_logs/add/" + table, "{\"character_id\":\"" + combo + "\",\"activity_type\":\"" + type
                    + "\",\"activity_value\":\"" + value + "\"}");
        }

        /** This player's seat at the table. */
        int position() {
            return player(poll(), id).optInt("position", -1);
        }

        /** The alerts waiting for this player (and clears them at the stand-in). */
        JSONArray alerts() {
            try {
                return new JSONArray(AppRunner.post("alerts/get/" + combo + "/", null));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        /** This player's account as the user sees it. */
        JSONObject accountSeenByUser() {
            return json(AppRunner.post("characters/get/" + id + "/" + Character.getUserCharacter().getCharacterID() + "/blackjack/", null));
        }
    }
}
