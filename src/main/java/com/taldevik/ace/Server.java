/*
 * Builds the server endpoint URLs and starts one asynchronous request per call. Each request goes
 * to a ServerCallTask or an image task, together with the caller's callback, which receives the
 * parsed reply. The URL base is chosen once, when the class is initialized, from the current game
 * mode, and the endpoint paths are appended to that base. One shared instance, reached through
 * getInstance, holds the table ID and the long-running get-state task, so the open, cleanup, close
 * and restart methods work together through those two fields. It also keeps a network-down flag
 * and the connecting flag that ServerCallTask writes.
 */
package com.taldevik.ace;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.URLEncoder;
import java.sql.Time;

import org.apache.http.message.BasicHttpRequest;
import org.json.JSONObject;

public class Server {
    private static final int GET_STATE_DISCONNECT_TIMEOUT = 60000;
    private static final int GET_STATE_HEARTBEAT_TIMEOUT = 45000;
    private static final int NUM_PING_TIMES = 3;
    public static final int POLLING_INTERVAL = 2000;
    private static final int SLOW_PING_TIME = 2000;
    /**
     * Shared instance, created lazily by getInstance and cleared by destroyInstance;
     * ServerCallTask also reaches the server through getInstance rather than holding a reference.
     */
    private static Server mServer = null;
    private static final String GET_STATE_BOUNDARY_STRING = "###";
    private Dealer mDealer = null;
    private String mDataGetState = "";
    private String mLastState = "";
    private boolean mIsNetworkDown = false;
    /**
     * Set true by each ServerCallTask as its request starts and false when it fails or delivers
     * its result; with several tasks running at once, the flag reflects whichever task wrote last.
     */
    private boolean mIsConnecting = false;
    private BasicHttpRequest mHttpRequest = null;
    private Time mStartTime = null;
    /**
     * The single get-state task; while this reference is held, openGetStateConnection starts no
     * new one, and the task does not clear it when it finishes, so it stays non-null until
     * cleanupGetStateTask or closeGetStateConnection runs.
     */
    private ServerCallTask mGetStateTask = null;
    private int mPingIndex = 0;
    private Time[] mPingTime = new Time[NUM_PING_TIMES];
    /**
     * Numeric ID of the table for the current get-state connection, kept so restartConnection can
     * reopen it; closeGetStateConnection sets it to 0.
     */
    private int mTableID;

