/*
 * Holds one seated player's state for the card games in this app: cash, per-round and per-hand bet
 * totals, betting action, hole cards, blackjack hands and popup info, and it keeps the seat's
 * views in step with that state. Table and Dealer drive the lifecycle: setupForNewHand clears
 * hand-level state, setupForNewRound clears round-level state, and bets and dealt cards update the
 * totals. loadState applies a JSON snapshot of the seat and then calls update to refresh the chip
 * stack. In blackjack mode, loadState stores the hands array and posts loadHandsState to run later
 * on the same Handler thread.
 */
package com.taldevik.ace;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player {
	/**
	 * Seat view ids, one per seat, with nine seats in all.
	 */
	public static final int[] PLAYER_ID = 
		new int[] {R.id.player_1, R.id.player_2, R.id.player_3, R.id.player_4, R.id.player_5, R.id.player_6, R.id.player_7, R.id.player_8, R.id.player_9};
	// nine slots, only the first five seats have a chip label
	public static final int[] CHIP_LABEL_ID = 
    	  new int[] {R.id.player_1_chiptext, R.id.player_2_chiptext, R.id.player_3_chiptext, R.id.player_4_chiptext, R.id.player_5_chiptext, 0, 0, 0, 0};
 	
	/**
	 * Starting cash given to every new player by the constructor.
	 */
	protected static final int CASH_DEFAULT = 1000;
	/**
	 * Emote codes 0 to 2, stored in mEmote and read back through getEmote.
	 */
	public static final int EMOTE_NEGATIVE = 0;
	public static final int EMOTE_NEUTRAL = 1;
	public static final int EMOTE_POSITIVE = 2;
	
	public static final int EMOTE_SHOW_DURATION = 10;
	
	protected String mCharacterID = null;
	protected Character mCharacter = null;
	protected boolean mIsUserCharacter = false;
	protected String mHandle = null;
	protected Table mTable = null;
	
	protected ChipStack mChipStack = null;
	protected ChipStack mInsuranceChipStack = null;
	
	protected TextView mBetLabel = null;

	protected ArrayList<Hand> mHands = null;
	/**
	 * Set to -1 here, but the constructor sets it to 0; after that only a blackjack "timer" value
	 * from loadState changes it.
	 */
	protected int mTimerDuration = -1;
	protected boolean mIsWaiting = false;
	protected int mInsurance = 0;
	protected int mCurrentBet = 0;
	protected int mNewBet = 0;
	protected int mWinnings = 0;
	protected JSONArray mActionOptions = null;
	protected boolean mIsHandActive = false;
	
	protected boolean mIsActive = false;
	protected int mEmote = EMOTE_NEUTRAL;
	
	/**
	 * Defaults to true, but the Player constructor sets it to false; PlayerEmpty sets it back to
	 * true, and a loaded "empty" value overrides both.
	 */
	protected boolean mIsEmpty = true;
	protected boolean mIsWinner = false;
	
	/**
	 * Holds a Betting.ACTION_* code. setupForNewRound resets it to ACTION_NONE unless the player
	 * is all-in.
	 */
	protected boolean mHasMadeFirstBet = false;
	protected int mBettingAction = 0;
	/**
	 * mTotalRoundBet is the amount bet in the current betting round, mAdditionalRoundBet is the
	 * amount added by blind bets, and mTotalHandBet accumulates across all rounds of the hand.
	 */
	protected int mTotalRoundBet = 0;
	protected int mAdditionalRoundBet = 0;
	protected int mTotalHandBet = 0;
	protected String mLockedWord = null;
	
	protected ArrayList<Card> mHoleCards = null;
	
	protected String mUsedCards = null;
	
	protected int mCash = 0;
	protected int mMinGiftPrice = 0;
	
	protected int mViewId = 0;
	protected RelativeLayout mView = null;
	
	/**
	 * Stays -1 until setPosition is called; new blackjack hands copy it in loadHandsState.
	 */
	protected int mPosition = -1;
	
	protected PlayerPopupInfo mSharedPopupPlayerInfo = null;
	
	/**
	 * Pending blackjack hands snapshot from loadState, applied later by loadHandsState.
	 */
	protected JSONArray mHandsState = null;
	
	/**
	 * The character ID also becomes the handle; seat and view references start null and must be
	 * set before update or the betting helpers are used.
	 */
	public Player(final String characterID) {
		mIsEmpty = false;
		mIsUserCharacter = false;
		mCharacterID = characterID;
		mHandle = characterID;
		mTable = null;
		mBetLabel = null;

		mHands = new ArrayList<Hand>(4);
		
		mIsWaiting = false;
		mTimerDuration = 0;
		mInsurance = 0;
		mCurrentBet = 0;
		mNewBet = 0;
		mIsHandActive = false;
		mWinnings = 0;
		
		mIsActive = true;

		mCash = CASH_DEFAULT;
		
		mHasMadeFirstBet = false;
		mTotalRoundBet = 0;
		mAdditionalRoundBet = 0;
		mTotalHandBet = 0;
		mBettingAction = 0;

		mMinGiftPrice  = 0;
		
		mHoleCards = new ArrayList<Card>(2);
	}

	public Player() {
		// Empty character ID and handle; PlayerEmpty relies on this constructor.
		this("");
	}

	/**
	 * Replaces the empty ID from the delegated constructor with the character's ID when one is
	 * given; with null, the ID stays empty.
	 */
	public Player(final Character character) {
		this("");
		if (character != null) {
			mCharacterID = character.getCharacterID();
			mCharacter = character;			
		}
	}
	
	public boolean setupForNewHand() {
		// The player only takes part in the hand with at least one big blind of cash. For example,
		// cash 40 against a big blind of 50 makes the player inactive.
		mIsActive = (mCash >= Dealer.getInstance().getBigBlind());
		mIsWinner = false;
		mTotalRoundBet = 0;
		mTotalHandBet = 0;
		mAdditionalRoundBet = 0;
		mHasMadeFirstBet = false;
		mBettingAction = Betting.ACTION_NONE;
		mLockedWord = "";
		
		// Each hand gets cleanup before the list is cleared, so each hand can release what it
		// holds first.
		Iterator<Hand> it = mHands.iterator();
		while(it.hasNext()) {
			Hand hand = it.next();
			hand.cleanup();
		}
		mHands.clear();
		
		// remove the hole cards from the view
		if (mHoleCards != null) {
			for (Card card : mHoleCards) {
				// Needs mView to be set whenever hole cards are present, because each card is
				// detached from the seat layout.
				mView.removeView(card);
			}
			mHoleCards.clear();
		}
		
		return true;
	}

	public boolean setupForNewRound() {
		boolean status = false;
		
		// Inactive players are left untouched and report false. An all-in action survives the
		// reset so the player is not asked to act again.
		if (mIsActive) {
			mTotalRoundBet = 0;
			mAdditionalRoundBet = 0;
			mHasMadeFirstBet = false;
			if (mBettingAction != Betting.ACTION_ALL_IN) {
				mBettingAction = Betting.ACTION_NONE;
			}
			status = true;
		}
		
		return status;
	}
	
	public void setIsUserCharacter(boolean isUser) {
		mIsUserCharacter = isUser;
	}
	
	public void update() {
		// is this the player's seat?
		int seatOfCurrentPlayer = Table.getInstance().positionOfPlayer(this);
		int dealerPosition = Table.getInstance().getDealerPosition();

		// get the insurance chip stack ready too if the player had
		// an insurance bet placed
		boolean betCanBeShownByCashStack = ((mTotalRoundBet <= 0) || (mTotalRoundBet <= mChipStack.getValue()));
		int showInsurance = (mInsurance > 0) ? 1 : 0;
		boolean insuranceStackVisible = betCanBeShownByCashStack && showInsurance > 0;
		if (insuranceStackVisible) {
			int insuranceValue = mInsuranceChipStack.getValue();
		}

		// we do not use an animation, use current bet
		mChipStack.setValue(mTotalRoundBet);
	}
	
	public void setTable(Table table) {
		mTable = table;
	}
	
	public boolean isEmpty() {
		return mIsEmpty;
	}
	
	public Character getCharacter() {
		return mCharacter;
	}
	
	public void addCard(Card card) {
	}
	
	public String getCharacterID() {
		return mCharacterID;
	}
	
	public int getTotalRoundBet() {
		return mTotalRoundBet;
	}
	
	public void setTotalRoundBet(int totalRoundBet) {
		mTotalRoundBet = totalRoundBet;
	}
	
	public int getBettingAction() {
		return mBettingAction;
	}
	
	public void setBettingAction(int inBettingAction) {
		mBettingAction = inBettingAction;
	}
	
	public void setIsHandActive(boolean handActive) {
		mIsHandActive = handActive;
	}
	
	public boolean isHandActive() {
		return mIsHandActive;
	}
	
	public void doBlindBet(int blindAmount) {
		// The blind is added to the additional amount, and that amount is then added to both the
		// round and hand totals. For example, starting from zero, a blind of 10 gives 10 for
		// additional, round and hand.
		mBettingAction = Betting.ACTION_BLIND;
		mAdditionalRoundBet += blindAmount;
		mTotalRoundBet += mAdditionalRoundBet;
		mTotalHandBet += mAdditionalRoundBet;
		

		// does this affect the chip stack view?
		update();
	}

	/**
	 * Adds a signed amount, so pass a negative value to take cash away.
	 */
	public void modifyCash(int cash) {
		mCash += cash;
	}
	
	public int getAdditionalRoundBet() {
		return mAdditionalRoundBet;
	}
	
	public int getCash() {
		return mCash;
	}
	
	public void setCash(int cash) {
		mCash = cash;
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	public void setIsActive(boolean active) {
		mIsActive = active;
	}

	public int getEmote() {
		return mEmote;
	}
	
	public void setEmote(int emote) {
		mEmote = emote;
	}

	public void setPosition(int position) {	
		mPosition = position;
	}
	
	public void doBetWithDuration(int duration) {
		// Marks only that a first bet was made; the duration is not used here.
		mHasMadeFirstBet = true;
	}
	
	public boolean isWaiting() {
		return mIsWaiting;
	}
	
	public void actionEnded() {
	}
	
	public int getTimerDuration() {
		return mTimerDuration;
	}
	
	public int getNewBet() {
		return mNewBet;
	}
	
	public void setNewBet(int newBet) {
		mNewBet = newBet;
	}
	
	public void doBJActionWithDuration(int timerDuration) {
		mBettingAction = Betting.ACTION_THINKING;
	}
	
	public void bjActionEnded() {
		mBettingAction = Betting.ACTION_NONE;
	}
	
	public int betToCall() {
		// When the player can cover the pot's current bet, the result is the gap to it; otherwise
		// it is all remaining cash. For example, a current bet of 50 with 20 already in gives 30
		// if cash is 100, but 10 if cash is only 10.
		int betToCall = (mTable.getPot().getCurrentBet() <= mTotalRoundBet + mCash) ? (mTable.getPot().getCurrentBet() - mTotalRoundBet) : mCash;
		
		return betToCall;
	}
	
	public void dealCard(Card card) {
		// At most two hole cards are kept; further cards are silently ignored. Kept cards are made
		// non-interactive.
		if (mHoleCards.size() < 2) {
			card.setUserInteractionEnabled(false);
			mHoleCards.add(card);
		}
	}
	
	public void startTimer(int duration) {
		// subclasses will implement
	}
	
	public void stopTimer() {
		// subclasses will implement
	}
	
	public void addDecorations(JSONArray decorationArray) {
		// subclasses will implement
	}
	
	public void attachDecoration(View decoration) {
		
	}
	
	public void removeDecorations() {
		// subclasses will implement
	}

	/**
	 * Each field is overwritten only when its key is present, so a partial snapshot keeps the
	 * other values. A JSONException stops processing at the failing key, but earlier keys stay
	 * applied.
	 */
	public void loadState(final JSONObject state) {
		long nowTime = Calendar.getInstance().getTimeInMillis();
		try {
			String key = "";
			
			key = "characterID";
			if (state.has(key)) {
				// The Character object is looked up again only when the ID changes, so the handle
				// and reserved cash below apply to the current character.
				if (!state.getString(key).equals(mCharacterID)) {
					mCharacterID = state.getString(key);
					mCharacter = Character.getCharacterWithID(mCharacterID, null);
				}
			}
			key = "characterHandle";
			if (mCharacter!= null && state.has(key)) {
				mCharacter.setHandle(state.getString(key));
			}

			key = "cash";
			if (state.has(key)) {
				mCash = state.getInt(key);
			}
			key = "totalRoundBet";
			if (state.has(key)) {
				mTotalRoundBet = state.getInt(key);
			}
			key = "additionalRoundBet";
			if (state.has(key)) {
				mAdditionalRoundBet = state.getInt(key);
				
			}
			key = "totalHandBet";
			if (state.has(key)) {
				mTotalHandBet = state.getInt(key);
			}
			key = "hasMadeFirstBet";
			if (state.has(key)) {
				mHasMadeFirstBet = state.getBoolean(key);
			}
			
			key = "active";
			if (state.has(key)) {
				mIsActive = state.getBoolean(key);
			}

			key = "empty";
			if (state.has(key)) {
				mIsEmpty = state.getBoolean(key);
			}
			
			key = "isWinner";
			if (state.has(key)) {
				mIsWinner = state.getBoolean(key);
			}
			
			key = "bettingAction";
			if (state.has(key)) {
				mBettingAction = state.getInt(key);
			}
			
			key = "lockedWord";
			if (state.has(key)) {
				// Depends on bettingAction being read just above. For the user's own character,
				// the locked word is taken only when the action is show-word or invalid-word.
				if (!mCharacterID.equals(Character.getUserCharacter().getCharacterID()) || mBettingAction == Betting.ACTION_SHOW_WORD || mBettingAction == Betting.ACTION_INVALID_WORD) {
					mLockedWord = state.getString(key);
				}
			}
			
			key = "emote";
			if (state.has(key)) {
				// The user's own emote is kept locally and never overwritten from the snapshot.
				if (!mCharacterID.equals(Character.getUserCharacter().getCharacterID())) {
					mEmote = state.getInt(key);
				}
			}
			
			key = "minGiftPrice";
			if (state.has(key)) {
				mMinGiftPrice = state.getInt(key);
			}
			
			key = "reservedCash";
			if (mCharacter!= null && state.has(key)) {
				mCharacter.setReservedCash(state.getInt(key));
			}
			
			key = "holeCards";
			if (state.has(key)) {
				JSONArray stateHoleCards = state.getJSONArray(key);
				if (stateHoleCards != null) {
					// Brings the two hole-card slots in line with the snapshot: it skips slots
					// absent from both, trims extra local cards, creates missing ones, and reloads
					// existing ones. For example, with one card in the snapshot and two held
					// locally, slot 1 removes the second card and stops.
					for (int i = 0; i < 2; ++i) {
						if (i >= stateHoleCards.length() && i >= mHoleCards.size()) {
							continue;
						}

						// remove until we have the same amount of views
						if (i >= stateHoleCards.length()) {
							while (mHoleCards.size() != i) {
								Card tmpCard = mHoleCards.remove(mHoleCards.size()-1);
								
								mView.removeView(tmpCard);
							}
							break;
						}

						if (i >= mHoleCards.size()) {
							JSONObject tmpDict = stateHoleCards.getJSONObject(i);
							// The new card is built from the snapshot's "letter" and the game
							// screen's context, then passes through dealCard, so the two-card cap
							// still applies.
							Card tmpCard = new Card(tmpDict.getString("letter"), Dealer.getInstance().getGameScreen().getContext()); // last argument is the context of the game screen
							dealCard(tmpCard);
						} else {
							mHoleCards.get(i).loadState(stateHoleCards.getJSONObject(i));
						}
					}
				}
			}
			if (Ace.isCardAce()) {
				key = "usedCards";
				// An explicit JSON null keeps the previous value instead of storing the text
				// "null".
				if (state.has(key) && state.isNull(key) == false) {
					mUsedCards = state.getString(key);
				}
			}

			key = "decorations";
			// A missing "decorations" key clears existing decorations instead of leaving them in
			// place.
			if (state.has(key)) {
				JSONArray decorationArray = state.getJSONArray(key);
				addDecorations(decorationArray);
			} else {
				removeDecorations();
			}

			if (Ace.isBlackjack()) {
				key = "waiting";
				if (state.has(key)) {
					mIsWaiting = state.getBoolean(key);
				}
				key = "insurance";
				if (state.has(key)) {
					mInsurance = state.getInt(key);
				}
				key = "timer";
				if (state.has(key)) {
					mTimerDuration =  state.getInt(key);
				}
				key = "bet";
				if (state.has(key)) {
					mCurrentBet = state.getInt(key);
				}
				key = "newBet";
				if (state.has(key)) {
					mNewBet = state.getInt(key);
				}
				key = "winnings";
				if (state.has(key)) {
					mWinnings = state.getInt(key);
				}
				key = "actionOptions";
				if (state.has(key)) {
					mActionOptions = state.getJSONArray(key);
				}
				
				// At the start of a new hand, old hands are cleaned up so that loadHandsState
				// builds fresh ones.
				if (Dealer.getInstance() != null && Dealer.getInstance().isNewHand()) {
					Iterator<Hand> it = mHands.iterator();
					while (it.hasNext()) {
						Hand hand = it.next();
						hand.cleanup();
					}
					mHands.clear();
				}
				key = "hands";
				if (state.has(key)) {
					mHandsState = state.getJSONArray(key);
					
					// game loaded at the first time, joining at the middle of a table
					// then dealt some hands and splitted, loading here happens again
					// reposition the new hands to the last written position
					final Player self = this;
					// loadHandsState is posted to the current thread's looper, so it runs after
					// loadState returns and after the update call below.
					Handler loadTimeout = new Handler();
					Runnable loadTimeoutRunnable = new Runnable() {
						@Override
						public void run() {
							self.loadHandsState();
						}
					};
					loadTimeout.post(loadTimeoutRunnable);
				} else {
					mHandsState = null;
				}
			}
		
			update();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// this is workaround for joining at the middle of the table with players
	// who were dealt the initial cards already
	public void loadHandsState() {
		// Does nothing unless loadState stored a hands array. It rebuilds the round total and
		// active flag from the hands.
		if (mHandsState == null) {
			return;
		}
		
		mIsHandActive = false;
		mTotalRoundBet = 0;
		
		if (mHands == null) {
			mHands = new ArrayList<Hand>();
		}
		
		JSONArray handsState = mHandsState;
		// Extra local hands beyond the snapshot length are cleaned up and removed from the end.
		// For example, 3 local hands against 2 in the snapshot drops the third.
		while (handsState.length() < mHands.size()) {
			Hand hand = mHands.get(mHands.size() - 1);
			hand.cleanup();

			mHands.remove(mHands.size() - 1);
		}
		
		for(int i = 0; i < handsState.length(); ++i) {
			JSONObject handDic;
			try {
				handDic = handsState.getJSONObject(i);
			
				// New hands get the seat position and their slot out of the total count before
				// loading. Existing hands are only repositioned and reloaded.
				if (i >= mHands.size()) {
					Hand hand = HandFactory.createInstance();
					hand.setPlayerPosition(mPosition);
					hand.setPosition(i, handsState.length());
					hand.loadState(handDic);
					addHand(hand);
				} else {
					mHands.get(i).setPosition(i, handsState.length());
					mHands.get(i).loadState(handDic);
				}
				
				if (mHands.get(i).isActive()) {
					mIsHandActive = true;
				}
				// The round total becomes the sum of hand bets. For example, a split with 100 on
				// each hand gives 200. A hand whose JSON fails is skipped, but the loop continues.
				mTotalRoundBet += mHands.get(i).getBet();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void addHand(Hand hand) {
		mHands.add(hand);
	}
	
	public void cleanup() {
		if (mHands != null) {
			if (mHands.size() > 0) {
				Iterator<Hand> it = mHands.iterator();
				while (it.hasNext()) {
					Hand hand = it.next();
					hand.cleanup();
				}

				mHands.clear();
			}
		}
		// Leaves mHands null; loadHandsState recreates the list if it is called afterwards.
		mHands = null;
	}
	
	public void setView(RelativeLayout view) {
		mView = view;
	}
	
	public void removeView() {
		mView = null;
	}

	public void createPopupPlayerInfo() {
		mSharedPopupPlayerInfo = new PlayerPopupInfo();
	}
	
	public void showPopupPlayerInfo(final Player player, boolean showButton, boolean showBuyGift) {
		// The popup is created on first use and reused by this player. Flags are set before show,
		// and the content is filled from the given player afterwards.
		if (mSharedPopupPlayerInfo == null) {
			createPopupPlayerInfo();
		}
		mSharedPopupPlayerInfo.setShowFriendAndRatings(showButton);
		mSharedPopupPlayerInfo.setShowBuyGift(showBuyGift);
		mSharedPopupPlayerInfo.show();
		mSharedPopupPlayerInfo.updateWithPlayer(player);
	}

	public void updatePopups(final Player player) {
	}
	
	public void hidePopupPlayerInfoView() {
		if (mSharedPopupPlayerInfo != null) {
			mSharedPopupPlayerInfo.hide();
		}
	}
	
	public void removePopupPlayerInfo() {
		if (mSharedPopupPlayerInfo != null) {
			// destroy the object
			mSharedPopupPlayerInfo = null;
		}
	}
	
	public int getMinRaise() {
		// The table's minimum and maximum raise amounts are offsets on top of the player's round
		// total, and the minimum is capped at the maximum. For example, a minimum of 40 and a
		// maximum of 30 with 20 already in gives 50.
		int minRaise = mTable.minRaiseForPlayer(this) + mTotalRoundBet;
		
		return (minRaise <= getMaxRaise()) ? minRaise : getMaxRaise();
	}
	
	public int getMaxRaise() {
		int maxRaise = mTable.maxRaiseForPlayer(this) + mTotalRoundBet;
		
		return maxRaise;
	}

	public void doShowWord() {
	}
	
	public int getHandValue() {
		return 0;
	}
	
	public void betEnded() {
	}
	
	public void setAdditionalRoundBet(int additionalRoundBet) {
		mAdditionalRoundBet = additionalRoundBet;
	}
	
	public int getMinGiftPrice() {
		return mMinGiftPrice;
	}
}
