package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The user character's rules that the menu jobs rest on: the IDs it is known by, its cached avatars and decorations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharacterRulesTest {

    @Test
    public void comboIDTakesTheSavedRandomPrivateIDAndTheSession() throws Exception {
        AppRunner.startToMainMenu();
        Character user = Character.getUserCharacter();
        String privateID = user.getPrivateID();
        assertTrue(privateID, privateID.matches("[0-9]+"));
        assertEquals(privateID, RuntimeEnvironment.getApplication().getSharedPreferences("AceUserData", Context.MODE_PRIVATE)
                .getString("privateID", null));
        // Not made from the device ID, which others can know.
        String device = "9774d56d682e549c";
        byte[] md5 = MessageDigest.getInstance("MD5").digest((device + " " + device).getBytes("UTF-8"));
        assertNotEquals(String.valueOf(Math.abs(new BigInteger(1, md5).intValue())), privateID);
        assertEquals(user.getCharacterID() + "." + privateID + "." + user.getSessionID(), user.getComboID());
        String session = user.getSessionID();
        user.setSessionID(null);
        assertEquals(user.getCharacterID() + "." + privateID, user.getComboID());
        user.setSessionID(session);
        // Another player, known by ID only, has no combo of its own.
        assertEquals("new", new Character("2002").getComboID());
    }

    @Test
    public void aMissingCachedAvatarDoesNotTakeTheOneBefore() throws Exception {
        // A happy picture cached from an earlier run, and a neutral one whose upload is still due but
        // whose file is gone: the happy one is uploaded again, the neutral one is not made from it.
        Context app = RuntimeEnvironment.getApplication();
        Bitmap happy = Bitmap.createBitmap(126, 84, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new java.io.File(app.getCacheDir(), "avatarPos.png"))) {
            happy.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SharedPreferences prefs = app.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(Character.AVATAR_POSITIVE_NEEDS_UPLOAD, true)
                .putBoolean(Character.AVATAR_NEUTRAL_NEEDS_UPLOAD, true).commit();

        AppRunner.startToMainMenu();
        String id = Character.getUserCharacter().getCharacterID();
        AppRunner.runUntil("the happy picture's upload", 5000, () -> !prefs.getBoolean(Character.AVATAR_POSITIVE_NEEDS_UPLOAD, true));
        assertEquals(200, status("characters/downloadImage/avatarPos/" + id + "/"));
        AppRunner.runFor(500);
        assertEquals(404, status("characters/downloadImage/avatarNeutral/" + id + "/"));
        assertTrue(prefs.getBoolean(Character.AVATAR_NEUTRAL_NEEDS_UPLOAD, false));
    }

    @Test
    public void onlyADecorationWhoseImageDecodesIsCached() {
        StartUp menu = AppRunner.startToMainMenu();
        SharedPreferences prefs = menu.getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
        new DecorationView(menu, "nosuch", null); // the stand-in answers an error: no image
        new DecorationView(menu, "soda", null);
        AppRunner.runUntil("the soda cached", 5000, () -> prefs.contains("decoration_soda"));
        assertFalse(prefs.contains("decoration_nosuch"));
    }

    /** A player's state loaded again (a second download, a cache hit) keeps each recent award once. */
    @Test
    public void aStateLoadedAgainKeepsEachRecentAwardOnce() throws Exception {
        Character other = new Character("2002");
        JSONObject state = new JSONObject("{recentAwards:['First Friend','High Roller']}");
        other.loadState(state);
        other.loadState(state);
        assertEquals(Arrays.asList("First Friend", "High Roller"), other.getRecentAwards());
    }

    static int status(String path) throws Exception {
        return ((HttpURLConnection) new URL(System.getProperty("ace.server.url") + "/" + path).openConnection()).getResponseCode();
    }
}