    public static final String ACE_SERVER_URL_BLACKJACK = "http://server.cardace.studio.example/blackjack";
    public static final String ACE_SERVER_URL_CARDACE = "http://server.cardace.studio.example/cardace";
    public static final String ACE_SERVER_URL_WORDACE = "http://server.wordace.studio.example/wordace";
    public static final String GET_ANDROID_BLACKJACK_URL = "http://www.studio.example/games/cardace/androidBlackjack.php";
    public static final String GET_ANDROID_CARDACE_URL = "http://www.studio.example/games/cardace/androidCardAce.php";
    public static final String GET_ANDROID_WORDACE_URL = "http://www.studio.example/games/wordace/androidWordAce.php";
    public static final String GET_FACEBOOK_BLACKJACK_URL = "http://www.studio.example/games/cardace/facebookBlackjack.php";
    public static final String GET_FACEBOOK_CARDACE_URL = "http://www.studio.example/games/cardace/facebookCardAce.php";
    public static final String GET_FACEBOOK_WORDACE_URL = "http://www.studio.example/games/wordace/facebookWordAce.php";
    public static final String GET_IPHONE_BLACKJACK_URL = "http://www.studio.example/games/cardace/itunesBlackjack.php";
    public static final String GET_IPHONE_CARDACE_URL = "http://www.studio.example/games/cardace/itunesCardAce.php";
    public static final String GET_IPHONE_WORDACE_URL = "http://www.studio.example/games/wordace/itunesWordAce.php";
    public static final String GET_PALM_BLACKJACK_URL = "http://www.studio.example/games/cardace/palmBlackjack.php";
    public static final String GET_PALM_CARDACE_URL = "http://www.studio.example/games/cardace/palmCardAce.php";
    public static final String GET_PALM_WORDACE_URL = "http://www.studio.example/games/wordace/palmWordAce.php";
    /**
     * Resolved once during class initialization, so the game mode reported by Ace must already be
     * settled before Server is first used; the endpoint constants below are built from this value
     * and must stay after this line, since a static initializer cannot refer to a field declared
     * later.
     */
    public static final String mServerUrlBase = ServerUrlFactory.getServerBase();
    public static final String ACE_SERVER_URL_GET_STATE = mServerUrlBase + "/activity_logs/get/";
    public static final String ACE_SERVER_URL_SUBMIT_ACTIVITY = mServerUrlBase + "/activity_logs/add/";
    public static final String ACE_SERVER_URL_JOIN = mServerUrlBase + "/activity_logs/join/";
    public static final String ACE_SERVER_URL_CHARACTER_UPLOAD = mServerUrlBase + "/characters/edit/";
    public static final String ACE_SERVER_URL_CHARACTER_DOWNLOAD = mServerUrlBase + "/characters/get/";
    public static final String ACE_SERVER_URL_IMAGE_UPLOAD = mServerUrlBase + "/characters/uploadImage/";
    public static final String ACE_SERVER_URL_IMAGE_DOWNLOAD = mServerUrlBase + "/characters/downloadImage/";
    public static final String ACE_SERVER_URL_IMAGE_RESET = mServerUrlBase + "/characters/resetImage/";
    public static final String ACE_SERVER_URL_GIFT_DOWNLOAD = mServerUrlBase + "/gifts/get/";
    public static final String ACE_SERVER_URL_GIFT_PURCHASE = mServerUrlBase + "/gift_purchases/add/";
    public static final String ACE_SERVER_URL_GET_FRIENDS = mServerUrlBase + "/relationships/get/";
    public static final String ACE_SERVER_URL_EDIT_FRIENDS = mServerUrlBase + "/relationships/edit/";
    public static final String ACE_SERVER_URL_COUNT_FRIENDS = mServerUrlBase + "/relationships/count/";
    public static final String ACE_SERVER_URL_SEARCH_FRIENDS = mServerUrlBase + "/relationships/search/";
    public static final String ACE_SERVER_URL_BUY_CHIPS = mServerUrlBase + "/characters/buymorechips/";
    public static final String ACE_SERVER_URL_SEND_INVITE = mServerUrlBase + "/characters/invite/";
    public static final String ACE_SERVER_URL_SEND_INVITE_FACEBOOK = mServerUrlBase + "/characters/invitefacebook/";
    public static final String ACE_SERVER_URL_SEND_INVITE_FUBAR = mServerUrlBase + "/characters/invitefubar/";
    public static final String ACE_SERVER_URL_GET_ALERTS = mServerUrlBase + "/alerts/get/";
    public static final String ACE_SERVER_URL_GET_BUYIN_OPTIONS = mServerUrlBase + "/tables/getbuyinoptions/";
    public static final String ACE_SERVER_URL_IMAGE_GENERAL_DOWNLOAD = mServerUrlBase + "/img/general/";
    public static final String ACE_SERVER_URL_GET_ALL_TABLES = mServerUrlBase + "/tables/getTablesByBuyIn/";
    public static final String ACE_SERVER_URL_GET_PURCHASE_OPTIONS = mServerUrlBase + "/characters/getpurchaseoptions/";
    public static final String ACE_SERVER_URL_AWARD_INFO = mServerUrlBase + "/alerts/getawardinfo/";
    public static final String ACE_SERVER_URL_GET_AWARDS = mServerUrlBase + "/alerts/getawards/";
    /**
     * Same path as ACE_SERVER_URL_GIFT_DOWNLOAD.
     */
    public static final String ACE_SERVER_URL_GET_GIFTS = mServerUrlBase + "/gifts/get/";
    public static final String ACE_SERVER_URL_GET_DECORATION = mServerUrlBase + "/decorations/get/";
    public static final String ACE_SERVER_URL_NET_STATUS = mServerUrlBase + "/alerts/networkstatus/";
    public static final String ACE_SERVER_URL_LINK_CREATE = mServerUrlBase + "/links/create/";
    public static final String ACE_SERVER_URL_LINK_INIT = mServerUrlBase + "/links/initiate/";
    public static final String ACE_SERVER_URL_RATE_CHARACTER = mServerUrlBase + "/ratings/rate/";
    public static final String ACE_SERVER_URL_CRASH_REPORT = mServerUrlBase + "/tools/crashreport/";

