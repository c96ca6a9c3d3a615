/*
 * Coordinates one player's seat at a networked card table: it joins a table through Server, keeps
 * the local Table, players, HUD and chat banner in step with server state, and uploads the user's
 * own actions as AceActivity records. After a successful join, joinedTable opens a state
 * connection and posts mUpdateTimeTask on mHandler. Each completed poll runs
 * GetServerStateCallBack, which applies the response with loadGameState, reacts with doUpdate, and
 * posts the task again after Server.POLLING_INTERVAL while a table ID is set. doUpdate detects
 * changes by comparing freshly loaded values with the mOld snapshot fields it saves at its end, so
 * loadGameState must run before it on every poll. A separate local flow (doNextRound,
 * doNextRoundFinish, roundEnded) deals the hole cards, flop, turn and river, takes blinds and
 * animates chips between seats and the pot.
 */
package com.taldevik.ace;

import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dealer {
    
    /**
     * Passed to Player.doBetWithDuration by doNextBet as the duration of each betting turn.
     */
    public final static int BET_DURATION = 18;
    public final static int LOCK_WORDS_DURATION = 30;
    
    /**
     * Defaults for mBigBlind and mSmallBlind; loadState replaces them whenever the dealer state
     * carries "bigBlind" or "smallBlind".
     */
    public static final int BIG_BLIND = 200;
    public static final int SMALL_BLIND = 100;
    
    /**
     * mDealerState holds these values: 0 bet, 1 lock words, 2 end of hand.
     */
    public static final int STATE_BET = 0;
    public static final int STATE_LOCK_WORD = 1;
    /**
     * When a poll first reports this state, doUpdate calls handEnded, which also sets it locally.
     */
    public static final int STATE_END_OF_HAND = 2;
    
    /**
     * The constructor picks NETWORK_TYPE_CLIENT and nothing in this class changes mGameNetworkType
     * afterwards, so the local branches are only reached if that assignment changes.
     */
    public static final int NETWORK_TYPE_LOCAL = 1;
    public static final int NETWORK_TYPE_CLIENT = 2;
    
    /**
     * Sent as the activity type of an AceActivity; betEnded, doSendBJAction, doLeaveTable,
     * doBuyGift and doSendChat each send one of these with its own value string.
     */
    public final static String ACTIVITY_TYPE_BUY_GIFT = "buygift";
    public final static String ACTIVITY_TYPE_BET = "bet";
    public final static String ACTIVITY_TYPE_LOCK_WORD = "lockword";
    public final static String ACTIVITY_TYPE_BJ_ACTION = "bjaction";
    public final static String ACTIVITY_TYPE_SET_EMOTE = "setemote";
    public final static String ACTIVITY_TYPE_CHAT = "chat";
    public final static String ACTIVITY_TYPE_PLAYER_JOIN = "playerjoin";
    public final static String ACTIVITY_TYPE_PLAYER_LEAVE = "playerleave";
    
    /**
     * Adds nothing to AceCallBackInterface; the constructor keeps one instance in mBetEndedCB.
     */
    protected class BetEndedCallBack extends AceCallBackInterface {
    }
    /**
     * Given to Server.uploadAceActivity for every upload; onComplete only runs the base behaviour,
     * so upload results are not inspected here.
     */
    protected class UploadAceActivityCallBack extends AceCallBackInterface {
        
        @Override
        public void onComplete() {
            super.onComplete();
        }
    }
    
    /**
     * Receives the reply to Server.joinTable from startGame and rejoinTable and reports the
     * outcome to the game-started callback.
     */
    protected class TableJoinedCallBack extends AceCallBackInterface {
        
        @Override
        public void onComplete() {
            super.onComplete();
            
            Log.d("blackjack", "Dealer::TableJoinedCallBack joined table");
            try {
                // Success needs both a true "success" flag and a "tableID"; anything else,
                // including a null reply, takes the failure branch. If "buyInID" is missing,
                // getInt throws, the catch below logs it and the game-started callback hears
                // nothing.
                if (this.mJSON != null && this.mJSON.has("success") && this.mJSON.getBoolean("success") && this.mJSON.has("tableID")) {
                    mTableID = this.mJSON.getString("tableID");
                    mBuyInID = this.mJSON.getInt("buyInID");
                    
                    // joinedTable starts polling and sets up the HUD before the caller is told the
                    // game started.
                    joinedTable(mTableID, this.mJSON);
                    
                    if (mGameStartedCallBack != null) {
                        mGameStartedCallBack.setSuccess(true);
                        mGameStartedCallBack.setJSON(this.mJSON);
                        mGameStartedCallBack.onComplete();
                    }
                }
                else {
                    // The raw reply, which may be null, is passed on so the caller can read any
                    // error it holds.
                    if (mGameStartedCallBack != null) {
                        mGameStartedCallBack.setSuccess(false);
                        mGameStartedCallBack.setJSON(this.mJSON);
                        mGameStartedCallBack.onComplete();
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs when a state poll completes, applies the state, then schedules the next poll.
     */
    protected class GetServerStateCallBack extends AceCallBackInterface {
        
        @Override
        public void onComplete() {
            super.onComplete();
            
            Server server = Server.getInstance();
            if (server != null) {
                // Releases the finished state task before the response is applied.
                server.cleanupGetStateTask();
            }
            
            try {
                // Only successful replies change anything. loadGameState must come before doUpdate
                // because doUpdate compares the new values against the snapshot it saved on the
                // previous poll.
                if (mJSON != null && mJSON.has("success") && mJSON.getBoolean("success")) {
                    loadGameState(this.mJSON);
                    doUpdate();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            if (mHandler != null) {
                // Remove callbacks
                mHandler.removeCallbacks(mUpdateTimeTask);
                
                // An empty or null table ID ends the loop; doLeaveTable sets it to "".
                if (mTableID != null && !mTableID.equals("")) {
                    mHandler.postDelayed(mUpdateTimeTask, Server.POLLING_INTERVAL);
                }
                else {
                    Log.i("blackjack", "Dealer::GetServerStateCallBack::onComplete - no table data found!");
                }
            }
        }
    }
    
    /**
     * Clearing the field stops doUpdate from later calling hide on a popup the user already
     * closed.
     */
    private class WaitForNextHandCloseListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            mWaitForNextHandPopup = null;
        }
    }
    
    /**
     * Created in joinedTable; while it is null, GetServerStateCallBack does not reschedule
     * polling.
     */
    private Handler mHandler = null;
    /**
     * Zero until the first join. joinedTable starts the poll timer only while it is zero, so later
     * joins rely on GetServerStateCallBack to keep polling.
     */
    private long mStartTime = 0;
    private View mGameScreen;
    private View mLoadingScreen;
    private Table mTable;
    private PopupModalDialogueView mWaitForNextHandPopup;
    private AceCallBackInterface mGameStartedCallBack;
    private Object mLastCharacterMessage = new Object();
    private JSONObject mTableData;
    /**
     * Created lazily when a state contains "dealerHand" and discarded when loadState flags a new
     * hand.
     */
    private Hand mDealerHand = null;
    /**
     * Wall-clock time in milliseconds at which the most recently scheduled card deal will animate;
     * dealCard keeps successive deals at least 200 ms apart.
     */
    private long mLastDealCardTime = 0;
    /**
     * Card views waiting for their delayed deal animation, oldest first; dealCard's runnables take
     * from the front.
     */
    private ArrayList<ImageView> mCardsToAnimate = new ArrayList<ImageView>();
    /**
     * Set by the constructor, so getInstance returns the most recently built Dealer until
     * destroyInstance, doLeaveTable or doLeaveTableSilently clears it.
     */
    private static Dealer mDealer = null;
    
    public static Dealer getInstance(){
        return mDealer;
    }
    
    public static void destroyInstance (){
        mDealer = null;
    }
    
    private int mGameNetworkType;
    private int mHandID;
    private int mDealerState;
    private String mTableID;
    private int mBuyIn;
    private int mBuyInID;
    private int mSmallBlind;
    private int mBigBlind;
    private ArrayList<Integer> mFoldedPlayerAmounts;
    private boolean mIsInGame;
    private boolean mIsFirstDownload;
    private boolean mIsEndOfHand;
    private Dealer mPreviousDealerState;
    private BetEndedCallBack mBetEndedCB;
    /**
     * Counts polls on a first download in which the user was missing from the player list;
     * doDisconnectedFromTable acts at two and loadGameState resets it when the user is found.
     */
    private int mDisconnectedCount;
    private int[] mDealerCards;
    private int mActionID;
    /**
     * The mOld fields hold the values seen at the end of the previous doUpdate and exist only for
     * change detection.
     */
    private int mOldActionID;
    private int mMinBet;
    private int mOldDealerState;
    private int mOldHandID;
    private int mOldTableGameState;
    private int mOldCurrentPosition;
    private int mOldCurrentBet;
    private String mStatus;
    private boolean mNewHand;
    private ChatInterface mChatInterface;
    private LinearLayout mChatBanner;
    private boolean mReceivedFirstAlert;
    /**
     * Winner groups paid one at a time by payHandEndedWinners; the entry at index 0 is paid next,
     * and mHandEndedWinnersCash holds the matching amount at the same index.
     */
    private ArrayList<ArrayList<Player>> mHandEndedWinners;
    private ArrayList<Integer> mHandEndedWinnersCash;
    /**
     * Total number of winner groups; payHandEndedWinners subtracts the remaining count from it to
     * pick which side bet to zero.
     */
    private int mHandEndedWinnersCount;
    private boolean mIsPrivateTable;
    
    public Dealer() {
        
        // Registers itself as the shared instance before any other setup.
        mDealer = this;
        
        mTable = Table.getInstance();
        mGameNetworkType = NETWORK_TYPE_CLIENT;
        mDealerState = STATE_BET; // Bet
        mBuyInID = 0;
        mBigBlind = BIG_BLIND;
        mSmallBlind = SMALL_BLIND;
        mBuyIn = Table.BUY_IN_AMOUNT;
        mFoldedPlayerAmounts = new ArrayList<Integer>();
        mIsInGame = false;
        mIsFirstDownload = true;
        mLastDealCardTime = 0L;
        mBetEndedCB = new BetEndedCallBack();
        mDisconnectedCount = 0;
        mDealerCards = null;
        // -1 marks "not yet received"; doUpdate compares mActionID with mOldActionID, so the first
        // real action ID always counts as a change.
        mActionID = -1;
        mOldActionID = -1;
        mMinBet = -1;
        mStatus = "";
        mNewHand = false;
        mDealerHand = null;
        mChatInterface = null;
        mChatBanner = null;
        mReceivedFirstAlert = false;
        mHandEndedWinners = new ArrayList<ArrayList<Player>>();
        mHandEndedWinnersCash = new ArrayList<Integer>();
        mHandEndedWinnersCount = 0;
        mIsPrivateTable = false;
    }
    
    public void setBuyInID(int buyInID){
        mBuyInID = buyInID;
    }
    
    public boolean isLocalGame() {
        return mGameNetworkType == NETWORK_TYPE_LOCAL;
    }
    
    /**
     * Stores the callback that TableJoinedCallBack will notify, seats the user locally, then in
     * client mode sends the join request.
     */
    public void startGame(AceCallBackInterface gameStartedCallBack) {
        
        mGameStartedCallBack = gameStartedCallBack;
        if (mGameNetworkType == NETWORK_TYPE_LOCAL) {
            setupTable();
            startHand();
        }
        else if (mGameNetworkType == NETWORK_TYPE_CLIENT) {
            mIsFirstDownload = true;
            
            Server server = Server.getInstance();
            
            // Closes any state connection still open from an earlier session before the new join.
            server.closeGetStateConnection();
            
            // The user is seated and the HUD prepared locally before the join request, so the
            // first state poll finds them in place.
            setupTable();
            Log.d("blackjack", "Dealer::startGame calling startHand");
            startHand();
            
            String buyInID = "";
            // The buy-in path fragment gets a trailing slash, e.g. mBuyInID 5 gives "5/", while 0
            // or less gives "". With a null table ID the fragment stays "" and null is sent.
            if (mTableID != null) {
                if (mBuyInID > 0)
                    buyInID = String.valueOf(mBuyInID) + "/";
                else
                    buyInID = "";
                
                // Checked before Integer.parseInt, which would throw NumberFormatException on
                // "private"; any other non-numeric ID still throws there, and this method does not
                // catch it.
                if (mTableID.equals("-2") || mTableID.equals("private")) {
                    mIsPrivateTable = true;
                    mTable.setIsPrivate(true);
                    mTableID = "private";
                }
                // A negative table ID requests a default table.
                else if (Integer.parseInt(mTableID) < 0) {
                    mTable.setIsPrivate(false);
                    mTableID = "-1";
                }
                else {
                    mTable.setIsPrivate(false);
                }
            }
            
            TableJoinedCallBack joinCB = new TableJoinedCallBack();
            server.joinTable(Character.getUserCharacter().getComboID(), mTableID, buyInID, joinCB);
        }
    }
    
    /**
     * Called from setGameScreen, so it needs mGameScreen set; the chat window is built hidden and
     * the banner is looked up once here.
     */
    public void initChat() {
        
        mChatInterface = new ChatInterface(this.mGameScreen.getContext());
        mChatInterface.dismiss();
        
        mChatBanner = (LinearLayout)mGameScreen.findViewById(R.id.chat_banner);
        Log.d("blackjack", "Dealer::initChat - is chat banner null? " + (mChatBanner == null ? "yes" : "no"));
    }
    
    /**
     * Sends "-1" as the buy-in fragment instead of the value startGame computes, and resets
     * mIsFirstDownload so the next poll checks the seat again.
     */
    public void rejoinTable() {
        
        if (mGameNetworkType == NETWORK_TYPE_CLIENT) {
            mIsFirstDownload = true;
            TableJoinedCallBack rejoinCB = new TableJoinedCallBack();
            Server server = Server.getInstance();
            server.joinTable(Character.getUserCharacter().getComboID(), mTableID, "-1", rejoinCB);
        }
    }
    
    /**
     * Marks the user as in game, opens the state connection and prepares the HUD, including the
     * table's minimum bet when the reply carries one.
     */
    public void joinedTable(String inTableID, JSONObject inTableData) {
        
        Log.i("blackjack", "Dealer::joinedTable ### JOINED TABLE ### " + inTableID);
        
        mTableID = inTableID;
        mIsInGame = true;
        
        // A null argument keeps the previously stored table data.
        if (inTableData != null)
            mTableData = inTableData;
        
        Server server = Server.getInstance();
        server.openGetStateConnection(mTableID, new GetServerStateCallBack());
        
        // Set a timer to update state
        mHandler = new Handler();
        // Only the first join starts the timer; later joins rely on GetServerStateCallBack
        // rescheduling from the connection opened just above.
        if (mStartTime == 0L) {
            mStartTime = System.currentTimeMillis();
            mHandler.removeCallbacks(mUpdateTimeTask); // Remove callbacks from previously created TimerTasks.
            mHandler.postDelayed(mUpdateTimeTask, Server.POLLING_INTERVAL); // Uses GetServerStateCallBack for callback function
        }
        
        // startGame set the flag only for the join request; mIsPrivateTable stays set for the
        // invite popup in doUpdate.
        if (mTable.isPrivate()) {
            mTable.setIsPrivate(false);
        }

        Hud hud = HudFactory.getInstance();
        hud.initialSetup();
        
        try {
            // The minimum bet from "buyInOption" goes both to the table and to the HUD as its
            // starting bet.
            if (inTableData.has("buyInOption") && !inTableData.isNull("buyInOption")) {
                JSONObject buyInOption = inTableData.getJSONObject("buyInOption");
                if (buyInOption.has("minBet")) {
                    int minBet = buyInOption.getInt("minBet");
                    mTable.setMinBet(minBet);
                    hud.setCurrentBet(minBet);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Empties the table and seats the user alone at position 0, which betEnded later treats as the
     * user's seat.
     */
    public void setupTable() {
        
        mTable.setDealer(this);
        mHandID = 0;
        
        // Remove anyone seated at the table
        mTable.removeAllPlayers();
        
        int userPos = 0;
        mTable.setUserPosition(userPos);
        
        // Add the user to the table
        if (Ace.isWordAce() || Ace.isCardAce()) {
            Player tmpPlayer = new PlayerUser(Character.getUserCharacter());
            tmpPlayer.setIsActive(true);
            Ace.isWordAce();
            mTable.addPlayer(tmpPlayer, mTable.getUserPosition());
            Log.d("blackjack", "Dealer::setupTable - calling setupHUD");
            
            // Starting cash is mBuyIn, which is Table.BUY_IN_AMOUNT until loadState reads a
            // "buyIn" value.
            tmpPlayer.setCash(mBuyIn);
            tmpPlayer.update();
        }
    }
    
    /**
     * Clears folded amounts and readies the table and the user's HUD for a new hand; blackjack
     * does nothing here.
     */
    public void startHand() {
        
        Log.d("blackjack", "Dealer::startHand - is first download? " + mIsFirstDownload);
        
        if (Ace.isCardAce() || Ace.isWordAce()) {
            mFoldedPlayerAmounts.clear();
            
            Log.d("blackjack", "Dealer::startHand - calling setupHUD");
            
            // The HUD is set up before the table resets and the user's startNewHand runs after it.
            if (PlayerUser.getCurrentUserPlayer() != null)
                PlayerUser.getCurrentUserPlayer().setupHUD();
            mTable.setupForNewHand();
            if (PlayerUser.getCurrentUserPlayer() != null)
                PlayerUser.getCurrentUserPlayer().startNewHand();
        }
    }
    
    /**
     * Applies one polled response: dealer state, table, chip movements, chat lines and the
     * dealer's hand, in that order.
     */
    public void loadGameState(JSONObject rawData) {
        
        try {
        
            // On a first download the user must be in the player list. A missing user counts
            // toward a disconnect and an empty list applies nothing. Either way, doUpdate still
            // runs afterwards and clears mIsFirstDownload.
            if (mIsFirstDownload) {
                // If "table" is absent, getJSONObject throws, the catch below logs it, and nothing
                // from this response is applied.
                JSONArray players = rawData.getJSONObject("table").getJSONArray("players");
                if (players != null && players.length() > 0) {
                    boolean foundUserPosition = false;
                    
                    for (int i = 0; i < players.length(); i++) {
                        JSONObject player = players.getJSONObject(i);
                        if (player.getString("characterID").equals(Character.getUserCharacter().getCharacterID())) {
                            foundUserPosition = true;
                            break;
                        }
                    }
                    
                    if (!foundUserPosition) {
                        doDisconnectedFromTable();
                        Log.i("blackjack", "Dealer::loadGameState - Not yet connected to table");
                        return;
                    }
                    else mDisconnectedCount = 0;
                }
                else {
                    Log.i("blackjack", "Dealer::loadGameState - No players found");
                    return;
                }
            }
            
            // The dealer part must load before "dealerHand" is read, because loadState sets
            // mNewHand, which decides below whether the old dealer hand is discarded.
            if (rawData.has("dealer")) {
                JSONObject dealer = rawData.getJSONObject("dealer");
                this.loadState(dealer);
            }
            
            if (rawData.has("table")) {
                JSONObject table = rawData.getJSONObject("table");
                mTable.loadState(table);
            }
            
            if (rawData.has("movements")) {
                JSONArray movements = rawData.getJSONArray("movements");
                this.loadMovementsFromArray(movements);
            }
            
            if (rawData.has("chats")) {
                JSONArray chats = rawData.getJSONArray("chats");
                String color = null;
                
                int len = chats.length();
                // Uses the banner that initChat found in the game screen.
                TextView handle = (TextView)mChatBanner.findViewById(R.id.chat_banner_name);
                TextView text = (TextView)mChatBanner.findViewById(R.id.chat_banner_text);
                
                for (int i = 0; i < len; i++) {
                    JSONObject curChat = chats.getJSONObject(i);
                    color = null; // each chat starts as an ordinary one
                    // && binds tighter than ||, so a chat is coloured as a system line when its
                    // type is "system" or its text starts with "[Bought a".
                    if (curChat.has("type") && curChat.getString("type").equals("system") || curChat.getString("text").startsWith("[Bought a")) {
                        color = "chatSystem";
                    }
                    // Only chats carrying a characterID are handled, and among them the user's own
                    // ordinary chats are skipped; system and gift lines are kept whoever sent
                    // them.
                    if (curChat.has("characterID") && (!curChat.getString("characterID").equals(Character.getUserCharacter().getCharacterID()) ||
                            curChat.has("type") && curChat.getString("type").equals("system") || curChat.getString("text").startsWith("[Bought a"))) {
                        // The banner changes only when addChat returns true, and each accepted
                        // chat overwrites the one before, so the last accepted chat in the array
                        // is what remains shown.
                        if (this.mChatInterface != null && this.mChatInterface.addChat(curChat.getString("text"), curChat.getString("characterID"), curChat.getString("updatedOn"), color)) {
                            handle.setVisibility(View.VISIBLE);
                            Character character = Character.getCharacterWithID(curChat.getString("characterID"));
                            handle.setText(character.getHandle());
                            handle.setTextColor(Util.getColor("white"));
                            text.setText(curChat.getString("text"));
                            text.setTextColor(Util.getColor("lightGray"));
                        }
                    }
                }
            }
            // On a new hand the old dealer hand is cleaned up so a fresh one is built from this
            // response's "dealerHand".
            if (mNewHand && mDealerHand != null) {
                mDealerHand.cleanup();
                mDealerHand = null;
            }
            if (rawData.has("dealerHand")) {
                if (mDealerHand == null) {
                    mDealerHand = HandFactory.createInstance();
                    mDealerHand.setIsDealer(true);
                }
                JSONObject dealerHand = rawData.getJSONObject("dealerHand");
                mDealerHand.loadState(dealerHand);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each field is overwritten only when its key is present, so a partial state keeps earlier
     * values; "buyIn" and "minBet" are also skipped when null.
     */
    public void loadState(JSONObject stateData) {
        
        try {
            if (stateData.has("dealerState")) {
                mDealerState = stateData.getInt("dealerState");
            }
            
            if (stateData.has("handID")) {
                mHandID = stateData.getInt("handID");
            }
            
            if (stateData.has("buyIn") && !stateData.isNull("buyIn")) {
                mBuyIn = stateData.getInt("buyIn");
            }
            
            if (stateData.has("bigBlind")) {
                mBigBlind = stateData.getInt("bigBlind");
            }
            
            if (stateData.has("smallBlind")) {
                mSmallBlind = stateData.getInt("smallBlind");
            }
            
            if (stateData.has("actionID")) {
                mActionID = stateData.getInt("actionID");
            }
            
            if (stateData.has("minBet") && !stateData.isNull("minBet")) {
                mMinBet = stateData.getInt("minBet");
                mTable.setMinBet(mMinBet);
            }
            
            // mOldHandID is updated only at the end of doUpdate, so mNewHand stays true until the
            // next poll. For example, old hand 7 and new hand 8 give true.
            if (mHandID != mOldHandID) {
                mNewHand = true;
            }
            else {
                mNewHand = false;
            }
            
            // In blackjack the dealer's "status" text is shown as the dealer's speech on the HUD.
            if (Ace.isBlackjack()) {
                if (stateData.has("status")) {
                    BlackjackHud hudView = (BlackjackHud) HudFactory.getInstance();
                    if (hudView != null) {
                        hudView.setSmallDealerSpeech(stateData.getString("status"));
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Local round flow: resets round bets, deals the cards for the table's current stage,
     * refreshes all players, and calls doNextRoundFinish 2000 ms later.
     */
    public void doNextRound() {
        
        // Clear last round's totalRoundBet and betting action
        mTable.setupForNewRound();
        
        // STATE_POST_RIVER deals nothing; any other state reaches no case.
        switch (mTable.getGameState()) {
            case Table.STATE_PRE_FLOP:
                Log.i("blackjack", "Dealer::doNextRound - Starting preFlop");
                dealHoleCards();
                break;
            case Table.STATE_FLOP:
                Log.i("blackjack", "Dealer::doNextRound - starting Flop");
                dealFlop();
                break;
            case Table.STATE_TURN:
                Log.i("blackjack", "Dealer::doNextRound - starting Turn");
                dealTurn();
                break;
            case Table.STATE_RIVER:
                Log.i("blackjack", "Dealer::doNextRound - starting River");
                dealRiver();
                break;
            case Table.STATE_POST_RIVER:
                Log.i("blackjack", "Dealer::doNextRound - starting postRiver");
                break;
        }
        
        for (Player player : mTable.allPlayers()) {
            player.update();
        }
        
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            
            public void run() {
                doNextRoundFinish();
            }
        }, 2000); // 2s to finish animation.
    }
    
    /**
     * Starts betting for the current stage, or ends the hand's rounds after the river.
     */
    public void doNextRoundFinish() {
        
        switch (mTable.getGameState()) {
            case Table.STATE_PRE_FLOP:
                // No break: after the blinds, pre-flop falls through to doNextBet like the later
                // stages.
                doBlindBets();
            case Table.STATE_FLOP:
            case Table.STATE_TURN:
            case Table.STATE_RIVER:
                Log.d("blackjack", "---- Dealer::doNextRoundFinish calling doNextBet");
                doNextBet();
                break;
            case Table.STATE_POST_RIVER:
                // After the river, card games collect bets through roundEnded and word games go to
                // doLockWords.
                if (Ace.isCardAce()) {
                    roundEnded();
                }
                else if (Ace.isWordAce()) {
                    doLockWords();
                }
                break;
        }
    }
    
    /**
     * Deals two cards to each active player, one round at a time, starting with the seat after the
     * dealer.
     */
    public void dealHoleCards() {
        // Deal each player 2 cards
        
        Player[] allPlayers = mTable.allActivePlayers();
        
        // Start with the player after the dealer
        int dealerIndex = Arrays.binarySearch(allPlayers, mTable.playerAtPosition(mTable.getDealerPosition()));
        // Arrays.binarySearch only finds the dealer if allPlayers is sorted by Player's natural
        // order. For 4 players with the dealer at index 2, offset is 3 and each round deals to
        // indices 3, 0, 1, 2.
        int offset = dealerIndex + 1;
        offset %= allPlayers.length;
        
        // Deal two rounds of cards
        for (int i = 0; i < 2; i++) {
            // Deal one round of cards
            for (int j = 0; j < allPlayers.length; j++) {
                // The modulo wraps the seat index around the array, so each round reaches every
                // active player once.
                int cardPos = (j + offset) % allPlayers.length;
                Card card = Deck.dealOne(false);
                allPlayers[cardPos].addCard(card);
            }
        }
        
        showDealCardsAnimation();
    }
    
    /**
     * Sets the flop stage itself before dealing three community cards.
     */
    public void dealFlop() {
        
        mTable.setGameState(Table.STATE_FLOP);
        Card card = Deck.dealOne(false);
        mTable.dealCard(card); // Table holds the center cards
        
        card = Deck.dealOne(false);
        mTable.dealCard(card);
        
        card = Deck.dealOne(false);
        mTable.dealCard(card);
    }
    
    public void dealTurn() {
        
        Card card = Deck.dealOne(false);
        mTable.dealCard(card);
    }
    
    public void dealRiver() {
        
        this.dealTurn(); // Same as the turn, only the stage differs
    }
    
    public void doLockWords() {
    }
    
    public void lockWordsEnded() {
    }
    
    public void uploadLockedWord() {
    }
    
    /**
     * Marks the hand as ended and reveals words for players whose last action was showing a word
     * or an invalid word.
     */
    public void handEnded() {
        
        mDealerState = STATE_END_OF_HAND; // end of hand
        
        if (PlayerUser.getCurrentUserPlayer() != null) {
            PlayerUser.getCurrentUserPlayer().update();
        }
        
        if (mTable.allActivePlayers() != null) {
            for (Player tmpPlayer : mTable.allActivePlayers()) {
                if (tmpPlayer != null && (tmpPlayer.getBettingAction() == Betting.ACTION_SHOW_WORD || tmpPlayer.getBettingAction() == Betting.ACTION_INVALID_WORD)) {
                    tmpPlayer.doShowWord();
                }
            }
        }
    }
    
    /**
     * Pays out at hand end. A lone active player takes the whole pot at once; otherwise the first
     * winner group is paid and the rest follow, one group every 3000 ms.
     */
    public void payHandEndedWinners() {
        
        // Don't need to wait for dealer -- only one player
        if (mTable.allActivePlayers() != null && mTable.allActivePlayers().length == 1) {
            final Player tmpPlayer = mTable.allActivePlayers()[0];
            
            final PotView pot = mTable.getPot();
            if (pot != null) {
                // Cash is credited directly; moveChips only animates, and is passed the pot value
                // read before the side bets are cleared.
                tmpPlayer.setCash(tmpPlayer.getCash() + pot.getCurrentPot());
                
                moveChips(pot.getCurrentPot(), false, mTable.positionOfPlayer(tmpPlayer));
                pot.clearAllSideBets();
                tmpPlayer.update();
            }
        }
        
        else if ( mHandEndedWinners.size() > 0 ) {
            // Pay out the first group of winners; the rest follow after a delay
            if( Ace.isCardAce() && mHandEndedWinners.get(0).size() > 0 )
            {
                Player player = mHandEndedWinners.get(0).get(0);
                mTable.showUsedCardsForHandValue( player.getHandValue() );
            }
            
            // Each member of the group gets the full amount at index 0 of mHandEndedWinnersCash;
            // nothing here divides it among them.
            for (Player player : mHandEndedWinners.get(0)) {
                final int cash = player.getCash();
                
                player.setCash(cash + mHandEndedWinnersCash.get(0));
                player.update();
                
                moveChips(mHandEndedWinnersCash.get(0), false, mTable.positionOfPlayer(player));
            }
            
            PotView potView = mTable.getPot();
            // The side bet index is computed before removing the group. With 3 groups, the first
            // call zeroes index 0, the second index 1 and the third index 2.
            potView.setSideBet(mHandEndedWinnersCount - mHandEndedWinners.size(), 0);
            
            mHandEndedWinners.remove(0);
            mHandEndedWinnersCash.remove(0);
            
            if( mHandEndedWinners.size() > 0 )
            {
                // Re-entering through a delayed post pays the next group after 3000 ms; the return
                // skips nothing, as no code follows.
                new Handler().postDelayed( new Runnable() {
                    
                    public void run() {
                        payHandEndedWinners();
                    }
                }, 3000 );
                return;
            }
        }
    }
    
    public void updateSideBets() {
    }
    
    /**
     * Animates a chip stack of amt between a seat and the pot without changing any cash; empty or
     * missing seats are skipped.
     */
    public void moveChips(int amt, boolean toCenter, int pos) {
        
        final Player player = mTable.playerAtPosition(pos);
        
        if (player != null && !player.isEmpty()) {
            
            ChipStack moveAceStack = new ChipStack(mGameScreen.getContext());
            moveAceStack.setShouldAnimateDrop(false);
            moveAceStack.setValue(amt);
            
            mTable.playerAtPosition(pos);
            
            View potActive = mGameScreen.findViewById(R.id.chip_stack);
            // Player.PLAYER_ID maps a seat position to its view ID, so pos must be a valid index
            // into it.
            View playerActive = mGameScreen.findViewById(Player.PLAYER_ID[pos]);
            
            Point potActiveLoc = new Point(potActive.getLeft(), potActive.getTop());
            Log.d("blackjack", "Dealer::moveChips - found chip stack at " + potActiveLoc.toString());
            
            if (toCenter) {
                Point playerActiveLoc = new Point(playerActive.getLeft(), playerActive.getTop());
                moveAceStack.move(playerActiveLoc, potActiveLoc, true);
            }
            else {
                // Chips leaving the pot are animated towards (0, 0) rather than to the player's
                // view.
                Point playerCashLoc = new Point(0, 0);
                moveAceStack.move(potActiveLoc, playerCashLoc, true);
            }
        }
    }
    
    public void showDealCardsAnimation() {
        
        mTable.allActivePlayers();
    }
    
    public void showDealCardsAnimationEnded() {
    }
    
    /**
     * Staggers deal animations at least 200 ms apart. For example, with the last deal long past
     * and now at 10000, the time resets to 10000 and the card is not animated; a second call at
     * 10050 schedules for 10200, a 150 ms delay, and a third at 10060 schedules for 10400.
     */
    public void dealCard(ImageView cardView) {
        
        // Stagger card deals at least 200 ms apart
        Calendar localCal = Calendar.getInstance();
        long startTime = localCal.getTimeInMillis();
        // Adding 200 before comparing means that, within a burst of calls, the delay grows with
        // each queued card.
        mLastDealCardTime = mLastDealCardTime + 200;
        if (mLastDealCardTime < startTime) mLastDealCardTime = startTime;
        
        Log.i("blackjack", "Dealer::dealCard delay dealing card");
        
        // A card dealt with no delay skips the animation and its visibility is left untouched.
        if (mLastDealCardTime != startTime) {
            cardView.setVisibility(View.INVISIBLE);
            mCardsToAnimate.add(cardView);
            
            new Handler().postDelayed(new Runnable() {
                
                public void run() {
                    
                    // Scheduled times only grow, so the runnables fire in the order cards were
                    // queued, and taking the front of the list pairs each one with its own card.
                    ImageView cardViewToAnimate = mCardsToAnimate.remove(0);
                    
                    AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(mGameScreen.getContext(), R.anim.card_deal);
                    
                    // The animation starts from a fixed point 320 dp across and 220 dp down in the
                    // card's parent coordinates, and ends at the card's laid-out position.
                    TranslateAnimation anim = new TranslateAnimation(
                            Animation.ABSOLUTE, Util.dpAsPx(320) - cardViewToAnimate.getLeft(),
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.ABSOLUTE, Util.dpAsPx(220) - cardViewToAnimate.getTop(),
                            Animation.RELATIVE_TO_SELF, 0.0f);
                    anim.setDuration(500);
                    set.addAnimation(anim);
                    
                    // The listener makes the card visible again when the animation ends, since it
                    // was hidden while queued.
                    set.setAnimationListener(new CardAnimationListener(cardViewToAnimate));
                    
                    cardViewToAnimate.startAnimation(set);
                }
            }, mLastDealCardTime - startTime);
            
            localCal = Calendar.getInstance();
            long endTime = localCal.getTimeInMillis();
            
            Log.d("blackjack",  "Table::dealCard - time to execute: " + String.valueOf(endTime-startTime));
        }
    }
    
    /**
     * Restores one card view's visibility once its deal animation finishes.
     */
    protected class CardAnimationListener implements Animation.AnimationListener
    {
        private ImageView mCard;
        
        public CardAnimationListener(ImageView c) {
            
            mCard = c;
        }
        
        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            
            mCard.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Collects every player's round bet into the pot, clears actions other than all-in, and then
     * either ends the hand or moves on to the next stage.
     */
    public void roundEnded() {
        
        Player[] allPlayers = mTable.allPlayers();
        
        if (allPlayers != null && allPlayers.length > 0) {
            for (Player player : allPlayers) {
                // The total round bet is read for the animation before it is zeroed.
                moveChips(player.getTotalRoundBet(), true, mTable.positionOfPlayer(player));
                player.setTotalRoundBet(0);
            }
        }
        
        Player[] allActivePlayers = mTable.allActivePlayers();
        
        if (allActivePlayers != null && allActivePlayers.length > 0) {
            for (Player player : allActivePlayers) {
                // Don't wipe match button
                if (player.getBettingAction() != Betting.ACTION_ALL_IN) player.setBettingAction(Betting.ACTION_NONE);
            }
        }
        
        if (allPlayers != null && allPlayers.length > 0) {
            for (Player player : allPlayers) {
                player.update();
            }
        }
        
        updateSideBets();
        
        // More than one active player is needed to continue; with one or none, the hand ends
        // immediately.
        if (allActivePlayers != null && allActivePlayers.length > 1) {
            if (mTable.getGameState() == Table.STATE_POST_RIVER) {
                // Posting runs the next step after the current call returns rather than inside it.
                new Handler().post(new Runnable() {
                    
                    public void run() {
                        handEnded();
                    }
                });
            }
            else {
                // Advances to the numerically next game state, so the order of the Table STATE_
                // constants defines the order of rounds.
                mTable.setGameState(mTable.getGameState() +1);
                new Handler().post(new Runnable() {
                    
                    public void run() {
                        doNextRound();
                    }
                });
            }
        }
        else {
            new Handler().post(new Runnable() {
                
                public void run() {
                    handEnded();
                }
            });
        }
    }
    
    
    /**
     * Takes the small blind from the next player and the big blind from the one after. Each amount
     * that doBlindBet records as the additional round bet leaves the player's cash and joins the
     * pot, and the pot's current bet becomes that player's round total, e.g. 100 and then 200.
     */
    public void doBlindBets() {
        
        Player player;
        
        player = mTable.advanceCurrentPlayer();
        player.doBlindBet(mSmallBlind);
        // The additional bet must be read here and when updating the pot before it is reset to
        // zero.
        player.modifyCash(player.getAdditionalRoundBet() * -1);
        mTable.getPot().setCurrentPot(mTable.getPot().getCurrentPot() + player.getAdditionalRoundBet());
        player.setAdditionalRoundBet(0);
        mTable.getPot().setCurrentBet(player.getTotalRoundBet());
        player.update();
        
        player = mTable.advanceCurrentPlayer();
        
        player.doBlindBet(mBigBlind);
        player.modifyCash(player.getAdditionalRoundBet() * -1);
        mTable.getPot().setCurrentPot(mTable.getPot().getCurrentPot() + player.getAdditionalRoundBet());
        player.setAdditionalRoundBet(0);
        mTable.getPot().setCurrentBet(player.getTotalRoundBet());
        player.update();
    }
    
    /**
     * Starts the bet timer for the table's current player, but only if they are active.
     */
    public void doNextBet() {
        
        Player player = mTable.currentPlayer();
        
        if (player != null && player.isActive()) {
            Log.d("blackjack", "------------ Dealer::doNextBet");
            player.doBetWithDuration(BET_DURATION);
        }
    }
    
    /**
     * Reacts only when the player is the current one and sits at position 0, the user's seat; the
     * additional round bet is uploaded as a string before the player's own betEnded runs.
     */
    public void betEnded(Player player) {
        
        if (player.equals(mTable.currentPlayer())) {
            Player tmpPlayer = mTable.currentPlayer();
            
            if (tmpPlayer != null && tmpPlayer.equals(mTable.playerAtPosition(0))) {
                Log.d("blackjack", "Dealer::betEnded - Upload bet to server");
                
                uploadAceActivity(createAceActivityWithType(ACTIVITY_TYPE_BET, String.valueOf(tmpPlayer.getAdditionalRoundBet())));
                tmpPlayer.betEnded();
            }
        }
    }
    
    public void setTableID(String tableID) {
        
        mTableID = tableID;
    }
    
    public void doUpdate() {
        
        // Bring the game screen in line with the latest downloaded state
        Player[] allActivePlayers = mTable.allActivePlayers();
        int numberOfPlayers = (allActivePlayers == null) ? 0 : allActivePlayers.length;
        
        if (Ace.isBlackjack()) {
            // On the first download in blackjack the HUD is attached to the game screen's hud_view
            // and shows its default and change-bet controls.
            if (mIsFirstDownload) {
                mTable.resetTableImage();
                BlackjackHud hudView = (BlackjackHud) HudFactory.getInstance();
                hudView.setHudView((RelativeLayout) mGameScreen.findViewById(R.id.hud_view));
                hudView.showDefault();
                hudView.showChangeBet();
            }
                if (numberOfPlayers > 0) {
                    for (Player player : allActivePlayers) {
                        // A player still marked thinking but no longer waiting has their action
                        // closed.
                        if (player.getBettingAction() == Betting.ACTION_THINKING && !player.isWaiting()) {
                            player.bjActionEnded();
                            player.update();
                        }
                    }
                    
                    // A new actionID ends every thinking player's action and starts the timer for
                    // each waiting player.
                    if (mOldActionID != mActionID) {
                        for (Player player : allActivePlayers) {
                            if (player.getBettingAction() == Betting.ACTION_THINKING) {
                                player.bjActionEnded();
                                player.update();
                            }
                            
                            if (player.isWaiting()) {
                                player.doBJActionWithDuration(player.getTimerDuration());
                                player.update();
                            }
                        }
                    }
                }
        }
        else if (Ace.isCardAce() || Ace.isWordAce()) {
            // A user who joined mid-hand and is not yet active sees the wait popup on first
            // download, except at private tables; a later change of hand ID hides it.
            if (mIsFirstDownload && PlayerUser.getCurrentUserPlayer() != null && !PlayerUser.getCurrentUserPlayer().isActive() && !mIsPrivateTable) {
                doWaitForNextHand();
            }
            else if (mHandID != mOldHandID && mWaitForNextHandPopup != null) {
                mWaitForNextHandPopup.hide();
                mWaitForNextHandPopup = null;
            }
            
            // The first download at a private table shows the invite-a-friend popup.
            if (mIsFirstDownload && mIsPrivateTable) {
                final PopupInviteFriend newInviteFriend = new PopupInviteFriend(this.mGameScreen.getContext());
                newInviteFriend.show();
            }
            
            // Check for the previous player's bet having ended
            if (mOldDealerState == STATE_BET &&
                    (!mIsFirstDownload && (mOldCurrentPosition != mTable.getCurrentPosition() || mDealerState != STATE_BET || mOldTableGameState != mTable.getGameState()) )  ){
                // For example, if the old current position was 2 and the table now reports 3,
                // player 2's bet is closed.
                if (mTable.playerAtPosition(mOldCurrentPosition) != null) mTable.playerAtPosition(mOldCurrentPosition).betEnded();
            }
            
            // Check for Lock Words having finished
            if (mOldDealerState == STATE_LOCK_WORD && mDealerState != STATE_LOCK_WORD && !mIsFirstDownload) {
                this.lockWordsEnded();
            }
            
            // If the hand is over, then start a new hand
            if (mOldHandID != mHandID && !mIsFirstDownload) {
                // A new hand ID after the first download resets the table and HUD through
                // startHand.
                showDealCardsAnimation();
                Log.d("blackjack", "Dealer::doUpdate calling startHand");
                startHand();
            }
            
            // Check for New State
            if ( (mDealerState == STATE_BET && (mTable.getGameState() != Table.STATE_NONE) && mOldDealerState != STATE_BET) || ( (mOldCurrentPosition != mTable.getCurrentPosition()) || (mIsFirstDownload) || (mOldTableGameState != mTable.getGameState()) || (mOldCurrentBet != mTable.getPot().getCurrentBet())) ) {
                // This fires on the first download and on any change in current position, game
                // state or the pot's current bet, as well as on entering the bet state while a
                // game is running. For example, the pot's bet rising from 200 to 400 restarts the
                // current player's timer.
                Log.d("blackjack", "Dealer::doUpdate calling doNextBet for Player:" + mTable.getCurrentPosition());
                doNextBet();
            }
            
            // Check for Lock Words
            if (mDealerState == STATE_LOCK_WORD && (mOldDealerState != STATE_LOCK_WORD || mIsFirstDownload)) {
                doLockWords();
            }
            
            // Check for Hand Ended
            if (mDealerState == STATE_END_OF_HAND && (mOldDealerState != STATE_END_OF_HAND || mIsFirstDownload)) {
                handEnded();
            }
            
            // Card games start a new betting round for the user when the stage changes, and switch
            // off the lock-check option once the pot holds a bet.
            if (Ace.isCardAce()) {
                if (mOldTableGameState != mTable.getGameState()) {
                    if (PlayerUser.getCurrentUserPlayer() != null) PlayerUser.getCurrentUserPlayer().startNewRound();
                }
                
                if (mTable.getPot().getCurrentBet() != 0 && PlayerUser.getCurrentUserPlayer() != null) {
                    if (PlayerUser.getCurrentUserPlayer().lockCheckEnabled()) {
                        PlayerUser.getCurrentUserPlayer().setLockCheckEnabled( false );
                        PlayerUser.getCurrentUserPlayer().updateBetLockButtons();
                    }
                }
            }
        }
        
        // The snapshot must come last, because every comparison above reads the previous poll's
        // values. Clearing mIsFirstDownload here means the first-download branches run only on the
        // first poll after startGame or rejoinTable.
        mIsFirstDownload = false;
        // used to determine if anything has changed
        mOldTableGameState = mTable.getGameState();
        mOldDealerState = mDealerState;
        mOldCurrentPosition = mTable.getCurrentPosition();
        mOldHandID = mHandID;
        mOldActionID = mActionID;
        mOldCurrentBet = mTable.getPot().getCurrentBet();
    }
    
    /**
     * Replays the server's chip movements as animations; the seat used is always "target",
     * converted with localPosition.
     */
    public void loadMovementsFromArray(JSONArray movements) {
        
        for (int i = 0; i < movements.length(); i++) {
            try {
                String type = movements.getJSONObject(i).getString("type");
                int source = movements.getJSONObject(i).getInt("source");
                int target = movements.getJSONObject(i).getInt("target");
                int value = movements.getJSONObject(i).getInt("value");
                
                if ("chips".equals(type)) {
                    // A source of 100 animates chips away from the centre; any other source
                    // animates towards it.
                    if (source == 100) {
                        moveChips(value, false, mTable.localPosition(target)); // false is toCenter
                    }
                    else {
                        moveChips(value, true, mTable.localPosition(target)); // true is toCenter
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sends a blackjack action only while the user is thinking; the action is closed locally
     * before the upload.
     */
    public void doSendBJAction(String action) {
        
        PlayerUser player = PlayerUser.getCurrentUserPlayer();
        
        if (player != null && player.getBettingAction() == Betting.ACTION_THINKING) {
            player.bjActionEnded();
            player.update();
            uploadAceActivity(createAceActivityWithType(ACTIVITY_TYPE_BJ_ACTION, action));
        }
        else if (player == null) {
            Log.d("blackjack", "Dealer::doSendBJAction - user player is null");
        }
        else
            Log.d("blackjack", "Dealer::doSendBJAction - betting action is not thinking");
    }
    
    /**
     * Leaves the table for good: clears the shared instance, uploads a leave activity in client
     * mode, closes the state connection and stops the poll timer.
     */
    public void doLeaveTable() {
        
        Log.d("blackjack", "Dealer::doLeaveTable - bye bye table");
        mDealer = null;
        mIsInGame = false;
        
        if (mTableID != null && !mTableID.equals("")) {
            if (mGameNetworkType == NETWORK_TYPE_CLIENT) {
                uploadAceActivity(createAceActivityWithType(ACTIVITY_TYPE_PLAYER_LEAVE, Character.getUserCharacter().getCharacterID()));
                
                Server server = Server.getInstance();
                
                server.closeGetStateConnection();
            }
            
            // An empty table ID also makes any in-flight GetServerStateCallBack stop rescheduling.
            mTableID = "";
        }
        
        //Get rid of turnend chirps
        if (SoundEngine.getInstance() != null) {
            SoundEngine.getInstance().stop("turnend", 0);
        }
        
        if (mHandler != null && mUpdateTimeTask != null) mHandler.removeCallbacks(mUpdateTimeTask);
        HudFactory.removeInstance();
    }
    
    /**
     * Leaves without uploading a leave activity and without clearing mTableID; it also drops the
     * Table reference.
     */
    public void doLeaveTableSilently() {
        
        mDealer = null;
        
        if (mGameNetworkType == NETWORK_TYPE_CLIENT) {
            Server server = Server.getInstance();
            
            server.closeGetStateConnection();
        }
        
        SoundEngine.getInstance().stop("turnend", 0);
        
        if (mHandler != null && mUpdateTimeTask != null) mHandler.removeCallbacks(mUpdateTimeTask);
        
        HudFactory.removeInstance();
        mTable = null;
        mIsInGame = false;
    }
    
    /**
     * Acts only on the second call in a row. A count of 0 becomes 1 and nothing happens; the next
     * call reaches 2, resets to 0, closes the connection and returns to Game.
     */
    public void doDisconnectedFromTable() {
        
        mDisconnectedCount ++;
        if (mDisconnectedCount >= 2) {
            mDisconnectedCount = 0;
            Server server = Server.getInstance();
            
            Log.d("blackjack", "Dealer::doDisconnectedFromTable - about to call Server::closeGetStateConnection");
            
            server.closeGetStateConnection();
            
            // Get back to the main menu here.
            Intent i = new Intent();
            
            // Navigation happens only while in game with Game in the foreground, but mIsInGame is
            // cleared either way. CLEAR_TOP with SINGLE_TOP reuses an existing Game instance and
            // removes activities above it.
            if (mIsInGame && Game.isInForeground()) {
                i.setClassName("com.taldevik.ace", "com.taldevik.ace.Game");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("popupType", PopupModalDialogueView.DISCONNECTED_FROM_TABLE); // 1 = disconnected
                mGameScreen.getContext().startActivity(i);
            }
            
            mIsInGame = false;
        }
    }
    
    /**
     * Maps known server error codes to the popup text and always returns to Game; unknown codes
     * and a null reply keep the generic retry message.
     */
    public void doUnableToConnectToTable(JSONObject json) {
        
        String serverErrorText = "Unable to connect to table.  Would you like to retry?";
        boolean showGetMoreChipsLink = false;
        
        if (json != null && json.has("error")) {
            try {
                String errorCode = json.getString("error");
                
                if (errorCode.equals("Table Full")) {
                    serverErrorText = "Table is currently full.  Would you like to retry?";
                }
                else if (errorCode.equals("Table Empty")) {
                    serverErrorText = "Everyone has left this table.";
                }
                else if (errorCode.equals("Insufficient Cash")) {
                    serverErrorText = "You don't have enough chips to play at this table.  Would you like to get more?";
                    // Only insufficient cash offers the get-more-chips option.
                    showGetMoreChipsLink = true;
                }
                else if (errorCode.equals("Server Full")) {
                    serverErrorText = "The server is experiencing heavy load. Try again, or come back later.";
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // Get back to the main menu here.
        Intent i = new Intent();
        
        i.setClassName("com.taldevik.ace", "com.taldevik.ace.Game");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("popupType", PopupModalDialogueView.UNABLE_TO_CONNECT); // 2 = unable to connect
        i.putExtra("popupErrorText", serverErrorText);
        i.putExtra("popupShowChipsOption", showGetMoreChipsLink);
        mGameScreen.getContext().startActivity(i);
        
        Server server = Server.getInstance();
        
        server.closeGetStateConnection();
        mIsInGame = false;
    }
    
    public void setLoadingScreen(View screen) {
        
        mLoadingScreen = screen;
    }
    
    /**
     * Setting the screen also rebuilds the chat interface and banner, so this must come before any
     * chat or banner method.
     */
    public void setGameScreen(View screen) {
        
        mGameScreen = screen;
        initChat();
    }
    
    public View getGameScreen() {
        
        return mGameScreen;
    }
    
    public void setDisconnectedCount(int count) {
        
        mDisconnectedCount = count;
    }
    
    public int getBigBlind() {
        
        return mBigBlind;
    }
    
    public int getMinBet() {
        
        return mMinBet;
    }
    
    public boolean isNewHand() {
        
        return mNewHand;
    }
    
    public void setNewHand(boolean isNewHand) {
        
        mNewHand = isNewHand;
    }
    
    public void pause() {
    	
    }
    
    public void uploadBlackJackAction(int action) {
    }
    
    public void addBlast(JSONObject blast) {
    	
    }
    
    public void onActivitySuccess(JSONObject json) {
    	
    }
    
    public void onActivityFailure(JSONObject json) {
    	
    }
    
    public AceActivity createAceActivityWithType(String activityType, String value) {
        
        return new AceActivity(Character.getUserCharacter().getComboID(), activityType, value);
    }
    
    /**
     * Uploads with the current table ID. In blackjack, the state connection is also restarted 500
     * ms later with a new GetServerStateCallBack.
     */
    public void uploadAceActivity(AceActivity activity) {
        
        Server server = Server.getInstance();
        server.uploadAceActivity(activity, mTableID, new UploadAceActivityCallBack());
        if (Ace.isBlackjack())
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    Server.getInstance().closeAndRestartConnection(new GetServerStateCallBack());
                }
            }, 500);
    }
    
    /**
     * Stops polling and closes the chat window and player popups; the shared instance and table ID
     * are left as they are.
     */
    public void cleanup() {
        
        if (mHandler != null && mUpdateTimeTask != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        
        mDealerHand = null;
        
        if (mChatInterface != null) {
            if (mChatInterface.isShowing()) {
                mChatInterface.dismiss();
            }
            mChatInterface = null;
        }
        
        PlayerRendered.hidePopupBuyGift();
        PlayerRendered.hidePopupPlayerInfo();
    }
    
    public void setReceivedFirstAlert(boolean received) {
        
        this.mReceivedFirstAlert = received;
    }
    
    /**
     * Shows a modal popup with a random advice message; its close button clears
     * mWaitForNextHandPopup.
     */
    public void doWaitForNextHand() {
        
        mWaitForNextHandPopup = new PopupModalDialogueView(mGameScreen.getContext(), 200);
        
        mWaitForNextHandPopup.setShouldRemoveAfterHiding(true);
        mWaitForNextHandPopup.setTitle("Wait for next hand...");
        
        mWaitForNextHandPopup.setText("Did you know?" + "\n\n" + MessageInterface.randomAdviceMessage());
        
        mWaitForNextHandPopup.setupCloseButton(new WaitForNextHandCloseListener());
        
        mWaitForNextHandPopup.show();
    }
    
    public void doInviteAFriend() {
        
        PopupInviteFriend newInviteFriend = new PopupInviteFriend(mGameScreen.getContext());
        newInviteFriend.show();
    }
    
    public void doBuyGift(int GiftID, String charID) {
        
        uploadAceActivity(createAceActivityWithType(ACTIVITY_TYPE_BUY_GIFT, charID+":"+GiftID));
    }
    
    public void doSendChat(String theChat) {
        
        uploadAceActivity(createAceActivityWithType(ACTIVITY_TYPE_CHAT, theChat));
    }
    
    /**
     * The banner is hidden while the full chat is showing; doShowBanner brings it back.
     */
    public void doShowChat() {
        
        mChatInterface.showAtLocation(this.mGameScreen, Gravity.TOP, 0, 0);
        mChatBanner.setVisibility(View.INVISIBLE);
    }
    
    public void doHideChat() {
        
        mChatInterface.dismiss();
    }
    
    public void doShowBanner() {
        
        mChatBanner.setVisibility(View.VISIBLE);
    }
    
    /**
     * Echoes the user's own chat into the banner under their handle.
     */
    public void doShowChatInBanner(String text) {
        
        TextView handle = (TextView)mChatBanner.findViewById(R.id.chat_banner_name);
        handle.setText(Character.getUserCharacter().getHandle());
        handle.setTextColor(Util.getColor("white"));
        handle.setVisibility(View.VISIBLE);
        
        TextView mess = (TextView)mChatBanner.findViewById(R.id.chat_banner_text);
        mess.setText(text);
        mess.setTextColor(Util.getColor("lightGray"));
    }
    
    public void doAddPlayer() {
    }
    
    public void doAddRobot() {
    }
    
    /**
     * During the first download, joins by anyone other than the user are ignored; the join text
     * replaces the banner line and hides the handle field.
     */
    public void doPlayerJoined(String characterID) {
        
        if (mIsFirstDownload && !characterID.equals(Character.getUserCharacter().getCharacterID())) return;
        Character joinedCharacter = Character.getCharacterWithID(characterID, null);
        String text = joinedCharacter.getHandle() + " joined the table";
        if (mChatBanner != null) {
            TextView handle = (TextView)mChatBanner.findViewById(R.id.chat_banner_name);
            handle.setVisibility(View.GONE);
            
            TextView mess = (TextView)mChatBanner.findViewById(R.id.chat_banner_text);
            mess.setText(text);
            mess.setTextColor(Util.getColor("white"));
        }
    }
    
    /**
     * Unlike doPlayerJoined, there is no first-download filter here.
     */
    public void doPlayerLeft(String characterID) {
        
        Character leavingCharacter = Character.getCharacterWithID(characterID, null);
        String text = leavingCharacter.getHandle() + " left the table";
        TextView mess = (TextView)mChatBanner.findViewById(R.id.chat_banner_text);
        mess.setText(text);
        mess.setTextColor(Util.getColor("white"));
    }
    
    public int getDealerState() {
        
        return mDealerState;
    }
    
    /**
     * Returns the int small blind widened to double.
     */
    public double getSmallBlind() {
        
        return mSmallBlind;
    }
    
    public boolean isInGame() {
        
        return mIsInGame;
    }
    
    public int getBuyIn() {
        
        return mBuyIn;
    }
    
    /**
     * Opens a new state connection only while in game. Its GetServerStateCallBack posts this task
     * again, which forms the polling loop; once mIsInGame is false no connection opens and the
     * loop stops.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        
        public void run() {
            
            Server server = Server.getInstance();
            Table.getInstance();
            
            if (mIsInGame) server.openGetStateConnection(mTableID, new GetServerStateCallBack());
        }
    };
    Point statPoint = new Point(160, 160);
}
