/*
 * Holds one player's profile (identity, cash, XP, stats, friendship, rating and three avatars) and
 * moves it between the server, SharedPreferences and the UI. Server replies arrive through the
 * inner callback classes, which call onDownloadSuccess or onDownloadFailure or update fields
 * directly. The shared mIsDownloading flag keeps each instance to one upload or download at a
 * time. On the static side, setupUserCharacter builds or refreshes the single user character from
 * stored preferences or device identifiers, uploads it and starts its avatars, while
 * getCharacterWithID hands out cached instances for other IDs. setupUserCharacter must run before
 * any method that needs the static context, and getUserCharacter triggers it when needed; the XP
 * helpers are pure functions of an XP count.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Character {

    public static final int MIN_HANDLE_LENGTH = 2;
    public static final int MAX_HANDLE_LENGTH = 12;
    /**
     * Name of the private SharedPreferences file behind every read and write in this class: the
     * user profile keys, the avatar pending-upload flags and the per-character
     * lastRatedAtTime_<id> entries.
     */
    public static final String USER_DATA = "AceUserData";
    public static final String DEFAULT_HANDLE = "AndroidUser";
    public static final String DEFAULT_ID = "testemulator";

    /**
     * Each avatar name is both the image name passed to AsyncImage and Server.uploadImage and,
     * through the matching NEEDS_UPLOAD constant, the key of a boolean preference that stays true
     * from uploadImage until a successful upload callback.
     */
    public static final String AVATAR_POSITIVE = "avatarPos";
    public static final String AVATAR_POSITIVE_NEEDS_UPLOAD = "NeedToUploadAvatarPositive";
    public static final String AVATAR_NEGATIVE = "avatarNeg";
    public static final String AVATAR_NEGATIVE_NEEDS_UPLOAD = "NeedToUploadAvatarNegative";
    public static final String AVATAR_NEUTRAL = "avatarNeutral";
    public static final String AVATAR_NEUTRAL_NEEDS_UPLOAD = "NeedToUploadAvatarNeutral";

    /**
     * Values accepted by rateCharacter; any other int is sent the same way as RATE_UP but without
     * the local popularity increment.
     */
    public static final int RATE_DOWN = -1;
    public static final int RATE_DOWN_UNDO = 0;
    public static final int RATE_UP = 1;
    public static final long RATING_TIMEOUT = 3600000; // 1 hour in ms

    /**
     * Built with double-brace initialization, which makes this an anonymous HashMap subclass; the
     * keys are numeric strings from 50 to 62 with 60 absent.
     */
    public static final HashMap<String, String> AI_HANDLES = new HashMap<String, String>() {{
        put("50", "DealerBot");
        put("51", "JokerBot");
        put("52", "SpadeBot");
        put("53", "ClubBot");
        put("54", "HeartBot");
        put("55", "CowNibbleBot");
        put("56", "DiamondBot");
        put("57", "ScrapperBot");
        put("58", "QueenBotBot");
        put("59", "KingBot");
        put("61", "TenBot");
        put("62", "AceHighBot");
    }};

    /**
     * Process-wide user character; created lazily by getUserCharacter through setupUserCharacter
     * and cleared by destroyUserCharacter.
     */
    private static Character mUserCharacter = null;
    /**
     * Shared by all instances and set only in setupUserCharacter, so the constructor, saveToLocal,
     * setLastRatedAtTime and the image code depend on that having run first. The constructor
     * tolerates null here; saveToLocal and setLastRatedAtTime do not.
     */
    private static Context mContext = null;
    /**
     * Cache keyed by character ID. getCharacterWithID, save() and setupUserCharacter add to it and
     * nothing in this class removes entries, so each ID maps to one shared instance.
     */
    private static HashMap<String, Character> mCharacterCache = new HashMap<String, Character>();

    private String mSessionID = null;
	private String mCharacterID = null;
    private String mPrivateID = null;
    private String mUDID = null;
    private String mHandle = null;
    private String mName = null;
    private int mTotalCash = 0;
    private int mReservedCash = 0;
    private int mTotalXP = 0;
    private int mXPLevel = 0;
    private int mXPToNextLevel = 0;
    private int mPlayersAtTable = 0;
    private String mDevice = null;
    private String mModel = null;
    private int mPlayersEliminated = 0;
    private int mHandsWon = 0;
    private int mTotalHandsPlayed = 0;
    private int mTotalPotsBought = 0;
    private int mInvitedByCharacterID = 0;
    private int mInvitedAtTime = 0;
    private boolean mOnline = false;
    private int mOtherPlayers = 0;
    private boolean mIsFriend = false;
    /**
     * Stays -1 until loadState receives a tableID.
     */
    private int mTableID = -1;
    private int mDailyChips = 0;

    // friends
    private int mPendingFriendsCount = 0;
    private int mOnlineFriendsCount = 0;

    // stats
    private JSONObject mStats = null;

    // rating
    private int mRating = 0;
    /**
     * Set by loadState from either a boolean or an int, and changed locally by rateCharacter.
     */
    private boolean mFlag = false;
    /**
     * Raised locally by a RATE_UP and then overwritten with the server's value in
     * CharacterRatedCallBack.
     */
    private int mPopularity = 0;

    /**
     * Cleared and refilled whenever loadState sees recentAwards; getRecentAwards hands out this
     * same list.
     */
    private ArrayList<String> mRecentAwards = new ArrayList<String>();

    private String mGameType = null;

    // gifts
    private int mGiftsSent = 0;
    private int mGiftsReceived = 0;

    /**
     * True only for the instance built by setupUserCharacter; save() uses it to decide whether to
     * persist to SharedPreferences.
     */
    private boolean mIsUserCharacter = false;
    /**
     * Filled only from the deviceID preference in loadFromLocal, where it serves as the fallback
     * for udid.
     */
    private String mDeviceID;

    private String mOSVersion = null;
    private String mAppName = null;
    private String mAppVersion = null;
    private String mLocale = null;
    private String mAndroidID = null;
    private boolean mIsRegistered = false;
    /**
     * In-flight guard shared by upload and download: while it is true, further upload(),
     * download() and downloadData calls are ignored. onDownloadSuccess, onDownloadFailure and
     * CharacterUploadCallBack clear it.
     */
    private boolean mIsDownloading = false;
    /**
     * Set by loadState even when parsing threw partway.
     */
    private boolean mIsValid = false;

    /**
     * Set for a new user character whose ID is still new; onDownloadSuccess then runs
     * downloadUserImages once.
     */
    private boolean mNeedToDownloadImages = false;
    /**
     * The constructor sets all three to true; loadState can switch them off, and
     * downloadImage(String, boolean) then passes null instead of the avatar name.
     */
    private boolean mHasAvatarNeg = false;
    private boolean mHasAvatarPos = false;
    private boolean mHasAvatarNeutral = false;

    /**
     * Created lazily by the setAvatar methods, and replaced on each downloadImage call.
     */
    private AsyncImage mAvatarNeutral = null;
    private AsyncImage mAvatarPos = null;
    private AsyncImage mAvatarNeg = null;

    private String mEditFailedString = null;

    /**
     * Millisecond value persisted per character under lastRatedAtTime_<id>; the constructor reads
     * it and setLastRatedAtTime writes it.
     */
    private long mLastRatedAtTime = 0;

	/**
     * CHARACTER INSTANCE
     */

    public Character(String charID) {

        // The ??? placeholders and zero cash show until loadState fills real values; charID may be
        // null, as it is for the user character.
        mCharacterID = charID;
        mHandle = "???";
        mName = "???";
        mTotalCash = 0;
        mReservedCash = 0;
        mOnline = false;
        mPlayersAtTable = 0;
        mDevice = "";
        mDailyChips = 0;

        // All avatars are assumed present, so downloadImages asks for the named images until
        // server state says otherwise.
        mHasAvatarNeg = true;
        mHasAvatarNeutral = true;
        mHasAvatarPos = true;

        // The per-character rating time is restored only when setupUserCharacter has already set
        // the static context; otherwise it stays 0.
        if (mContext != null) {
            SharedPreferences localUserData =  mContext.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
            mLastRatedAtTime = localUserData.getLong("lastRatedAtTime_" + charID, 0);
        }
	}

    @SuppressWarnings("deprecation")
    private void setDeviceName() {
        mDevice = Build.PRODUCT;
    }

    /**
     * Returns the mobile device name that a player is using
     * @return mobile device name
     */
    public String getDevice() {
        return mDevice;
    }

    /**
     * Is Character data valid from server?
     * @return true if there is a valid download of data
     */
    public boolean isValid() {
        return this.mIsValid;
    }

    /**
     * Returns whether or not we are downloading data from server. If true,
     * then we should do our best to not flood server with duplicate requests
     * @return true if we are downloading data
     */
    public boolean isDownloading() {
        return this.mIsDownloading;
    }

    /**
     * Lets code outside this class clear the in-flight guard, for example after a caller-supplied
     * callback.
     */
    public void setIsDownloading(boolean isIt) {
        this.mIsDownloading = isIt;
    }

    /**
     * Save character data. Always upload and sync with server
     */
    public void save() {
        // The local save below happens right away, without waiting for the upload reply, so
        // SharedPreferences gets the values held before the server answers.
        Log.d("blackjack", "Character::save - Saving character: " + mCharacterID);
        // sync character with the server to pull character ID & private ID
        upload(null);

        if (mIsUserCharacter) {
            saveToLocal();
        }
        // Keyed by whatever the ID is now, which can still be new (or null) before the server
        // assigns one.
        mCharacterCache.put(this.mCharacterID, this);

    }


    /**
     * Upload character data to server.
     */
    public void upload(AceCallBackInterface callback) {
        // Skipped silently when a request is in flight or the ID is null, and in that case this
        // call never invokes the callback.
        if (!mIsDownloading && mCharacterID != null) {

            // If we are already downloading from server, ignore
            mIsDownloading = true;
            Server server = Server.getInstance();
            // A caller-supplied callback replaces CharacterUploadCallBack, so mIsDownloading stays
            // true for that request until something calls setIsDownloading(false),
            // onDownloadSuccess or onDownloadFailure.
            if (callback != null) {
                server.uploadCharacter(this, callback);
            } else {
                server.uploadCharacter(this, new CharacterUploadCallBack());
            }
        }
    }

    /**
     * Download latest data from server if we are not already downloading.
     */
    private void download() {
        // A null ID only logs and sends nothing. The flag is set before the request, so a second
        // call made before the reply is ignored.
        if (!mIsDownloading) {
            if (mCharacterID != null) {
                // If we are already downloading from server, ignore
                mIsDownloading = true;

                Server server = Server.getInstance();
                server.downloadCharacter(this, new CharacterDownloadCallBack());
            } else {
                Log.d("blackjack", "Character::download - Character download with empty ID called for " + this.mHandle);
            }
        }
    }

    /**
     * Routes the reply through CharacterDownloadCallBack, which calls onDownloadSuccess or
     * onDownloadFailure.
     */
    public void downloadData() {
        download();
    }

    /**
     * Same guards as download(), but the reply goes only to the given callback. loadState runs and
     * mIsDownloading clears only if that callback calls onDownloadSuccess or onDownloadFailure.
     */
    public void downloadData(AceCallBackInterface callback) {
        if (!mIsDownloading) {
            if (mCharacterID != null) {
                // If we are already downloading from server, ignore
                mIsDownloading = true;

                Server server = Server.getInstance();
                server.downloadCharacter(this, callback);
            } else {
                Log.d("blackjack", "Character::download - Character download with empty ID called for " + this.mHandle);
            }
        }
    }

    /**
     * The data download and the avatar requests start independently. The images use the has-avatar
     * flags as they are now, before the data reply can change them.
     */
    public void downloadAll() {
        downloadData();
        downloadImages();
    }

    /**
     * Update character with success data from server.
     * @param response JSON object
     */
    public void onDownloadSuccess(JSONObject response) {
        // The state is applied before the guard is cleared.
        loadState(response);
        mIsDownloading = false;

        // images could not be downloaded earlier (no character ID yet), download now
        if (this.mNeedToDownloadImages) {
            // This method is static and always acts on the user character, whichever instance got
            // the reply; clearing the flag afterwards makes it run once.
            downloadUserImages();
            this.mNeedToDownloadImages = false;
        }

    }

    /**
     * Handles data download failure by clearing the downloading state.
     * @param response JSON object
     */
    public void onDownloadFailure(JSONObject response) {
        // The response is not read; previously loaded state is kept.
        mIsDownloading = false;
    }

    /**
     * Writes into the shared user character rather than into this instance; setupUserCharacter
     * calls it only on that instance, so both are the same object. Defaults: characterID new,
     * handle NewUser, name falls back to the handle, udid to the stored deviceID and androidid to
     * the current ANDROID_ID setting.
     */
    private boolean loadFromLocal(SharedPreferences localUserData) {
        boolean hadData = false;
        if (localUserData != null) {
            mUserCharacter.mDeviceID = localUserData.getString("deviceID", "");
            mUserCharacter.mCharacterID = localUserData.getString("characterID", "new");
            mUserCharacter.mPrivateID = localUserData.getString("privateID", null);
            mUserCharacter.mHandle = localUserData.getString("handle", "NewUser");
            mUserCharacter.mName = localUserData.getString("name",mUserCharacter.mHandle);
            mUserCharacter.mUDID = localUserData.getString("udid", mUserCharacter.mDeviceID);
            mUserCharacter.mDevice = localUserData.getString("device", "Android Device");
            mUserCharacter.mAndroidID = localUserData.getString("androidid", android.provider.Settings.Secure.getString(this.mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

            // A stored characterID of new, or no stored ID at all, counts as no data. That sends
            // setupUserCharacter down the new-character path even though the fields above were
            // already filled.
            if (!"new".equals(mCharacterID)) {
                // done for getting data
                hadData = true;
            }
        }
        return hadData;
    }

    /**
     * Sets our character's state from the server
     * @param state JSON state object
     */
    public void loadState(JSONObject state) {
	    // Each field changes only when its key is present and not JSON null, so a partial reply
	    // keeps earlier values. isFriend, rating and flag instead reset to false or 0 when
	    // missing. An exception from a mistyped value stops all remaining fields.
	    try {

            if (state.has("characterID") && !state.isNull("characterID")) mCharacterID = state.getString("characterID");
            if (state.has("sessionID") && !state.isNull("sessionID")) mSessionID = state.getString("sessionID");
            if (state.has("handle") && !state.isNull("handle")) mHandle = state.getString("handle");
            if (state.has("name") && !state.isNull("name")) mName = state.getString("name");
            if (state.has("totalCash") && !state.isNull("totalCash")) mTotalCash = state.getInt("totalCash");
            if (state.has("reservedCash") && !state.isNull("reservedCash")) mReservedCash = state.getInt("reservedCash");
            if (state.has("totalXP") && !state.isNull("totalXP")) mTotalXP = state.getInt("totalXP");
            if (state.has("xpLevel") && !state.isNull("xpLevel")) mXPLevel = state.getInt("xpLevel");
            if (state.has("online") && !state.isNull("online")) mOnline = state.getBoolean("online");
            if (state.has("playersAtTable") && !state.isNull("playersAtTable")) mPlayersAtTable = state.getInt("playersAtTable");
            if (state.has("tableID") && !state.isNull("tableID")) mTableID = state.getInt("tableID");
            if (state.has("totalHandsPlayed") && !state.isNull("totalHandsPlayed")) mTotalHandsPlayed = state.getInt("totalHandsPlayed");
            if (state.has("totalPotsBought") && !state.isNull("totalPotsBought")) mTotalPotsBought = state.getInt("totalPotsBought");
            if (state.has("isFriend") && !state.isNull("isFriend")) mIsFriend = state.getBoolean("isFriend"); else mIsFriend = false;
            if (state.has("dailyChips") && !state.isNull("dailyChips")) mDailyChips = state.getInt("dailyChips");
            if (state.has("device") && !state.isNull("device")) mDevice = state.getString("device");
            if (state.has("stats") && !state.isNull("stats")) mStats = state.getJSONObject("stats");

            if (state.has("rating") && !state.isNull("rating")) mRating = state.getInt("rating"); else mRating = 0;

            // flag may come back either as a boolean or as an int
            if (state.has("flag") && !state.isNull("flag")) {
                // Example: true or false is read directly; an int 2 gives true, while 0 or -1
                // gives false.
                if (state.get("flag").getClass().equals(Boolean.class)) {
                    mFlag = state.getBoolean("flag");
                } else {
                    mFlag = state.getInt("flag") > 0 ? true : false;
                }
            } else {
                mFlag = false;
            }

            if (state.has("popularity") && !state.isNull("popularity")) mPopularity = state.getInt("popularity");

            // An empty array clears the list; a missing key leaves it as it was.
            if (state.has("recentAwards") && !state.isNull("recentAwards")) {
                JSONArray awardJSON = state.getJSONArray("recentAwards");
                mRecentAwards.clear();
                int awardCount = awardJSON.length();
                for (int i = 0; i < awardCount; i++) {
                    mRecentAwards.add(awardJSON.getString(i));
                }
            }

            if (state.has("gameType") && !state.isNull("gameType")) mGameType = state.getString("gameType");

            // gifts
            if (state.has("giftPurchases") && !state.isNull("giftPurchases")) {
                // Both sent and received must be present; if one is missing, the exception also
                // skips the avatar flags that follow.
                JSONObject gifts = state.getJSONObject("giftPurchases");
                mGiftsSent = gifts.getInt("sent");
                mGiftsReceived = gifts.getInt("received");
            }

            // User images
            if (state.has("hasAvatarNeg") && !state.isNull("hasAvatarNeg")) mHasAvatarNeg = state.getBoolean("hasAvatarNeg");
            if (state.has("hasAvatarPos") && !state.isNull("hasAvatarPos")) mHasAvatarPos = state.getBoolean("hasAvatarPos");
            if (state.has("hasAvatarNeutral") && !state.isNull("hasAvatarNeutral")) mHasAvatarNeutral = state.getBoolean("hasAvatarNeutral");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also runs after either catch, so isValid means a reply was processed, not that every
        // field parsed.
        this.mIsValid = true;
    }

    public void saveToLocal() {
        // Needs the static context set by setupUserCharacter; with it null, this line throws a
        // NullPointerException.
        SharedPreferences localUserData =  mContext.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);

        SharedPreferences.Editor userEditor = localUserData.edit();

        // An empty ID is stored as new, so loadFromLocal later treats it as no saved account.
        if ("".equals(mCharacterID)) {
            userEditor.putString("characterID", "new");
        } else {
            userEditor.putString("characterID", mCharacterID);
        }
        // Of the keys written here, loadFromLocal reads back characterID, privateID, handle, name,
        // udid, device and androidid.
        userEditor.putString("udid", mUDID);
        userEditor.putString("handle", mHandle);
        userEditor.putString("name", mName);
        userEditor.putString("device", mDevice);
        userEditor.putString("model", mModel);
        userEditor.putString("appName", getAppName());
        userEditor.putString("appVersion", mAppVersion);
        userEditor.putString("local", mLocale);
        userEditor.putString("androidid", mAndroidID);
        // An empty private ID is not written, so a previously stored one survives.
        if (!"".equals(mPrivateID)) userEditor.putString("privateID", mPrivateID);

        userEditor.putInt("totalCash", mTotalCash);
        userEditor.putInt("reservedCash", mReservedCash);

        userEditor.putBoolean("isRegistered", mIsRegistered);

        // commit() writes synchronously before returning.
        userEditor.commit();
    }

    /**
     * Returns state of character as JSON object. Currently returns null.
     * @return JSONObject
     */
    public JSONObject toStateObject() {
        return null;
    }



	/**
	 * Gets called with a successful player friend invite
	 */
	public void addFriend(String characterIDToAdd, AceCallBackInterface successCallback) {
	}

	/**
	 * Gets called with a friend removal
	 */
	public void removeFriend(String characterIDToRemove, AceCallBackInterface successCallback) {
	}

    public void declineFriend(String characterIDToDecline, AceCallBackInterface successCallBack) {
    }

    public void doAcceptInvite(String tableID) {

    }

    public void doDeclineInvite(String tableID) {
    }

    /**
     * Sends character rating to server.
     *
     */
    public void rateCharacter(int rating) {
        String rateString;
        // Examples: RATE_DOWN sets the flag and sends 0/1/, RATE_DOWN_UNDO clears it and sends
        // 0/0/, and RATE_UP raises popularity by one and sends 1/. The local change shows at once;
        // CharacterRatedCallBack later replaces rating and popularity with the server's numbers.
        if (rating == RATE_DOWN) {
            // set our character flag
            this.mFlag = true;
            rateString = "0/1/";
        } else if (rating == RATE_DOWN_UNDO) {
            // Undo
            this.mFlag = false;
            rateString = "0/0/";
        } else if (rating == RATE_UP) {
            this.mPopularity++;
            rateString = "1/";
        } else {
            rateString = "1/";
        }

        Server server = Server.getInstance();
        server.rateCharacter(this.mCharacterID, rateString, new CharacterRatedCallBack());
    }

    /**
     * Called when server notifies us of server recording of character rating
     * @param data
     */
    public void onCharacterRated(JSONObject data) {

    }

	/**
	 * Gets combo ID for server purposes.
	 * @return comboID including characterID, privateID, and sessionID
	 */
	public String getComboID() {

        // Picks the most complete form available. Example with characterID 42, privateID 777 and
        // sessionID s1: 42.777.s1; without a session, 42.777; with only a private ID, new777 with
        // no separator.
        String comboID = "";

        if (this.mPrivateID != null && this.mCharacterID != null && this.mSessionID != null) {
            comboID = this.mCharacterID+"."+this.mPrivateID+"."+this.mSessionID;
		} else if (this.mPrivateID != null && this.mCharacterID != null) {
			comboID = this.mCharacterID+"."+this.mPrivateID;
        } else if (this.mPrivateID != null) {
            comboID = "new"+this.mPrivateID;
        } else if (this.mUDID != null) {
            // With no private ID, the UDID is hashed as udid-space-udid. setupUserCharacter uses
            // the same input, so both produce the same digits for one UDID; the value is not
            // stored here.
            String privateID = createHashForString(this.mUDID+" "+this.mUDID);
            Log.d("blackjack", "Character::getComboID() - Private id is now " + privateID);
            comboID = "new"+privateID;
        } else {
            // Reached when the private ID and UDID are both null, whether or not a character ID
            // exists.
            comboID = "new";
        }
		return comboID;
	}

    public void cleanup() {

    }

	// Getters
    /** ID shared with server */
	public String getCharacterID() { return mCharacterID; }
    /** Sets character login ID */
    public void setCharacterID(String charID) { this.mCharacterID = charID; }
    /** Session ID shared with server */
    public String getSessionID() { return mSessionID; }
    /** Sets character login session ID */
    public void setSessionID(String sessionID) { this.mSessionID = sessionID; }
    /** String name of the character */
    public String getHandle() { return mHandle; }
    /** Sets character handle shared with server */
    public void setHandle(String handle) { this.mHandle = handle; }
    /** Cash reserved at the table for the hand */
    public int getReservedCash() { return mReservedCash; }
    /** Sets character cash reserved for table */
    public void setReservedCash(int cash) { this.mReservedCash = cash; }
    /** Total XP for character */
    public int getTotalXP() { return mTotalXP; }
    /** Level of character's XP */
    public int getXPLevel() { return mXPLevel; }
    /** Total cash of character */
    public int getTotalCash() { return mTotalCash; }
    /** Sets character total cash */
    public void setTotalCash(int cash) { this.mTotalCash = cash; }
    /** Popularity rating of character */
    public int getPopularity() { return mPopularity; }
    /** Sets character daily chips */
    public void setDailyChips(int chips) { this.mDailyChips = chips; }
    /** Gets character private ID */
    public String getPrivateID() { return this.mPrivateID; }

    /**
     * Reads the stats object from the last loadState; returns 0 when stats were never loaded, the
     * key is missing or its value is not an int.
     */
    public int getHandsPlayed() {
        int hands = 0;
        if (mStats != null) {
            if (mStats.has("handsPlayed")) {
                try {
                    hands = mStats.getInt("handsPlayed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hands;
    }

    /**
     * Same lookup pattern as getHandsPlayed, for the handsBlackjacks stat.
     */
    public int getHandsBlackjacks() {
        int hands = 0;
        if (mStats != null) {
            if (mStats.has("handsBlackjacks")) {
                try {
                    hands = mStats.getInt("handsBlackjacks");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hands;
    }

    /**
     * Reads handsWon from stats; the mHandsWon field is not consulted.
     */
    public int getHandsWon() {
        int hands = 0;
        if (mStats != null) {
            if (mStats.has("handsWon")) {
                try {
                    hands = mStats.getInt("handsWon");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hands;
    }

    /**
     * Same stats lookup for handsLost, with 0 as the fallback.
     */
    public int getHandsLost() {
        int hands = 0;
        if (mStats != null) {
            if (mStats.has("handsLost")) {
                try {
                    hands = mStats.getInt("handsLost");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hands;
    }

    /**
     * Same stats lookup for handsPushed, with 0 as the fallback.
     */
    public int getHandsPushed() {
        int hands = 0;
        if (mStats != null) {
            if (mStats.has("handsPushed")) {
                try {
                    hands = mStats.getInt("handsPushed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hands;
    }

    /**
     * Reads totalHandsWon from stats, which is a separate key from handsWon.
     */
    public int getTotalHandsWon() {
        int hands = 0;
        if (mStats != null) {
            if (mStats.has("totalHandsWon")) {
                try {
                    hands = mStats.getInt("totalHandsWon");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hands;
    }

    /**
     * Reads from the stats object, not the top-level totalPotsBought that loadState stores in
     * mTotalPotsBought, so the two can differ.
     */
    public int getTotalPotsBought() {
        int pots = 0;
        if (mStats != null) {
            if (mStats.has("totalPotsBought")) {
                try {
                    pots = mStats.getInt("totalPotsBought");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return pots;
    }

    /**
     * Like getTotalPotsBought, this uses the stats key rather than the top-level value loadState
     * puts in mTotalHandsPlayed.
     */
    public int getTotalHandsPlayed() {
        int hands = 0;
        if (mStats != null) {
            if (mStats.has("totalHandsPlayed")) {
                try {
                    hands = mStats.getInt("totalHandsPlayed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return hands;
    }

    /**
     * Stats-backed; the mPlayersEliminated field is not consulted.
     */
    public int getPlayersEliminated() {
        int players = 0;
        if (mStats != null) {
            if (mStats.has("playersEliminated")) {
                try {
                    players = mStats.getInt("playersEliminated");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return players;
    }

    /** Number of gifts that this user has sent */
    public int getGiftsGiven() { return this.mGiftsSent; }

    /** Number of gifts that this user has received */
    public int getGiftsReceived() { return this.mGiftsReceived; }

    public boolean getFlag() { return this.mFlag; }

    /**
     * Returns the static context shared by all instances, not one tied to this character.
     */
    public Context getContext() { return mContext; }

    public void setAvatarPos(Bitmap image) {
        // The AsyncImage gets the user character's context, so calling this before a user
        // character exists runs setupUserCharacter first. Later calls reuse the same AsyncImage.
        if (mAvatarPos == null) mAvatarPos = new AsyncImage(getUserCharacter().getContext());
        mAvatarPos.setImageBitmap(image);
    }

    /**
     * URI variant with the same lazy creation as the Bitmap setter.
     */
    public void setAvatarPos(Uri imageUri) {
        if (mAvatarPos == null) mAvatarPos = new AsyncImage(getUserCharacter().getContext());
        mAvatarPos.setImageURI(imageUri);
    }

    public AsyncImage getAvatarPos() { return this.mAvatarPos; }

    /**
     * Same lazy-create-then-set pattern as setAvatarPos, for the negative avatar.
     */
    public void setAvatarNeg(Bitmap image) {
        if (mAvatarNeg == null) mAvatarNeg = new AsyncImage(getUserCharacter().getContext());
        mAvatarNeg.setImageBitmap(image);
    }

    public void setAvatarNeg(Uri imageUri) {
        if (mAvatarNeg == null) mAvatarNeg = new AsyncImage(getUserCharacter().getContext());
        mAvatarNeg.setImageURI(imageUri);
    }

    public AsyncImage getAvatarNeg() { return this.mAvatarNeg; }

    /**
     * Same pattern again, for the neutral avatar.
     */
    public void setAvatarNeutral(Bitmap image) {
        if (mAvatarNeutral == null) mAvatarNeutral = new AsyncImage(getUserCharacter().getContext());
        mAvatarNeutral.setImageBitmap(image);
    }

    public void setAvatarNeutral(Uri imageUri) {
        if (mAvatarNeutral == null) mAvatarNeutral = new AsyncImage(getUserCharacter().getContext());
        mAvatarNeutral.setImageURI(imageUri);
    }

    public AsyncImage getAvatarNeutral() { return this.mAvatarNeutral; }

    public void setPendingFriendsCount(int count) { mPendingFriendsCount = count; }
    public int getPendingFriendsCount() { return mPendingFriendsCount; }

    public void setOnlineFriendsCount(int count) { mOnlineFriendsCount = count; }
    public int getOnlineFriendsCount() { return mOnlineFriendsCount; }


    /**
     * CHARACTER CLASS STATICS
     */
	/**
	 * Determines if we alrady have a user character set up. This is determined
     * if we have a reference to mUserCharacter.
	 */
    public static boolean hasUserCharacter() {
        return mUserCharacter != null;
    }

    /**
     * Retuns the current user character. If it does not exist, set one up.
     *
     * @return user character
     */
    public static Character getUserCharacter() {
        // The lazy setup passes no callback. If no usable device ID is found, setupUserCharacter
        // returns early, and this still returns the partly set-up instance.
        if (mUserCharacter == null) setupUserCharacter(null);
        return mUserCharacter;
    }

    public static void destroyUserCharacter() {
        // Only the reference is dropped; the cache still holds the instance under its ID, and
        // mContext stays set.
        mUserCharacter = null;
    }

    /**
     * Sets or creates a simulated user character, based on a Unique Device ID
     * For Android, we use the IMEI number (unique to each mobile device)
     */
    public static void setupUserCharacter(AceCallBackInterface callback) {

        // The static context is set first because the constructor, loadFromLocal and the
        // preference reads below use it.
        mContext = Ace.getApplicationContext();

        // first, set up user character. Attempt to load from local
        if (mUserCharacter == null) {
            // An existing user character is reused and refreshed in place, so references handed
            // out earlier stay valid.
            mUserCharacter = new Character(null);
        }

        mContext = Ace.getApplicationContext();

        mUserCharacter.mIsUserCharacter = true;
        // OS version of the device
        mUserCharacter.mOSVersion = "Android " + Build.VERSION.RELEASE;
        mUserCharacter.mDevice = Build.MODEL;

        // app version
        PackageInfo pInfo;
		try {
			// Falls back to Ace.appVersion if the package lookup throws, for example when the
			// package name is not found.
			pInfo = mContext.getPackageManager().getPackageInfo("com.taldevik.ace", PackageManager.GET_META_DATA);
			mUserCharacter.mAppVersion = pInfo.versionName;
		} catch (Exception e) {
			mUserCharacter.mAppVersion = Ace.appVersion;
		}
        mUserCharacter.mAppName = getAppName();

        mUserCharacter.mModel = Build.MODEL;

        // set locale_language
        Locale locale=Locale.getDefault();
        // Example: English in the US gives en_US; an empty country leaves a trailing underscore,
        // as in en_.
        mUserCharacter.mLocale = locale.getLanguage() + "_" + locale.getCountry();

        SharedPreferences localUserData = null;

        if (mContext != null) {
            localUserData =  mContext.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
        }

        // The null check short-circuits, so loadFromLocal never sees null preferences.
        boolean hadData = (localUserData != null) && mUserCharacter.loadFromLocal(localUserData);

        if (!hadData) {

            Log.d("blackjack", "Character::setupUserCharacter - ### setting up a NEW character");

            String deviceID = null;

            // Reached only when no saved account was found, and needs mContext.
            TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Try the IMEI first
            String imei = tm.getDeviceId();
            if (imei != null) {
                imei = imei.replaceAll("\\W","");
                // Non-word characters are removed first, so a formatted value is compared in bare
                // form against the rejected empty, single-zero and fifteen-zero values.
                if (!imei.equals("") && !imei.equals("0") && !imei.equals("000000000000000")) {
                    deviceID = imei;
                }
            }

            // try the IMSI for cell subscriber number
            if (deviceID == null) {
                // Used only when no acceptable IMEI was found.
                String imsi = tm.getSubscriberId();
                if (imsi != null && !imsi.equals("") && !imsi.equals("0")) {
                    deviceID = imsi;
                }
            }

            // Fallback to ANDROID_ID
            if (deviceID == null || deviceID.equals("")) {
                deviceID = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }

            // No deviceID is valid
            if (deviceID == null || deviceID.equals("")) {
                Log.d("blackjack", "Character::setupUserCharacter - Loading device ID...");
                // Returning here skips the upload, the image setup and the caching, leaving
                // mUserCharacter with whatever loadFromLocal set.
                return;
            }

            // set device ID from telephone
            mUserCharacter.mCharacterID = "new";
            // The private ID is the account's secret, so it is random rather than made from the
            // guessable device ID.
            mUserCharacter.mPrivateID = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
            // The ID new tells toJSON, getComboID and the image logic below that no server ID
            // exists yet.
            mUserCharacter.mHandle = "NewUser";
            mUserCharacter.mName = mUserCharacter.mHandle;
            // set UDID here
            mUserCharacter.mUDID = deviceID;
            // Read directly, even if it is also the deviceID chosen above.
            mUserCharacter.mAndroidID = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        } else if (mUserCharacter.mPrivateID == null && mUserCharacter.mUDID != null) {
            // A loaded account without a stored private ID gets the same UDID-derived value that
            // getComboID would compute.
            mUserCharacter.mPrivateID = createHashForString(mUserCharacter.mUDID+" "+mUserCharacter.mUDID);
        }

        // Guarantees a non-null ID for the equals call in the caching step below.
        if (mUserCharacter.mCharacterID == null) {
            Log.e("blackjack", "Character::setupUserCharacter - Character ID is null");
            mUserCharacter.mCharacterID = "new";
        }

        if (hadData) {
            Log.d("blackjack", "Character::setupUserCharacter - loaded local user data");
        }

        // sync character with the server to pull character ID & private ID
        mUserCharacter.upload(callback);

        if (!"new".equals(mUserCharacter.mCharacterID)) {
            downloadUserImages();
            mUserCharacter.mNeedToDownloadImages  = false;
        } else {
            // if we have a new character, we can't handle downloading images now (no charID). Do it later
            mUserCharacter.mNeedToDownloadImages  = true;
        }

        // make sure the cache exists
        if (mCharacterCache == null) {
            mCharacterCache = new HashMap<String, Character>();
        }

        // cache user character only once it has a real ID
        if (!mUserCharacter.mCharacterID.equals("new")) {
            // A new account is kept out of the cache, so no entry is keyed by new.
            mCharacterCache.put(mUserCharacter.mCharacterID, mUserCharacter);
        }

	}

    public void onUserCharacterDownloaded(JSONObject response) {

    }

    public static Character getCharacterWithID(String id) {
        // Without state, a cache miss starts a server download.
        return getCharacterWithID(id, null);
    }

    /**
     * Gets a character with the passed character ID and with the passed
     * json state object. If null is passed, data is downloaded from server.
     * @param id
     * @param state
     * @return
     */
    public static Character getCharacterWithID(String id, JSONObject state) {
        Character newCharacter;
        // get from the cache
        if (mCharacterCache.containsKey(id)) {
            // A hit with state refreshes the cached instance in place; a hit without state returns
            // it unchanged and sends no request.
            if (state!= null) mCharacterCache.get(id).loadState(state);
            newCharacter = mCharacterCache.get(id);
        } else {
            // A miss always starts avatar requests, using the constructor's all-true has-avatar
            // flags unless the given state changed them.
            newCharacter  = new Character(id);
            if (state == null) {
                newCharacter.downloadData();
            } else {
                newCharacter.loadState(state);
            }
            newCharacter.downloadImages();
            // Cached before the download returns, so repeated lookups share the pending instance
            // instead of sending more requests.
            mCharacterCache.put(id, newCharacter);
        }
        return newCharacter;
    }

    /**
     * Example: at 100 XP the level is 2 and level 3 starts at 111, giving 11.
     */
    public static int additionalXPForNextLevel(int currentXP) {
        int currentLevel = Character.levelForXP(currentXP);
        return Character.xpForLevel(currentLevel+1) - currentXP;
    }

    public static float percentOfXPLevelComplete(int currentXP) {
        int currentLevel = Character.levelForXP(currentXP);
        int lowXP = Character.xpForLevel(currentLevel);
        int highXP = Character.xpForLevel(currentLevel+1);
        // Example: 100 XP on level 2 spans 45 to 111, so (100-45)/(111-45) is about 0.83. XP below
        // 0 falls into level 1 and gives a negative fraction.
        float levelProgress = (float)(currentXP - lowXP) / (float)(highXP - lowXP);
        return levelProgress;
    }

    /**
     * Counts up while xp reaches the next threshold and returns the last level reached. Example
     * for 100: thresholds 0 and 45 pass, 111 fails, so the result is 2. Any xp up to 44, including
     * 0 and below, gives 1.
     */
    public static int levelForXP(int xp) {
        if (xp > 0) {
            int level = 1;
            while (xp >= Character.xpForLevel(level)) {
                level++;
            }
            return level-1;
        }
        return 1;
    }

    public static int xpForLevel(int level) {
        if (level <= 1) {
            return 0;
        } else {
            // Level 1 and below start at 0; otherwise the start is (L-1)(L+30)(L-2)+45. So level 2
            // starts at 45, level 3 at 111 and level 4 at 249.
            return ((level-1)*(level+30)*(level-2))+45;
        }
    }

    public static boolean isCharacterFriend(String charID) {
        // Goes through the cache, so an unknown ID creates a character, starts its download and
        // returns false until a reply sets isFriend.
        Character tmpCharacter = Character.getCharacterWithID(charID);
        return tmpCharacter.isFriend();
    }

    public boolean isFriend() {
        return mIsFriend;
    }

    public void setIsFriend(boolean isFriend) {
        mIsFriend = isFriend;
    }

    public static void downloadUserImages() {
        Bitmap localImage = null;

        // make sure we have the right context to store something locally
        if (mContext != null && hasUserCharacter()) {

            Character userChar = getUserCharacter();

            SharedPreferences localUserData =  userChar.getContext().getSharedPreferences(Character.USER_DATA, Context.MODE_PRIVATE);

            File localCacheDir = mContext.getCacheDir();
            File localCachedFile;

            // The same three-way choice repeats for each avatar, in the order positive, neutral,
            // negative.
            localCachedFile = new File(localCacheDir,  "avatarPos.png");
            // check for cached file
            if (localCachedFile.exists()) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // Decoded with a 16 KB temporary buffer; a file that fails to decode leaves
                // localImage null and is treated like a missing file.
                options.inTempStorage=new byte[16*1024];
                localImage = BitmapFactory.decodeFile(localCachedFile.getAbsolutePath(),options);
            }
            // With a pending upload and a cached image, it shows the cached copy and retries the
            // upload. With no cached image, it fetches from the server with the bundled default
            // and writes to disk. Otherwise it shows the cached copy and still fetches the server
            // copy to refresh it.
            if (localUserData.getBoolean(Character.AVATAR_POSITIVE_NEEDS_UPLOAD, false) && localImage != null) {
                userChar.setAvatarPos(localImage);
                userChar.uploadImage(localImage, Character.AVATAR_POSITIVE);
            } else if (localImage == null) {
                userChar.downloadImage(Character.AVATAR_POSITIVE, R.drawable.avatar_positive, true);
            } else {
                userChar.setAvatarPos(localImage);
                userChar.downloadImage(Character.AVATAR_POSITIVE, true);
            }

            // Reset so that this avatar does not reuse the previous decode.
            localImage = null;
            localCachedFile = new File(localCacheDir,  "avatarNeutral.png");
            // check for cached file
            if (localCachedFile.exists()) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inTempStorage=new byte[16*1024];
                localImage = BitmapFactory.decodeFile(localCachedFile.getAbsolutePath(),options);
            }
            if (localUserData.getBoolean(Character.AVATAR_NEUTRAL_NEEDS_UPLOAD, false) && localImage != null) {
                userChar.setAvatarNeutral(localImage);
                userChar.uploadImage(localImage, Character.AVATAR_NEUTRAL);
            } else if (localImage == null) {
                userChar.downloadImage(Character.AVATAR_NEUTRAL, R.drawable.avatar_default, true);
            } else {
                userChar.setAvatarNeutral(localImage);
                userChar.downloadImage(Character.AVATAR_NEUTRAL, true);
            }

            localImage = null;
            localCachedFile = new File(localCacheDir,  "avatarNeg.png");
            // check for cached file
            if (localCachedFile.exists()) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inTempStorage=new byte[16*1024];
                localImage = BitmapFactory.decodeFile(localCachedFile.getAbsolutePath(),options);
            }
            if (localUserData.getBoolean(Character.AVATAR_NEGATIVE_NEEDS_UPLOAD, false) && localImage != null) {
                userChar.setAvatarNeg(localImage);
                userChar.uploadImage(localImage, Character.AVATAR_NEGATIVE);
            } else if (localImage == null) {
                userChar.downloadImage(Character.AVATAR_NEGATIVE, R.drawable.avatar_negative, true);
            } else {
                userChar.setAvatarNeg(localImage);
                userChar.downloadImage(Character.AVATAR_NEGATIVE, true);
            }
        }
    }

    /**
     * Used for other characters: unlike downloadUserImages, nothing is written to disk.
     */
    public void downloadImages() {
        Log.d("blackjack", "Character::downloadImages - download all avatars for char: " + this.mCharacterID);
        downloadImage(AVATAR_NEUTRAL, false);
        downloadImage(AVATAR_POSITIVE, false);
        downloadImage(AVATAR_NEGATIVE, false);
    }

    public void downloadImage(String name, boolean writeAvatarToDisk) {
        // Each call replaces the existing AsyncImage for that slot; an unrecognized name changes
        // nothing.
        if (name.equals(AVATAR_NEUTRAL)) {
            if (mHasAvatarNeutral) {
                mAvatarNeutral = new AsyncImage(this.mContext, name, R.drawable.avatar_default, this.mCharacterID, writeAvatarToDisk);
            } else {
                mAvatarNeutral = new AsyncImage(this.mContext, null, R.drawable.avatar_default, this.mCharacterID, writeAvatarToDisk);
            }
        } else if (name.equals(AVATAR_POSITIVE)) {
            if (mHasAvatarPos) {
                mAvatarPos = new AsyncImage(this.mContext, name, R.drawable.avatar_positive, this.mCharacterID, writeAvatarToDisk);
            } else {
                mAvatarPos = new AsyncImage(this.mContext, null, R.drawable.avatar_positive, this.mCharacterID, writeAvatarToDisk);
            }
        } else if (name.equals(AVATAR_NEGATIVE)) {
            if (mHasAvatarNeg) {
                mAvatarNeg = new AsyncImage(this.mContext, name, R.drawable.avatar_negative, this.mCharacterID, writeAvatarToDisk);
            } else {
                mAvatarNeg = new AsyncImage(this.mContext, null, R.drawable.avatar_negative, this.mCharacterID, writeAvatarToDisk);
            }
        }
    }

    /**
     * Ignores the has-avatar flags and always requests the named image, with the caller's default
     * drawable.
     */
    public void downloadImage(String name, int defaultImageID, boolean writeAvatarToDisk) {
        if (name.equals(AVATAR_NEUTRAL)) {
            mAvatarNeutral = new AsyncImage(this.mContext, name, defaultImageID, this.mCharacterID, writeAvatarToDisk);
        } else if (name.equals(AVATAR_POSITIVE)) {
            mAvatarPos = new AsyncImage(this.mContext, name, defaultImageID, this.mCharacterID, writeAvatarToDisk);
        } else if (name.equals(AVATAR_NEGATIVE)) {
            mAvatarNeg = new AsyncImage(this.mContext, name, defaultImageID, this.mCharacterID, writeAvatarToDisk);
        }
    }

    /**
     * Sets the pending-upload preference before sending. If the request fails or the app stops,
     * downloadUserImages finds the flag at the next setup and uploads the cached image again.
     */
    public void uploadImage(Bitmap image, String name) {
        Log.d("blackjack", "Character::uploadImage - uploading image: " + name);
        SharedPreferences localUserData =  Character.getUserCharacter().getContext().getSharedPreferences(Character.USER_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = localUserData.edit();
        if (name.equals(AVATAR_POSITIVE)) {
            userEditor.putBoolean(AVATAR_POSITIVE_NEEDS_UPLOAD, true);
        } else if (name.equals(AVATAR_NEUTRAL)) {
            userEditor.putBoolean(AVATAR_NEUTRAL_NEEDS_UPLOAD, true);
        } else if (name.equals(AVATAR_NEGATIVE)) {
            userEditor.putBoolean(AVATAR_NEGATIVE_NEEDS_UPLOAD, true);
        }
        userEditor.commit();
        Server server = Server.getInstance();
        // This instance's getComboID identifies the account; the callback clears the flag only on
        // success.
        server.uploadImage(image, name, this.getComboID(), new CharacterUploadedImageCallBack(name));
    }

    /**
     * Creates an MD5 hash for a given string
     * @param str to create hash for
     * @return hash string
     */
    private static String createHashForString(String str) {
        // The MD5 digest is read as a non-negative BigInteger, intValue keeps its low 32 bits, and
        // the absolute value of that int is returned as a decimal string.
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(str.getBytes(),0,str.length());
        int hash = new BigInteger(1,m.digest()).intValue();
        return String.valueOf(Math.abs(hash));
    }

    /**
     * Character object as JSON object
     * @return JSON object
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // A null ID is sent as new, the same value used for unsaved accounts.
            if (mCharacterID == null) {
                Log.e("blackjack", "Character::toJSON - Null character ID");
                json.put("characterID", "new");
            } else {
                json.put("characterID", mCharacterID);
            }
            // org.json's put removes the key when the value is null, so unset fields such as udid
            // or model are left out rather than sent as null.
            json.put("udid", mUDID);
            json.put("handle", mHandle);
            json.put("name", mName);
            json.put("device", mDevice);
            json.put("model", mModel);
            json.put("osVersion", mOSVersion);
            json.put("appName", getAppName());
            json.put("appVersion", mAppVersion);
            json.put("locale", mLocale);
            json.put("androidid", mAndroidID);
            if (mPrivateID != null) json.put("privateID", mPrivateID);

            json.put("totalCash", mTotalCash);
            json.put("reservedCash", mReservedCash);

            json.put("isRegistered", mIsRegistered);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the table that this character is at in live game, or -1.
     * @return tableID
     */
    public int getTableID() {
        return mTableID;
    }

    /**
     * Returns int number of players at table.
     * @return playersAtTable
     */
    public int getPlayersAtTable() {
        return this.mPlayersAtTable;
    }

    /**
     * Returns true if this character is online
     * @return isOnline
     */
    public boolean isOnline() {
        return this.mOnline;
    }

    /**
     * Returns the game type that this user is in.
     */
    public String getGameType() {
        return this.mGameType;
    }

    /**
     * Return character's daily chips quota
     */
    public int getDailyChips() {
        return this.mDailyChips;
    }

    /**
     * Returns the error message of a failed edit of this character
     * @return user-readable error for failure
     */
    public String getEditFailedString() {
        return mEditFailedString;
    }

    public void setEditFailedString(String failed) {
        this.mEditFailedString = failed;
    }

    /**
     * Sets time when someone was reported
     */
    public void setLastRatedAtTime(long time) {
        // Updates both memory and the per-character preference read by the constructor, so a later
        // instance for this ID starts with the same time. Needs the static context.
        this.mLastRatedAtTime = time;
        SharedPreferences localUserData =  mContext.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = localUserData.edit();

        editor.putLong("lastRatedAtTime_" + this.mCharacterID, time);

        editor.commit();
    }

    /**
     * Returns last time we reported someone
     */
    public long getLastRatedAtTime() {
        return mLastRatedAtTime;
    }

    /**
     * Returns the live list, which loadState clears and refills.
     */
    public ArrayList<String> getRecentAwards() {
        return this.mRecentAwards;
    }

    public static String getAppName() {
        // The checks run in order; if none of the Ace flags is set, the name falls back to
        // Blackjack.
        return Ace.isBlackjack() ?
                "Blackjack" :
                Ace.isCardAce() ?
                        "Card Ace" :
                        Ace.isWordAce() ?
                                "Word Ace" :
                                "Blackjack";
    }

    public JSONObject getStats() {
        return this.mStats;
    }

    /**
     * Handles download callback for this server-side character
     */
    protected class CharacterDownloadCallBack extends AceCallBackInterface {

        /**
         * mJSON is read after super.onComplete(). A null body or an error key goes to
         * onDownloadFailure, and both failure and success clear mIsDownloading.
         */
        public void onComplete() {
            super.onComplete();
            try {
                if (mJSON == null) {
                    Log.e("blackjack", "Character::CharacterDownloadCallBack::onComplete - No content back from server!");
                    Character.this.onDownloadFailure(null);
                } else if (mJSON.has("error")) {
                    Log.e("blackjack", "Character::CharacterDownloadCallBack::onComplete - did not setup user. Error: " + mJSON.getString("error"));
                    Character.this.onDownloadFailure(this.mJSON);
                } else {
                    Character.this.onDownloadSuccess(this.mJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles rating callback for this character
     */
    protected class CharacterRatedCallBack extends AceCallBackInterface {

        public void onComplete() {
            super.onComplete();

            try {
                // A reply counts only when success is present and true; otherwise it is logged and
                // the local values set by rateCharacter stay.
                if (mJSON == null || !mJSON.has("success") || !mJSON.getBoolean("success")) {
                    if (mJSON != null) {
                        Log.e("blackjack", "Character::CharacterRatedCallBack::onComplete - json: "+ mJSON.toString(4));
                    }
                    Log.e("blackjack", "Character::CharacterRatedCallBack::onComplete - not successful");
                } else {
                    // The server's values replace the local popularity increment.
                    if (mJSON.has("rating")) Character.this.mRating = mJSON.getInt("rating");
                    if (mJSON.has("popularity")) Character.this.mPopularity = mJSON.getInt("popularity");
                    Log.d("blackjack", "Character::CharacterRatedCallBack::onComplete - popularity = "+ Character.this.mPopularity + ", rating = " + Character.this.mRating);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles upload callback for this server-side character
     */
    protected class CharacterUploadCallBack extends AceCallBackInterface {

        public void onComplete() {
            super.onComplete();
            // Cleared whether or not the upload succeeded; the reply body is not applied to this
            // character.
            Character.this.mIsDownloading = false;
        }
    }


    /**
     * Handles uploaded image call back if an image needs to be re-uploaded
     */
    protected class CharacterUploadedImageCallBack extends AceCallBackInterface {
        /**
         * The avatar name that selects which pending-upload preference to clear.
         */
        private String mFilename;

        public CharacterUploadedImageCallBack(String name) {
            mFilename = name;
        }

        public void onComplete() {
            super.onComplete();

            // image got uploaded again, set preference to false
            Log.d("blackjack", "Character::CharacterUploadedImageCallBack::onComplete - uploading image: " + mFilename + " COMPLETE");

            // Reads preferences through the user character's context, which is the same static
            // mContext.
            SharedPreferences localUserData =  Character.getUserCharacter().getContext().getSharedPreferences(Character.USER_DATA, Context.MODE_PRIVATE);

            SharedPreferences.Editor userEditor = localUserData.edit();
            // On failure the flag stays true, so downloadUserImages retries the upload next time.
            if (mSuccess) {
                if (mFilename.equals(AVATAR_POSITIVE)) {
                    userEditor.putBoolean(AVATAR_POSITIVE_NEEDS_UPLOAD, false);
                } else if (mFilename.equals(AVATAR_NEUTRAL)) {
                    userEditor.putBoolean(AVATAR_NEUTRAL_NEEDS_UPLOAD, false);
                } else if (mFilename.equals(AVATAR_NEGATIVE)) {
                    userEditor.putBoolean(AVATAR_NEGATIVE_NEEDS_UPLOAD, false);
                }
                userEditor.commit();
            }
        }
    }

}