    /**
     * Picks the base by testing the modes in order, so blackjack wins if several report true; only
     * the blackjack base can be replaced through the ace.server.url system property, and an
     * unrecognized mode falls back to the card base.
     */
    private static class ServerUrlFactory {
        public static String getServerBase() {

            String mServerUrlBase;
            if (Ace.isBlackjack()) {
                mServerUrlBase = System.getProperty("ace.server.url", ACE_SERVER_URL_BLACKJACK);
            } else if (Ace.isCardAce()) {
                mServerUrlBase = ACE_SERVER_URL_CARDACE;
            } else if (Ace.isWordAce()) {
                mServerUrlBase = ACE_SERVER_URL_WORDACE;
            } else {
                mServerUrlBase = ACE_SERVER_URL_CARDACE;
            }

            return mServerUrlBase;
        }
    }

    public Server() {
    }

    /**
     * Creates the instance on first call; after destroyInstance the next call builds a fresh one
     * with no table ID, no get-state task and both flags false.
     */
    public static Server getInstance() {
        if (mServer == null) {
            mServer = new Server();
        }
        return mServer;
    }

    /**
     * Dropping the instance does not cancel its get-state task; a task still running afterwards
     * writes its connecting flag to whichever instance getInstance returns at that moment.
     */
    public static void destroyInstance() {
        mServer = null;
    }

    public boolean getIsNetworkDown() {
        return mIsNetworkDown;
    }

    public void setIsNetworkDown(boolean isDown) {
        mIsNetworkDown = isDown;
    }

    // for testing internet connection
    public void checkInternetConnectivity(AceCallBackInterface callBack) {
        Log.d("blackjack", "Server::checkInternetConnectivity - Checking internet conenctivity");
        // No payload, so the request body is empty; the callback receives the endpoint's JSON
        // reply, or null if the request failed.
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(ACE_SERVER_URL_NET_STATUS);
    }

    // --------------------------------------------------------------------------------
    // Character functions
    // --------------------------------------------------------------------------------
    public void uploadCharacter(Character character, AceCallBackInterface callBack) {
        Log.d("blackjack", "Server::uploadCharacter - uploading character");
        // Posts the character's JSON as the form body and puts the character's combo ID into the
        // path.
        ServerCallTask task = new ServerCallTask(character.toJSON(), callBack);
        task.execute(ACE_SERVER_URL_CHARACTER_UPLOAD + character.getComboID() + "/");
    }

