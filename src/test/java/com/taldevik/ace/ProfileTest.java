package com.taldevik.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Job 7: the profile, from Profile on the main menu: rename, and an avatar picked from the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * The valid rename must finish uploading before the invalid one is tried. After "x_y" is
     * refused, both the local handle and the server's handle must still be "Ace21".
     */
    @Test
    public void validHandleIsSavedAndUploadedAndAnInvalidOneIsRefused() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        Profile profile = open(menu);
        String id = Character.getUserCharacter().getCharacterID();
        assertEquals(id, ((TextView) profile.findViewById(R.id.profile_friend_code_value)).getText().toString());
        AppRunner.runFor(300);
        AppRunner.picture(profile, "menu-profile");

        EditText handle = profile.findViewById(R.id.profile_name_field);
        handle.setText("Ace21");
        handle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The upload is taken as finished once isDownloading turns false.
        AppRunner.runUntil("the upload", 5000, () -> !Character.getUserCharacter().isDownloading());
        assertEquals("Ace21", TableDriver.userAccount().getString("handle"));

        // "x_y" has the right length but contains an underscore.
        handle.setText("x_y");
        handle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog alert = (AlertDialog) AppRunner.showingDialog();
        assertNotNull(alert);
        assertEquals("Invalid Handle", shadowOf(alert).getTitle().toString());
        assertEquals("Handle must be made up of letters & numbers only.", shadowOf(alert).getMessage().toString());
        AppRunner.runFor(300);
        AppRunner.picture(profile, "menu-profile-invalid-handle");
        assertEquals("Ace21", Character.getUserCharacter().getHandle());
        assertEquals("Ace21", TableDriver.userAccount().getString("handle"));
    }

    /**
     * Bob is a second client. The test waits until his handle is known locally, then opens his
     * profile through the characterID extra. After leaving, the user's handle must still be the
     * one saved earlier, not Bob's name from the field.
     */
    @Test
    public void leavingAnotherPlayersProfileKeepsTheUsersHandle() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        String mine = Character.getUserCharacter().getHandle();
        TableDriver.Client bob = new TableDriver.Client("Bob");
        Character other = Character.getCharacterWithID(bob.id);
        AppRunner.runUntil("Bob's details", 5000, () -> "Bob".equals(other.getHandle()));
        menu.startActivity(new Intent(menu, Profile.class).putExtra("characterID", bob.id));
        Profile profile = AppRunner.follow(menu, Profile.class);
        assertEquals("Bob", ((TextView) profile.findViewById(R.id.profile_name_field)).getText().toString());
        profile.finish();
        AppRunner.close(profile, menu);
        assertEquals(mine, Character.getUserCharacter().getHandle());
    }

    @Test
    public void avatarPickedFromTheGalleryIsShownAndUploaded() throws Exception {
        // The provider is set up before the menu starts, under the same authority as the URI in
        // the pick result.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        StartUp menu = AppRunner.startToMainMenu();
        Profile profile = open(menu);
        String id = Character.getUserCharacter().getCharacterID();

        profile.findViewById(R.id.profile_pic_positive).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Gallery.path must be set before receiveResult, because query returns the static path
        // when the result is handled.
        Gallery.path = picture(profile.getCacheDir(), 252, 168);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://gallery/images/1")));

        ImageView shown = profile.findViewById(R.id.profile_pic_positive);
        Bitmap avatar = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The shown avatar is 126 by 84, half the 252 by 168 photo in each dimension.
        assertEquals(126, avatar.getWidth());
        assertEquals(84, avatar.getHeight());
        // The needs-upload flag defaults to true when it is missing, so the poll ends only once
        // the flag is stored as false.
        AppRunner.runUntil("the upload", 5000, () -> !profile.getSharedPreferences("AceUserData", Context.MODE_PRIVATE)
                .getBoolean(Character.AVATAR_POSITIVE_NEEDS_UPLOAD, true));
        Bitmap served = BitmapFactory.decodeStream(open("characters/downloadImage/avatarPos/" + id + "/"));
        assertEquals(126, served.getWidth());
        assertEquals(84, served.getHeight());
        // At half scale the second colour starts at x = 42 (84 / 2), so pixel (60, 40) lies in the
        // second colour.
        assertEquals(avatar.getPixel(60, 40), served.getPixel(60, 40));
        AppRunner.runFor(300);
        AppRunner.picture(profile, "menu-profile-avatar");
    }

    @Test
    public void handleRulesGiveTheirMessagesAndLeavingSavesOnlyAValidHandle() throws Exception {
        StartUp menu = AppRunner.startToMainMenu();
        Profile profile = open(menu);
        EditText handle = profile.findViewById(R.id.profile_name_field);
        String letters = "Handle must be made up of letters & numbers only.", length = "Handle must be 2 - 12 letters.";
        // Each pair holds an input and the message it must get. "a", "_" and the 13-letter
        // "abcdefghijklm" get the length message, while "a_" and "abcdefghijkl_" get the letters
        // message.
        String[][] refused = {{"a", length}, {"abcdefghijklm", length}, {"a_", letters}, {"_", length}, {"abcdefghijkl_", letters}};
        for (String[] bad : refused) {
            handle.setText(bad[0]);
            handle.onEditorAction(EditorInfo.IME_ACTION_DONE);
            AlertDialog alert = (AlertDialog) AppRunner.showingDialog();
            // bad[0] serves as the assertion message, so a failure names the input.
            assertEquals(bad[0], bad[1], shadowOf(alert).getMessage().toString());
            // Pressing OK and waiting for the alert to close makes sure the next input's alert is
            // the one read.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRunner.runUntil("OK to close the alert", 1000, () -> !alert.isShowing());
        }
        // The accepted inputs sit at the 2- and 12-character limits.
        for (String good : new String[] {"Al", "abcdefghijk9"}) {
            handle.setText(good);
            handle.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertNull(AppRunner.showingDialog());
            assertEquals(good, Character.getUserCharacter().getHandle());
        }

        // Leaving the screen with a handle typed: a valid one is saved and uploaded, an invalid one dropped.
        AppRunner.runUntil("the uploads", 5000, () -> !Character.getUserCharacter().isDownloading());
        // "Bo" is set without the done action, so it is saved only because the screen is left.
        // optString is used so the poll does not throw while the handle is absent.
        handle.setText("Bo");
        profile.finish();
        AppRunner.close(profile, menu);
        AppRunner.runUntil("Bo at the stand-in", 5000, () -> "Bo".equals(TableDriver.userAccount().optString("handle")));
        Profile again = open(menu);
        ((EditText) again.findViewById(R.id.profile_name_field)).setText("B o");
        // "B o" contains a space, so leaving drops it: the handle stays "Bo" and no alert is
        // shown.
        again.finish();
        AppRunner.close(again, menu);
        assertEquals("Bo", Character.getUserCharacter().getHandle());
        assertNull(AppRunner.showingDialog());
    }

    /**
     * Waits up to 5000 ms for Profile after the tap.
     */
    static Profile open(StartUp menu) {
        menu.findViewById(R.id.profile_button).performClick();
        Profile profile = AppRunner.waitForNext(menu, Profile.class, 5000);
        assertEquals(Character.getUserCharacter().getHandle(),
                ((TextView) profile.findViewById(R.id.profile_name_field)).getText().toString());
        return profile;
    }

    /** A photo on the device: a PNG of two colours, written to a file. */
    static String picture(File dir, int width, int height) throws IOException {
        // The whole bitmap is filled with the first colour, then every column from width / 3 is
        // painted with the second. For 252 columns, x 0 to 83 keep the first colour and x 84 to
        // 251 take the second.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF2E7D32);
        for (int x = width / 3; x < width; x++) {
            for (int y = 0; y < height; y++) {
                photo.setPixel(x, y, 0xFFFFB300);
            }
        }
        // The file is always named photo.png in the given directory, so a later call overwrites
        // it.
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    static InputStream open(String path) throws IOException {
        // The path is appended to the server URL property. A status other than 200 fails the test
        // before any stream is returned.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ace.server.url") + "/" + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        return connection.getInputStream();
    }

    /** The gallery's media store: each picture's file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test can set it before the provider's query runs.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI or projection, the cursor has one row, with the file path in the
            // DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update do nothing; only query and getType take part in the pick.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
