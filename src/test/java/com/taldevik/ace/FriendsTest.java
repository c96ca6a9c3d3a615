/*
 * Tests the Friends screen, the player profile it opens and the add-by-code screen against the
 * game server. Other players are Client instances. friend() makes a new player and completes a
 * friendship from both sides, and the tests then compare the rows in a FriendsTable with the
 * server's own lists, read through serverList, serverCounts and ids. One test skips the server and
 * hands a written reply to Friends.GotRelationshipsCallBack through answer(). Row lookups go
 * through rows and row, which match a row by its character's exact handle.
 */
package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.taldevik.ace.TableDriver.text;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.taldevik.ace.TableDriver.Client;

/**
 * Jobs 8 and 9: the friends list, from Friends on the main menu, and adding a friend by code. The
 * other players are the test acting as further clients of the stand-in. The methods share the
 * stand-in, so each makes friends of its own, with initials no other method uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsTest {

    @Test
    public void tabsShowTheCountsAndALetterFiltersTheList() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        friend("Quinn");
        friend("Kim");
        // Pat only sends a request, with no request from the user, so Pat stays pending rather
        // than becoming a friend.
        new Client("Pat").call("relationships/edit/%s/" + userID() + "/F");
        Friends friends = open(menu);
        FriendsTable online = friends.findViewById(R.id.friends_online_table);
        AppRunner.runUntil("Kim's row", 5000, () -> row(online, "Kim") != null);
        // The counts are read after Kim's row appears, so they include both new friendships; each
        // tab label must match them.
        JSONObject counts = serverCounts();
        assertEquals("ONLINE (" + counts.getInt("online") + ")", text(friends, R.id.friends_online_tab));
        assertEquals("OFFLINE (" + counts.getInt("offline") + ")", text(friends, R.id.friends_offline_tab));
        assertEquals("PENDING (" + counts.getInt("pending") + ")", text(friends, R.id.friends_pending_tab));
        assertNotNull(row(online, "Quinn"));

        View q = friends.findViewById(R.id.friends_q_button);
        assertTrue(q.isEnabled());
        // None of the handles this class uses starts with Z, so that letter's button is off.
        assertFalse(friends.findViewById(R.id.friends_z_button).isEnabled());
        q.performClick();
        // After the Q filter, Kim must be gone and every remaining row must start with Q.
        AppRunner.runUntil("the Q list", 5000, () -> row(online, "Quinn") != null);
        assertNull(row(online, "Kim"));
        for (FriendsTableViewRow row : rows(online)) {
            assertTrue(row.getCharacter().getHandle().startsWith("Q"));
        }
        // The friends' moves raise alerts over the screen; closing them lets the picture show the
        // list.
        closeAlerts();
        AppRunner.runFor(300);
        AppRunner.picture(friends, "menu-friends");

        // The pending tab shows its own table and hides the online one.
        friends.findViewById(R.id.friends_pending_tab).performClick();
        FriendsTable pending = friends.findViewById(R.id.friends_pending_table);
        AppRunner.runUntil("Pat's request", 5000, () -> row(pending, "Pat") != null);
        assertEquals(View.VISIBLE, pending.getVisibility());
        assertEquals(View.INVISIBLE, online.getVisibility());

        // Back on the main menu, the online-friends badge shows the count the list had.
        friends.finish();
        AppRunner.close(friends, menu);
        // The badge takes its number from the list's online count, so it equals the server's count
        // read earlier.
        assertEquals(String.valueOf(counts.getInt("online")), text(menu, R.id.online_friends_badge));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.online_friends_badge).getVisibility());
    }

    @Test
    public void pendingRequestsAreAcceptedAndDeclined() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        Client carl = new Client("Carl");
        Client dora = new Client("Dora");
        // Both players request without the user's side, so both appear under pending.
        carl.call("relationships/edit/%s/" + userID() + "/F");
        dora.call("relationships/edit/%s/" + userID() + "/F");
        Friends friends = open(menu);
        friends.findViewById(R.id.friends_pending_tab).performClick();
        FriendsTable pending = friends.findViewById(R.id.friends_pending_table);
        AppRunner.runUntil("the requests", 5000, () -> row(pending, "Carl") != null && row(pending, "Dora") != null);

        row(pending, "Carl").performClick();
        // The selected row decides which request the add button accepts. Carl leaves the pending
        // list while Dora stays.
        friends.findViewById(R.id.friends_addfriend_button).performClick();
        AppRunner.runUntil("the list without Carl", 5000, () -> row(pending, "Carl") == null && row(pending, "Dora") != null);
        // The server's characters/get answer for the user and Carl now reports isFriend true.
        assertTrue(new JSONObject(carl.call("characters/get/" + userID() + "/" + carl.id + "/blackjack/")).getBoolean("isFriend"));

        row(pending, "Dora").performClick();
        friends.findViewById(R.id.friends_decline_button).performClick();
        // The wait reads the server's pending list rather than the screen's row.
        AppRunner.runUntil("Dora's request declined", 5000, () -> !serverList("pending").contains(dora.id));
        assertFalse(new JSONObject(dora.call("characters/get/" + userID() + "/" + dora.id + "/blackjack/")).getBoolean("isFriend"));
    }

    @Test
    public void joiningAFriendsTableSeatsTheUserWithTheFriend() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        Client bob = friend("Bob");
        // Bob joins a table, and the reply's tableID names the table the user must end up at.
        String table = new JSONObject(bob.call("activity_logs/join/%s/-1/1//")).getString("tableID");
        Friends friends = open(menu);
        FriendsTable online = friends.findViewById(R.id.friends_online_table);
        AppRunner.runUntil("Bob's row", 5000, () -> row(online, "Bob") != null);
        row(online, "Bob").performClick();
        View join = friends.findViewById(R.id.friends_jointable_button);
        assertEquals(View.VISIBLE, join.getVisibility());
        join.performClick();
        // The click starts Game at once, so follow needs no wait. The seats come later, so the
        // test waits until the Table singleton holds both characters.
        Game game = AppRunner.follow(friends, Game.class);
        AppRunner.runUntil("the table with Bob", 10000,
                () -> Table.getInstance() != null && Table.getInstance().playerWithCharacterID(bob.id) != null
                        && Table.getInstance().playerWithCharacterID(userID()) != null);
        // The server then reports the same tableID that Bob's join returned.
        assertEquals(table, new JSONObject(bob.call("characters/get/" + userID() + "/" + bob.id + "/blackjack/")).getString("tableID"));
        game.finish();
        AppRunner.close(game, friends);
    }

    @Test
    public void playerInfoShowsTheFriendsProfileWithStatsAndAwards() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        friend("Gina");
        Friends friends = open(menu);
        FriendsTable online = friends.findViewById(R.id.friends_online_table);
        AppRunner.runUntil("Gina's row", 5000, () -> row(online, "Gina") != null);
        row(online, "Gina").performClick();
        // Gina joined no table, so her row's game button reads In Lobby.
        assertEquals("In Lobby", text(friends, R.id.friends_othergame_button));
        friends.findViewById(R.id.friends_playerinfo_button).performClick();
        GenericProfile profile = AppRunner.waitForNext(friends, GenericProfile.class, 5000);
        ViewGroup awards = profile.findViewById(R.id.profile_all_awards);
        AppRunner.runUntil("Gina's awards", 5000, () -> awards.getChildCount() > 0);
        assertEquals("Gina", text(profile, R.id.profile_name_field));
        // Her first award is First Friend, from the friendship made above. With no hands played
        // the total reads 0, and the avatar group holds three views.
        assertEquals("First Friend", ((TextView) awards.getChildAt(0).findViewById(R.id.award_name)).getText().toString());
        assertEquals("0", text(profile, R.id.profile_totalhands_value));
        assertEquals(3, ((ViewGroup) profile.findViewById(R.id.profile_avatar_group)).getChildCount());
        closeAlerts();
        AppRunner.runFor(300);
        AppRunner.picture(profile, "menu-player-info");
    }

    @Test
    public void friendCodeSendsARequestAndAnEmptyOneIsRefused() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        Client hank = new Client("Hank");
        Friends friends = open(menu);
        friends.findViewById(R.id.friends_find_new_button).performClick();
        FriendsAdd add = AppRunner.waitForNext(friends, FriendsAdd.class, 5000);
        // The user's friend code is the character ID, which is why hank.id works as a code below.
        assertEquals(userID(), text(add, R.id.friends_add_selfcode));
        TextView code = add.findViewById(R.id.friends_add_code);
        View send = add.findViewById(R.id.friends_add_button);

        // With the code empty, the alert is set at once without a server call, so no wait is
        // needed.
        send.performClick();
        assertEquals("INVALID FRIEND CODE", text(add, R.id.friends_add_alert));

        code.setText(hank.id);
        send.performClick();
        // While the request is out the alert reads SUBMITTING TO SERVER, and the wait ends on
        // whatever text replaces it.
        AppRunner.runUntil("the answer", 5000, () -> !text(add, R.id.friends_add_alert).equals("SUBMITTING TO SERVER"));
        assertEquals("SUCCESS", text(add, R.id.friends_add_alert));
        // Hank's pending list holding the user shows that the request reached the server.
        assertTrue(ids(new JSONObject(hank.call("relationships/search/%s/pending/RECENT/"))).contains(userID()));

        // No player has this ID, so the server's refusal text is shown, and the field and button
        // stay enabled for another try.
        code.setText("424242");
        send.performClick();
        AppRunner.runUntil("the answer", 5000, () -> !text(add, R.id.friends_add_alert).equals("SUBMITTING TO SERVER"));
        assertEquals("No player has that friend code", text(add, R.id.friends_add_alert));
        assertTrue(code.isEnabled() && send.isEnabled());
        closeAlerts();
        AppRunner.runFor(300);
        AppRunner.picture(add, "menu-friends-add");
    }

    @Test
    public void numberFilterAsksForNumbersAndATabSwitchGoesBackToRecent() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        // A handle that starts with a digit is what the number filter keeps; Lee is there to be
        // filtered out.
        friend("7Up");
        friend("Lee");
        Friends friends = open(menu);
        FriendsTable online = friends.findViewById(R.id.friends_online_table);
        AppRunner.runUntil("both rows", 5000, () -> row(online, "7Up") != null && row(online, "Lee") != null);

        View number = friends.findViewById(R.id.friends_number_button);
        assertTrue(number.isEnabled());
        // The # filter keeps 7Up and drops Lee. Recent then brings both back, and L keeps only
        // Lee.
        number.performClick();
        AppRunner.runUntil("the # list", 5000, () -> row(online, "7Up") != null && row(online, "Lee") == null);
        friends.findViewById(R.id.friends_recent_button).performClick();
        AppRunner.runUntil("the recent list", 5000, () -> row(online, "7Up") != null && row(online, "Lee") != null);
        friends.findViewById(R.id.friends_l_button).performClick();
        AppRunner.runUntil("the L list", 5000, () -> row(online, "7Up") == null && row(online, "Lee") != null);
        // Leaving the online tab and coming back resets the filter to recent, so both rows return.
        friends.findViewById(R.id.friends_offline_tab).performClick();
        friends.findViewById(R.id.friends_online_tab).performClick();
        AppRunner.runUntil("the recent list again", 5000, () -> row(online, "7Up") != null && row(online, "Lee") != null);

        // A name with a slash goes out as one path segment: no friend's initial is "L/x".
        JSONObject[] reply = new JSONObject[1];
        // The one-element array lets the anonymous callback hand its reply out to the waiting
        // lambda.
        Server.getInstance().getRelationships("online", "L/x", new AceCallBackInterface() {
            @Override
            public void onComplete() {
                reply[0] = mJSON;
            }
        });
        AppRunner.runUntil("the answer", 5000, () -> reply[0] != null);
        assertEquals(0, reply[0].getJSONArray("result").length());
    }

    @Test
    public void rowActionsAndFiltersFollowTheServersAnswer() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        Friends friends = open(menu);
        FriendsTable online = friends.findViewById(R.id.friends_online_table);
        AppRunner.runUntil("the first answer", 5000, () -> text(friends, R.id.friends_online_tab).startsWith("ONLINE ("));
        String offline = text(friends, R.id.friends_offline_tab);
        // A written reply. Tess is online at a table with 9 players, Uma is offline in another
        // game type, and Vic is online at a table with 8. Only the online count is given, so the
        // offline tab keeps the label it had.
        answer(friends, "{\"result\":[{\"characterID\":\"9001\",\"handle\":\"Tess\",\"online\":true,\"playersAtTable\":9,\"tableID\":5},"
                + "{\"characterID\":\"9002\",\"handle\":\"Uma\",\"online\":false,\"gameType\":\"Hold 'Em\"},"
                + "{\"characterID\":\"9003\",\"handle\":\"Vic\",\"online\":true,\"playersAtTable\":8,\"tableID\":6}],"
                + "\"counts\":{\"online\":3},\"filters\":{\"T\":true,\"NUMBER\":true,\"U\":false}}");
        AppRunner.runUntil("the rows", 5000, () -> rows(online).size() == 3);
        assertEquals("ONLINE (3)", text(friends, R.id.friends_online_tab));
        assertEquals(offline, text(friends, R.id.friends_offline_tab));
        // Recent stays on. T and NUMBER are on as the filters say, U is off as given, and V, which
        // the filters leave out, is off.
        assertTrue(friends.findViewById(R.id.friends_recent_button).isEnabled());
        assertTrue(friends.findViewById(R.id.friends_t_button).isEnabled());
        assertTrue(friends.findViewById(R.id.friends_number_button).isEnabled());
        assertFalse(friends.findViewById(R.id.friends_u_button).isEnabled());
        assertFalse(friends.findViewById(R.id.friends_v_button).isEnabled());

        row(online, "Tess").performClick();
        // With 9 players Tess's table counts as full: the full button shows and join hides. Vic's
        // 8 shows join instead.
        assertEquals(View.VISIBLE, friends.findViewById(R.id.friends_tablefull_button).getVisibility());
        assertEquals(View.INVISIBLE, friends.findViewById(R.id.friends_jointable_button).getVisibility());
        row(online, "Uma").performClick();
        // Uma's gameType becomes the label In Hold 'Em.
        assertEquals("In Hold 'Em", text(friends, R.id.friends_othergame_button));
        assertEquals(View.VISIBLE, friends.findViewById(R.id.friends_othergame_button).getVisibility());
        row(online, "Vic").performClick();
        assertEquals(View.VISIBLE, friends.findViewById(R.id.friends_jointable_button).getVisibility());
        assertEquals(View.INVISIBLE, friends.findViewById(R.id.friends_tablefull_button).getVisibility());

        // Filters that are not an object turn every letter filter off; the recent one ("!") stays.
        answer(friends, "{\"filters\":[\"T\"]}");
        assertTrue(friends.findViewById(R.id.friends_recent_button).isEnabled());
        assertFalse(friends.findViewById(R.id.friends_t_button).isEnabled());
    }

    static void answer(Friends friends, String json) throws Exception {
        // The callback is an inner class of Friends, so it is built from this instance. onComplete
        // runs at once on the test thread, with no server call.
        Friends.GotRelationshipsCallBack answer = friends.new GotRelationshipsCallBack();
        answer.setJSON(new JSONObject(json));
        answer.onComplete();
    }

    /** Closes the alerts that the friends' moves brought up ("New Friend", "Friend Request"), as the user does. */
    static void closeAlerts() {
        // Every dialog still showing is closed through its close button. A showing dialog without
        // that button would make findViewById return null, and the click would throw.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.findViewById(R.id.popup_modal_close_button).performClick();
            }
        }
    }

    static Friends open(StartUp menu) {
        menu.findViewById(R.id.friends_button).performClick();
        return AppRunner.waitForNext(menu, Friends.class, 5000);
    }

    static String userID() {
        return Character.getUserCharacter().getCharacterID();
    }

    /** A new player who has become the user's friend (the user's request, accepted). */
    static Client friend(String handle) throws Exception {
        // The user's request goes out under the combo ID, and the new player's matching edit
        // completes the friendship.
        Client friend = new Client(handle);
        AppRunner.post("relationships/edit/" + Character.getUserCharacter().getComboID() + "/" + friend.id + "/F", null);
        friend.call("relationships/edit/%s/" + userID() + "/F");
        return friend;
    }

    /** The user's friends of one kind, as the stand-in lists them: their IDs. */
    static List<String> serverList(String type) {
        // Checked exceptions become an AssertionError so that this can be called inside a runUntil
        // condition, which cannot throw them.
        try {
            return ids(new JSONObject(AppRunner.post("relationships/search/" + Character.getUserCharacter().getComboID() + "/" + type + "/RECENT/", null)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject serverCounts() throws Exception {
        // The counts come from the online search and cover all three tabs.
        return new JSONObject(AppRunner.post("relationships/search/" + Character.getUserCharacter().getComboID() + "/online/RECENT/", null))
                .getJSONObject("counts");
    }

    static List<String> ids(JSONObject search) throws Exception {
        List<String> ids = new ArrayList<>();
        // getJSONArray throws if result is missing, and an empty result gives an empty list. The
        // IDs keep the server's order.
        JSONArray result = search.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            ids.add(result.getJSONObject(i).getString("characterID"));
        }
        return ids;
    }

    static List<FriendsTableViewRow> rows(FriendsTable table) {
        List<FriendsTableViewRow> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Children that are not friend rows are skipped.
            if (table.getChildAt(i) instanceof FriendsTableViewRow) {
                rows.add((FriendsTableViewRow) table.getChildAt(i));
            }
        }
        return rows;
    }

    static FriendsTableViewRow row(FriendsTable table, String handle) {
        for (FriendsTableViewRow row : rows(table)) {
            // The match is exact and case-sensitive; if two rows share a handle, the first one
            // wins.
            if (row.getCharacter().getHandle().equals(handle)) {
                return row;
            }
        }
        return null;
    }
}