    public void downloadCharacter(Character query, AceCallBackInterface callBack) {
        // Returns without starting a request or calling the callback when there is nothing to
        // query.
        if ((query == null) || (query.getCharacterID() == null)) {
            return;
        }

        Log.d("blackjack", "Server::downloadCharacter - downloading character ------------------------------ " + query.getCharacterID());

        String urlString = ACE_SERVER_URL_CHARACTER_DOWNLOAD + query.getCharacterID();
        Character userCharacter = Character.getUserCharacter();
        // The second segment is -1 when there is no user character or it has no combo ID,
        // otherwise the user's character ID; for example query 42, user 7, blackjack mode gives
        // .../characters/get/42/7/blackjack/, while word mode adds no suffix and ends at .../42/7.
        if ((userCharacter != null) && (userCharacter.getComboID() != null)) {
            urlString = urlString + "/" + userCharacter.getCharacterID();
        } else {
            urlString = urlString + "/" + "-1";
        }
        if (Ace.isBlackjack()) {
            urlString = urlString + "/blackjack/";
        } else if (Ace.isCardAce()) {
            urlString = urlString + "/cardace/";
        }
        ServerCallTask task = new ServerCallTask(query.toJSON(), callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Get state functions
    // --------------------------------------------------------------------------------
    public void joinTable(String userCharacterID, String tableID, String buyInID, AceCallBackInterface callBack) {
        String urlString = ACE_SERVER_URL_JOIN +
                userCharacterID + "/";

        // Without a table ID only the user segment is sent; with one, the table and buy-in IDs
        // follow, so user 5, table 12, buy-in 3 gives .../join/5/12/3/.
        if (tableID != null) {
            urlString = urlString + tableID + "/" + buyInID + "/";
        }
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    public void openGetStateConnection(String tableID, AceCallBackInterface callBack) {
        // open connection:
        String urlString = ACE_SERVER_URL_GET_STATE +
                tableID + "/" +
                Character.getUserCharacter().getComboID() + "/";
        // Parsed before the task check, so the stored table ID changes even when a task already
        // exists and no new request starts; a non-numeric tableID throws NumberFormatException
        // here, after the URL has been built.
        mTableID = Integer.parseInt(tableID);

        // Only one get-state task at a time: if one is still referenced, this call does nothing
        // and the new callback is never used.
        if (mGetStateTask == null) {
            mGetStateTask = new ServerCallTask(null, callBack);
            mGetStateTask.execute(urlString);
        }
    }

    public void restartConnection(AceCallBackInterface callBack) {
        // Reuses the stored table ID, so after closeGetStateConnection, which zeroes it, this
        // would open table 0; after cleanupGetStateTask the ID is kept and the same table reopens.
        openGetStateConnection(String.valueOf(mTableID), callBack);
    }

    /**
     * Cancels and forgets the task but keeps mTableID, unlike closeGetStateConnection; a cancelled
     * AsyncTask does not run onPostExecute, so its callback is not invoked.
     */
    public void cleanupGetStateTask() {
        if (mGetStateTask != null) {
            mGetStateTask.cancel(true);
        }

        mGetStateTask = null;
    }

    public void closeGetStateConnection() {
        mTableID = 0;
        if (mGetStateTask != null) {
            Log.d("blackjack", "Server:closeGetStateConnection - calling cancel for mGetStateTask");
            mGetStateTask.cancel(true);
        }
        mGetStateTask = null;
    }

    public boolean hasGetStateConnection() {
        return (mGetStateTask != null);
    }

    public void closeAndRestartConnection(AceCallBackInterface callBack) {
        // Saves and restores the table ID around the close, which zeroes it; with table 15, close
        // sets 0, the restore puts back 15, and the restart opens table 15 with a fresh task
        // because close also cleared the task reference.
        int lastTableID = mTableID;
        closeGetStateConnection();
        mTableID = lastTableID;
        restartConnection(callBack);
    }


    public void timeoutSendHeartbeat() {
        Log.i("blackjack", "Server::timeoutSendHeartbeat - timeout on receiving new state, sending heartbeat");
        Dealer dealer = Dealer.getInstance();
        // Builds a heartbeat-type activity with value 0 through the dealer and has the dealer
        // upload it.
        AceActivity act = dealer.createAceActivityWithType("heartbeat", String.valueOf(0));
        dealer.uploadAceActivity(act);
    }

    public void timeoutDisconnect() {
        Log.i("blackjack", "Server::timeoutDisconnect - fatal timeout on receiving new state");
        // The disconnected count is set before the disconnect handler runs, so that handler
        // already sees the new count.
        Dealer.getInstance().setDisconnectedCount(10);
        Dealer.getInstance().doDisconnectedFromTable();
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public void setIsConnecting(boolean isConnecting) {
        mIsConnecting = isConnecting;
    }

    // --------------------------------------------------------------------------------
    // Upload activity functions
    // --------------------------------------------------------------------------------
    public void uploadAceActivity(AceActivity activity, String tableID, AceCallBackInterface callBack) {
        // tableID is appended with no trailing slash, and the activity JSON travels as the
        // form-encoded body.
        String urlString = ACE_SERVER_URL_SUBMIT_ACTIVITY + tableID;

        JSONObject json = activity.toJSON();

        Log.d("blackjack", "Server::uploadAceActivity - " + json.toString());

        ServerCallTask task = new ServerCallTask(json, callBack);
        task.execute(urlString);
    }


    // --------------------------------------------------------------------------------
    // Friend functions
    // --------------------------------------------------------------------------------
    public void addFriend(String toFriendID, AceCallBackInterface callBack) {
        // Logs and returns without a request or a callback when no user character is loaded.
        if (Character.getUserCharacter() == null) {
            Log.e("blackjack", "Server::addFriend - no user character!");
            return;
        }

        String userCharacterID = Character.getUserCharacter().getComboID();
        // The final letter selects the kind of relationship edit; declineFriend sends the same URL
        // with a different letter.
        String urlString = ACE_SERVER_URL_EDIT_FRIENDS +
                userCharacterID + "/" +
                toFriendID + "/" +
                "F";
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    public void declineFriend(String toFriendID, AceCallBackInterface callBack) {
        String userCharacterID = Character.getUserCharacter().getComboID();
        String urlString = ACE_SERVER_URL_EDIT_FRIENDS +
                userCharacterID + "/" +
                toFriendID + "/" +
                "B";
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    public void getRelationships(String type, String name, AceCallBackInterface callBack) {
        String userCharacterID = Character.getUserCharacter().getComboID();
        // URLEncoder writes spaces as plus signs, which a path segment would keep literally, so
        // they become %20; a real plus sign in the name is already %2B and is unaffected, so Jo
        // Ann becomes Jo+Ann and then Jo%20Ann.
        String urlString = ACE_SERVER_URL_SEARCH_FRIENDS +
                userCharacterID + "/" +
                type + "/" +
                URLEncoder.encode(name).replace("+", "%20") + "/";
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Buy more chips functions
    // --------------------------------------------------------------------------------
    public void getPurchaseOptions(AceCallBackInterface callBack) {
		String userCharacterID = Character.getUserCharacter().getComboID();

        String urlString = ACE_SERVER_URL_GET_PURCHASE_OPTIONS +
                userCharacterID + "/";
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    public void buyMoreChips(String tag, AceCallBackInterface callBack) {
        // The tag goes into the path exactly as given, with no encoding.
        String urlString = ACE_SERVER_URL_BUY_CHIPS +
                Character.getUserCharacter().getComboID() + "/" +
                tag + "/";
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Alert functions
    // --------------------------------------------------------------------------------
    public void downloadGeneralAlerts(AceCallBackInterface callBack) {
        String urlString = ACE_SERVER_URL_GET_ALERTS +
                Character.getUserCharacter().getComboID() + "/";
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    public void downloadAlertForType(String tag, AceCallBackInterface callBack) {
        // Same endpoint as downloadGeneralAlerts, with the tag as an extra segment and no trailing
        // slash.
        String urlString = ACE_SERVER_URL_GET_ALERTS +
                Character.getUserCharacter().getComboID() + "/" +
                tag;
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Buy in functions
    // --------------------------------------------------------------------------------
    public void getBuyInOptions(AceCallBackInterface callBack) {
        String userCharacterID = Character.getUserCharacter().getComboID();
        String urlString = ACE_SERVER_URL_GET_BUYIN_OPTIONS +
                userCharacterID + "/";

        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Invite functions
    // --------------------------------------------------------------------------------
    public void sendInviteToCharacterID(String characterID, AceCallBackInterface callBack) {
        String urlString = ACE_SERVER_URL_SEND_INVITE +
                Character.getUserCharacter().getComboID() + "/" +
                characterID + "/";

        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Award functions
    // --------------------------------------------------------------------------------
    public void getAwardInfo(AceCallBackInterface callBack) {
        // Game suffix for blackjack or card mode; in any other mode the bare endpoint is
        // requested.
        String urlString = ACE_SERVER_URL_AWARD_INFO;
        if (Ace.isBlackjack()) {
            urlString = urlString + "blackjack/";
        } else if (Ace.isCardAce()) {
            urlString = urlString + "cardace/";
        }
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    public void getAwardsForCharacter(String characterID, AceCallBackInterface callBack) {
        String urlString = ACE_SERVER_URL_GET_AWARDS + characterID + "/";
        if (Ace.isBlackjack()) {
            urlString = urlString + "blackjack/";
        } else if (Ace.isCardAce()) {
            urlString = urlString + "cardace/";
        }
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Image functions
    // --------------------------------------------------------------------------------
    public void downloadImage(AsyncImage image, String optionalCharacterID) {
        // Here spaces in the file name stay as plus signs, unlike getRelationships; the optional
        // character ID is added only when it is non-null and non-empty.
        String urlString = ACE_SERVER_URL_IMAGE_DOWNLOAD + URLEncoder.encode(image.getRemoteFileName());
        if ((optionalCharacterID != null) && (!optionalCharacterID.equals(""))) {
            urlString = urlString + "/" + optionalCharacterID + "/";
        }

        // Image requests go through ServerImageCallTask, which takes the AsyncImage and no
        // callback.
        ServerImageCallTask task = new ServerImageCallTask(image);
        task.execute(urlString);
    }

    public void downloadGeneralImage(AsyncImage image) {
        String urlString = ACE_SERVER_URL_IMAGE_GENERAL_DOWNLOAD + URLEncoder.encode(image.getRemoteFileName());
        ServerImageCallTask task = new ServerImageCallTask(image);
        task.execute(urlString);
    }

    public void uploadImage(Bitmap bitmap, String imageName, String comboID, AceCallBackInterface callBack) {
        String urlString = ACE_SERVER_URL_IMAGE_UPLOAD + imageName + "/" + comboID + "/";
        // The bitmap travels with the task rather than in the URL; only the image name and combo
        // ID are path segments, both unencoded.
        ServerImageUploadCallTask task = new ServerImageUploadCallTask(bitmap, imageName, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Get Gift
    // --------------------------------------------------------------------------------
    public void getGifts(AceCallBackInterface callBack) {
        // Adds the all segment after the user's combo ID.
        String urlString = ACE_SERVER_URL_GET_GIFTS + Character.getUserCharacter().getComboID() + "/all/";

        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Get decorations 
    // --------------------------------------------------------------------------------
    public void getDecoration(String charID, AceCallBackInterface callBack) {
        // Uses the given character ID rather than the user's, followed by the fixed m segment.
        String urlString = ACE_SERVER_URL_GET_DECORATION + charID + "/m/";

        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

    // --------------------------------------------------------------------------------
    // Rate character
    // --------------------------------------------------------------------------------
    public void rateCharacter(String rateCharacterID, String rating, AceCallBackInterface callBack) {
        // Guarded like addFriend: with no user character there is no request and no callback.
        if (Character.getUserCharacter() == null) {
            Log.e("blackjack", "Server::rateCharacter - no user character!");
            return;
        }

        String userCharacterID = Character.getUserCharacter().getComboID();
        // The rating is the last segment, with no trailing slash.
        String urlString = ACE_SERVER_URL_RATE_CHARACTER +
                userCharacterID + "/" +
                rateCharacterID + "/" +
                rating;
        ServerCallTask task = new ServerCallTask(null, callBack);
        task.execute(urlString);
    }

}
