/*
 * Keeps one shared card table: the seats, the community cards, the pot and whose turn it is, plus
 * the table background used by blackjack. Seats live in mPositionsArray, which setMaxPlayers pads
 * with PlayerEmpty stubs so that each index matches a seat view; adding a player swaps a stub out,
 * and removing one swaps a stub back in. loadState brings the table in line with a JSON state
 * object: pot, seat count, players, dealer and current positions, then community cards. Remote
 * seat numbers are rotated by localPosition so the user's seat becomes 0. setDealer must run
 * before any method that touches mPot or the game screen.
 */
package com.taldevik.ace;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Table{

	/**
	 * Returned by positionOfPlayer when no seat matches, and the starting value of mUserPosition.
	 */
	public static final int INVALID_POSITION = -1;

	/**
	 * Serves only as the starting capacity of seat lists; the real seat limit is
	 * mMaxNumberOfPlayers.
	 */
	public static final int MAX_PLAYERS = 9;

	public static final int BUY_IN_AMOUNT = 100;

	/**
	 * Game states.
	 * 
	 */
	public static final int STATE_NONE = 0;
	/**
	 * mGameState holds one of these, or -1 before any state is loaded and again after cleanup.
	 */
	public static final int STATE_PRE_FLOP = 1;
	public static final int STATE_FLOP = 2;
	public static final int STATE_TURN = 3;
	public static final int STATE_RIVER = 4;
	public static final int STATE_POST_RIVER = 5;

		/**
		 * Shared instance handed out by getInstance and cleared by destroyInstance or cleanup.
		 */
		static private Table mCurrentTable = null;
	private Handler mHandler = null;

	private long mStartTime = 0;

	private String mTableID = "";

	// statics for background colors
		public static final int BACKGROUND_DEFAULT = R.drawable.bj_table_bg_green; 
		/**
		 * Drawable currently shown behind the blackjack table; resetTableImage compares against it
		 * so the image is only redrawn when the colour changes.
		 */
		private int mCurrentTableColor = BACKGROUND_DEFAULT;
		/**
		 * Keys are ascending buy-in thresholds and LinkedHashMap keeps that insertion order, which
		 * resetTableImage relies on when it stops at the first threshold that is not exceeded.
		 */
		public static final LinkedHashMap<Integer,Integer> BACKGROUNDS = new LinkedHashMap<Integer,Integer>() {{
			put(0, R.drawable.bj_table_bg_green);
			put(100, R.drawable.bj_table_bg_blue);
			put(1000, R.drawable.bj_table_bg_red);
			put(10000, R.drawable.bj_table_bg_black);
		}};
		/**
		 * Buy-in amounts mapped to minimum bets, kept in descending buy-in order by LinkedHashMap.
		 */
		public static final LinkedHashMap<Integer,Integer> BUY_IN_TO_MIN_BET = new LinkedHashMap<Integer,Integer>() {{
			put(100000, 50000);
			put(20000, 10000);
			put(4000, 1000);
			put(400, 100);
			put(40, 10);
		}};
	
		private Character mUserPlayer = null;
		/**
		 * Raw seat number of the user from the loaded state; localPosition subtracts it so the
		 * user's seat maps to local position 0.
		 */
		private int mUserPosition = INVALID_POSITION;
		/**
		 * Seat whose turn it is; setupForNewRound resets it to the dealer seat and
		 * nextActivePlayer scans forward from it.
		 */
		private int mCurrentPosition = 0;
		private int mDealerPosition = 0;
		/**
		 * Set per game variant in the constructor and replaced by setMaxPlayers; it stays 0 if no
		 * variant matches.
		 */
		private int mMaxNumberOfPlayers;
		private boolean mIsPrivate = false;
		private Dealer mDealer;
		private PotView mPot;
	
		// players by seat position, empty seats hold a PlayerEmpty
		private ArrayList<Player> mPositionsArray = new ArrayList<Player>(MAX_PLAYERS);
		private ArrayList<Card> mCommunityCards; // up to 5 community cards
		private int mGameState = -1;
	
	/**
	 * Picks the seat limit for the running variant; the seat list stays empty until setMaxPlayers
	 * fills it with stubs.
	 */
	public Table() {
	    if (Ace.isBlackjack()) {
	        mMaxNumberOfPlayers = 5;
	    } else if (Ace.isCardAce()) {
	        mMaxNumberOfPlayers = 9;
	    } else if (Ace.isWordAce()) {
	        mMaxNumberOfPlayers = 6;
	    }
		mCommunityCards = new ArrayList<Card>(5);
	}

	/**
	 * Builds the table lazily on first use; after destroyInstance the next call builds a fresh
	 * one.
	 */
	static public Table getInstance() {
	    if (mCurrentTable == null) {
	        mCurrentTable = new Table();
	    }
	    return mCurrentTable;
	}

	static public void destroyInstance() {
	    if (mCurrentTable != null) {
	        mCurrentTable = null;
	    }
	}
	
    /**
     * The card variant reuses the pot view from the screen layout, while other variants build a
     * new PotView from the screen's context.
     */
    public void setDealer(Dealer dealer) {
        mDealer = dealer;
        if (Ace.isCardAce()) {
            mPot = (PotView) mDealer.getGameScreen().findViewById(R.id.pot);
        } else {
            mPot = new PotView(mDealer.getGameScreen().getContext());
        }
    }

	public String getTableID() {
		return mTableID;
	}

	public void setTableID(String tableID) {
		mTableID = tableID;
	}

	public boolean isPrivate() {
		return mIsPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		mIsPrivate = isPrivate;
	}

	public void setUserPosition(int position) {
		mUserPosition = position;
	}

	public int getUserPosition() {
		return mUserPosition;
	}

	/**
	 * Shows the pot in the non-blackjack variants, then redraws every seated player; the result is
	 * always true.
	 */
	public boolean setupForNewHand() {
	    Log.i("blackjack", "Table::setupForNewHand");
		if (Ace.isCardAce() || Ace.isWordAce()) {
		mPot.setVisibility(View.VISIBLE);
		}


		//update players

		if (this.allPlayers() != null) {
			for (Player p : this.allPlayers()) {
				p.update();
			}
		}
		return true;
	}

	/**
	 * Order matters: side bets are updated, the pot is zeroed, each player resets for the round,
	 * and only then are views redrawn. A table with no seated players gets an empty array so the
	 * loops do nothing.
	 */
	public boolean setupForNewRound() {
		Player[] players = allPlayers();
		if (players == null) {
			players = new Player[0]; // no seat holds a player
		}

	    mDealer.updateSideBets();

		//clear pot
		mPot.setCurrentPot(0);

		//clear players
		for (Player p : players) {
			p.setupForNewRound();
		}

		// Turn order restarts at the dealer, so the first nextActivePlayer call lands on the first
		// active seat after the dealer.
		mCurrentPosition = mDealerPosition;

		//update players
		for (Player p : players) {
			p.update();
		}
		return true;
	}

	/**
	 * deals a card to the community cards on the table
	 *
	 * @param card
	 */
	public void dealCard(Card card) {
	    // At most five community cards are kept; a sixth call is ignored. The card's position is
	    // its index after adding, so the first card gets 0.
	    if (mCommunityCards.size() < 5) {
			mCommunityCards.add(card);
			card.setPosition(mCommunityCards.size() - 1);
			card.setVisibility(View.VISIBLE);

			//add to card to table for correct position
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(Util.dpAsPx(40), Util.dpAsPx(56));
			lparams.setMargins(Util.dpAsPx(2), 0, Util.dpAsPx(2), 0);
			LinearLayout communityCardsView = (LinearLayout)mDealer.getGameScreen().findViewById(R.id.community_cards);
			communityCardsView.addView(card, lparams);

			card.reveal(true);
	    }
	}

	public void resetTableImage() {
		// Reads the minimum bet from the Dealer singleton rather than from mDealer.
		Dealer dealer = Dealer.getInstance();
		resetTableImage(dealer.getMinBet());
	}

	public void setMinBet(int minBet) {
	    TextView minBetText = (TextView) mDealer.getGameScreen().findViewById(R.id.min_bet_text);
		// The label shows the short dollar form of the bet before the table colour is rechecked.
		minBetText.setText(Util.dollarsAsShortString(minBet));

	    resetTableImage(minBet);
	}

	protected void resetTableImage(int minBet) {
	    // Only blackjack changes colour. The loop keeps the drawable of the last threshold that
	    // minBet strictly exceeds: 1500 passes 0, 100 and 1000 but not 10000, so it gets red,
	    // while exactly 100 stays green.
	    if (Ace.isBlackjack()) {
	        // the minBet is actually the buy in amount in this case,
	        // so we use it to determine the correct color table
	        int newColor = BACKGROUND_DEFAULT;
	        for(int buyInAmount : BACKGROUNDS.keySet()) {
	            if (minBet > buyInAmount) {
	                Log.d("blackjack", "Table::resetTableImage - comparing to buy in amount " + buyInAmount);
	                newColor = BACKGROUNDS.get(buyInAmount);
	            } else {
	                break;
	            }
	        }
	        if (mCurrentTableColor != newColor) {
	            mCurrentTableColor = newColor;
	            // new Handler() binds to the calling thread's looper, so the image swap runs later
	            // on that thread, reading mCurrentTableColor at that time.
	            Handler handler = new Handler();
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    ImageView table_bg = (ImageView) mDealer.getGameScreen().findViewById(R.id.table_bg);
	                    table_bg.setImageResource(mCurrentTableColor);
	                }
	            });
	        }
	    }
	}

	/**
	 * Replaces every occupied seat up to the seat limit with a stub; it returns false only when
	 * there is no seat list.
	 */
	public boolean removeAllPlayers() {
		if (mPositionsArray == null)
			return false;

		for (int i = 0; i < mMaxNumberOfPlayers; i++) {
			removePlayerAtPosition(i);	
		}
		return true;
	}

	public int countActivePlayers() {
	    Player[] activePlayers = allActivePlayers();
	    // allActivePlayers returns null rather than an empty array, so null counts as 0.
	    return (activePlayers != null) ? activePlayers.length : 0;
	}

	public int countPlayers() {
		Player[] playerArray = allPlayers();
		return (playerArray != null) ? playerArray.length : 0;
	}

	/**
	 * Matches by character ID, not by reference, and returns the first matching seat; seats
	 * without a character are skipped.
	 */
	public int positionOfPlayer(Player player) {
		if (mPositionsArray == null)
			return INVALID_POSITION;
		if (player == null)
			return INVALID_POSITION;

		Character c = player.getCharacter();
		if (c == null)
			return INVALID_POSITION;
		String characterID = c.getCharacterID();

		int index = INVALID_POSITION;
		for (int i = 0; i < mPositionsArray.size(); i++) {
			Player p = mPositionsArray.get(i);
			if (p == null || p.getCharacter() == null) {
				continue;
			}

	        if (p.getCharacter().getCharacterID().equals(characterID)) {
	            index = i;
	            break;
	        }
		}

		return index;
	}

	public Player playerAtPosition(int position) {
		Player p = null;

		// Positions outside the seat range give null instead of throwing.
		if (isValidPosition(position)) {
			p = mPositionsArray.get(position);
		}
		return p;
	}

	public Player playerWithCharacterID(String characterID) {
		Player p = null;

		if (mPositionsArray.size() > 0) {
			for (Player player : mPositionsArray) {
				if (player == null) continue;
				if (player.getCharacter() == null) continue;
			
				// TextUtils.equals treats two nulls as equal and does not throw on null.
				if (TextUtils.equals(player.getCharacter().getCharacterID(), characterID)) {
					p = player;
					break;
				}
			}
		}

		return p;
	}

	public boolean isValidPosition(int position) {
		// A position must be below both the seat limit and the current list size, so seats not yet
		// created by setMaxPlayers are invalid.
		if (position >= mMaxNumberOfPlayers || position >= mPositionsArray.size() || position < 0) {
			return false;
		}
		return true;
	}

	/**
	 * return all non-empty players, or null if there are none
	 * @return
	 */
	public Player[] allPlayers() {
		// Skips null seats and stubs; the result is null, not an empty array, when nobody is
		// seated.
		ArrayList<Player> filteredPlayersArray = new ArrayList<Player>();
		for (Player player : this.mPositionsArray) {
			if (player == null || (player.isEmpty()))
				continue;
			filteredPlayersArray.add(player);
		}
		Player[] filteredPlayersList = (filteredPlayersArray.size() > 0) ? filteredPlayersArray.toArray(new Player[0]) : null;
		return filteredPlayersList;
	}

	public Player[] allActivePlayers() {
		// Same as allPlayers but also drops players who are not active; null when none remain.
		ArrayList<Player> filteredPlayersArray = new ArrayList<Player>();
		for (Player player : this.mPositionsArray) {
			if (player == null || (player.isEmpty()) || !player.isActive())
				continue;
			filteredPlayersArray.add(player);
		}
		Player[] filteredPlayersList = (filteredPlayersArray.size() > 0) ? filteredPlayersArray.toArray(new Player[0]) : null;
		return filteredPlayersList;
	}

	public int activeAndBettingPlayersCount() {
		int count = 0;
		for (Player player : this.mPositionsArray) {
			// Players with no cash left are not counted even if they are active.
			if (player == null || (player.isEmpty()) || !player.isActive() || player.getCash() <= 0)
				continue;
			count++;
		}
		return count;
	}

	public boolean hasCharacterIDPlaying(String characterID) {
		boolean hasCharacterIDPlaying = false;
		// Only seated players are checked; with nobody seated the answer is false.
		Player[] playerList = this.allPlayers();
		if (playerList != null && playerList.length > 0) {
			for (Player player : playerList) {
				if (TextUtils.equals(player.getCharacter().getCharacterID(), characterID)) {
					hasCharacterIDPlaying = true;
					break;
				}
			}
		}
		return hasCharacterIDPlaying;
	}

	public int maxRaiseForPlayer(Player p) {
		// The raise cap is the largest total any other active player could reach (cash plus this
		// round's bet), minus p's round bet, and no more than p's cash. For example, opponents at
		// 300+50 and 100+50 give 350; if p has bet 50 with 500 cash, the result is min(300, 500) =
		// 300. With no other active player, maxBet stays -1 and the result is negative.
		int maxBet = -1;

		Player[] playerList = this.allActivePlayers();

		if (playerList != null && playerList.length > 0) {
			for (Player player : playerList) {
				if (player == p) {
					continue;
				}
				int maxTotalBet = player.getCash() + player.getTotalRoundBet();
				maxBet = Math.max(maxTotalBet, maxBet);
			}
		}

		int result = maxBet - p.getTotalRoundBet();
		result = Math.min(result, p.getCash());

		return result;
	}

	/**
	 * calculate the minimum raise for the player
	 * this is usually 'call' and the player's current total bet plus the big blind bet
	 * @param p
	 * @return
	 */
	public int minRaiseForPlayer(Player p) {
		// lastMinBet becomes the highest round bet still below the current bet. The raise step is
		// the gap between the two, but never less than the big blind. The total is capped at what
		// p can reach, and the amount p must add is returned. For example, current bet 40, big
		// blind 10 and a lagging bet of 10 give a step of 30 and a total of 70; a player who has
		// bet 10 with 200 cash must add 60.
		int lastMinBet = -1;
		Player[] players = this.allActivePlayers();
		if (players != null && players.length > 0) {
			for (Player player : players) {
				if (player.getTotalRoundBet() < mPot.getCurrentBet()) {
					if (player.getTotalRoundBet() > lastMinBet) {
						lastMinBet = player.getTotalRoundBet();
					}
				}
			}
		}

		int result;
		if (lastMinBet == -1 || (mPot.getCurrentBet() - lastMinBet) <= mDealer.getBigBlind()) {
			result = mDealer.getBigBlind();
		} else {
			result = (mPot.getCurrentBet() - lastMinBet);
		}
		int totalMinBet = result + mPot.getCurrentBet();
		int maxRaiseamount = p.getCash() + p.getTotalRoundBet();
		totalMinBet = Math.min(totalMinBet, maxRaiseamount);
		result = totalMinBet - p.getTotalRoundBet();
		return result;
	}

	public boolean addPlayer(Player player, int position) {
		// A negative position becomes the list size, which isValidPosition rejects because it is
		// not below the size, so that call returns false.
		int index = position;
		if (index < 0) {
			index = mPositionsArray.size();
		}
		if (this.isValidPosition(index)) {
			boolean success = false;
			Player exsitingPlayerAtPosition = this.mPositionsArray.get(index);
			// Only a null seat or a stub can be taken; the stub is removed from the list before
			// its cleanup. An occupied seat leaves the list unchanged.
			if (exsitingPlayerAtPosition == null || exsitingPlayerAtPosition.isEmpty()) {
				this.mPositionsArray.remove(index);
				if (exsitingPlayerAtPosition != null) {
					exsitingPlayerAtPosition.cleanup();
				}
				this.mPositionsArray.add(index, player);

				player.setTable(this);
				player.setPosition(index);
				success = true;
			}

			//update player's view to correct place
			RelativeLayout gameView = (RelativeLayout)mDealer.getGameScreen();
			player.setView((RelativeLayout)gameView.findViewById(Player.PLAYER_ID[index]));

			return success;
		}
		return false;
	}

	/**
	 * remove player from a table
	 * @param player
	 */
	public void removePlayer(Player player) {
		// Finds the seat by indexOf, nulls it, and tells the dealer the character left if it has a
		// non-empty ID. It then cleans up the player and puts a stub back through addPlayer, which
		// accepts the null seat.
		if (mPositionsArray == null || player == null) {
			Log.e("blackjack", "Table::removePlayer - WTF missing player or positions array");
			return;
		}

		int i = mPositionsArray.indexOf(player);
		mPositionsArray.set(i, null);
		Character character = player.getCharacter();

		if (character != null) {
			if (character.getCharacterID() != null && !character.getCharacterID().isEmpty()) {
	            mDealer.doPlayerLeft(character.getCharacterID());
			}
		}

		player.cleanup();
		// put in a stub to keep the seat
		Player playerStub = new PlayerEmpty();
		addPlayer(playerStub, i);
	};

	/**
	 * remove player at position from a table
	 * @param position
	 */
	public boolean removePlayerAtPosition(int position) {
		// Out-of-range positions and seats already holding a stub give false and leave everything
		// untouched.
		if (!this.isValidPosition(position))
			return false;

		Player player = this.mPositionsArray.get(position);
		if(player == null || player.isEmpty()) {
			return false;
		}
		// The dealer is told about the leave only when a current user player exists and the
		// leaving character is not the user.
		if (player.getCharacter() != null) 
			if (player.getCharacter().getCharacterID() != null && PlayerUser.getCurrentUserPlayer() != null)
				if (!player.getCharacter().getCharacterID().equals(PlayerUser.getCurrentUserPlayer().getCharacterID())) {
				    Dealer.getInstance().doPlayerLeft(player.getCharacter().getCharacterID());
				}
		//remove player from table
		mPositionsArray.remove(position);
		player.cleanup();
		// put in a stub to keep the seat
		Player playerStub = new PlayerEmpty();
		playerStub.setPosition(position);
		mPositionsArray.add(position, playerStub);
		//update player's view to correct place
		RelativeLayout gameView = (RelativeLayout)mDealer.getGameScreen();
		playerStub.setView((RelativeLayout)gameView.findViewById(Player.PLAYER_ID[position]));
		playerStub.setTable(this);

		return true;
	}

	/**
	 * AI players are not supported
	 * 
	 * @param position
	 * @param character
	 * @return always null
	 */
	public Player createAIPlayerAtPosition(int position, Character character) {
		// Always null, so callers must not rely on an AI player being seated.
		return null;
	}

	public boolean createPlayerAtPosition(int position) {
		return createPlayerAtPosition(position, null);
	}

	public boolean createPlayerAtPosition(int position, Character character) {
		// The result of addPlayer is ignored, so this returns true even when the seat was already
		// taken; the player is still made active and redrawn.
		PlayerRendered player = new PlayerRendered(character);
		addPlayer(player, position);
		player.setIsActive(true);
		player.setEmote(Player.EMOTE_NEUTRAL);
		//setup ui
		player.update();
		return true;
	}

	public boolean createUserPlayerAtPosition(int position) {
		// Builds the current user's player and seats it like createPlayerAtPosition, again
		// reporting true whatever addPlayer returned.
		PlayerUser player = PlayerUser.createCurrentUserPlayer();
		addPlayer(player, position);

		player.setIsActive(true);
		player.setEmote(Player.EMOTE_NEUTRAL);
		player.update();
		return true;
	}

	public int localPosition(int position) {
	    // Outside blackjack, seats are rotated so the user sits at 0. With 9 seats and the user at
	    // 3, remote seat 1 becomes (9 + 1 - 3) % 9 = 7; adding the seat count first keeps the
	    // result non-negative.
	    if (Ace.isBlackjack()) {
	        return position;
	    }
	    return (mMaxNumberOfPlayers + position - mUserPosition) % mMaxNumberOfPlayers;
	}


	/**
	 * get next active player after current position
	 * 
	 * @return Player
	 */
	public Player nextActivePlayer() {
		// Scans forward from the seat after mCurrentPosition, wrapping with modulo, and stops on
		// returning to the start; the current seat itself is never returned. With 6 seats and the
		// current seat 4, it checks 5, 0, 1, 2, 3 and gives null if none is active.
		Player p= null;
		if (mCurrentPosition < 0)
			mCurrentPosition = 0;
		if (mPositionsArray.size() > 0) {
			int startingPosition = mCurrentPosition;
			int i = mCurrentPosition+1;
			while (true) {
				i=i%mPositionsArray.size();
				if (i == startingPosition) {
					break;
				}
				Player player = mPositionsArray.get(i);
				if (player != null && !player.isEmpty() && player.isActive()) {
					p = player;
					break;
				}
				i++;
			}
		}
		return p;
	}

	public Player currentPlayer() {
		return this.playerAtPosition(mCurrentPosition);
	}


	/**
	 * advance current player to next active player
	 * 
	 * @return current player
	 */
	public Player advanceCurrentPlayer() {
		Player nextPlayer = nextActivePlayer();
		// When no active player is found, positionOfPlayer(null) gives -1, which nextActivePlayer
		// later clamps back to 0.
		mCurrentPosition = positionOfPlayer(nextPlayer);

		return nextPlayer;
	}

	public void incrementCurrentPlayer() {
		// Same move as advanceCurrentPlayer without returning the player.
		Player nextPlayer = nextActivePlayer();
		mCurrentPosition = positionOfPlayer(nextPlayer);
	}

	/**
	 * Set maximum number of players on the table
	 * 
	 * @param maxPlayers
	 */
	public void setMaxPlayers (int maxPlayers) {
		// A negative count is ignored. Growing adds stubs bound to each seat's view, so mDealer
		// must already be set. Shrinking drops trailing seats without calling cleanup on them.
		if (maxPlayers < 0)
			return;

		mMaxNumberOfPlayers = maxPlayers;

		// grow/shrink positions array to accomodate max number of players
		if (mPositionsArray == null) {
			mPositionsArray = new ArrayList<Player>(MAX_PLAYERS);
		}
		int currentCount = mPositionsArray.size();
		if (currentCount < mMaxNumberOfPlayers) {
			while (mPositionsArray.size() != mMaxNumberOfPlayers) {
				Player playerEmpty = new PlayerEmpty();

				playerEmpty.setPosition(mPositionsArray.size());

				//add player to correct place
				View gameView = mDealer.getGameScreen();
				RelativeLayout playerView = (RelativeLayout)gameView.findViewById(Player.PLAYER_ID[mPositionsArray.size()]);
				playerEmpty.setView(playerView);

				playerEmpty.setTable(this);
				mPositionsArray.add(playerEmpty);
			}
		} else if (currentCount > mMaxNumberOfPlayers){
			while (mPositionsArray.size() != mMaxNumberOfPlayers) {
				mPositionsArray.remove(mPositionsArray.size()-1);
			}
		}
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	public void cleanup() {
		// Every seat is cleaned, then removeAllPlayers puts stubs in occupied seats before the
		// list is emptied. The shared instance is dropped only if it is this table.
		if (mPositionsArray != null) {
			for (Player player : mPositionsArray) {
				if (player != null)
					player.cleanup();
			}
		}

		this.removeAllPlayers();

		if (mPot != null) {
			mPot.cleanup();
		}

		if (mCurrentTable == this) {
		    destroyInstance();
		}

		if (mPositionsArray != null) {
			mPositionsArray.clear();
		}

		// The card list is emptied without calling cleanup on each card, unlike
		// clearCommunityCards, and the game state goes back to -1.
		mCommunityCards.clear();
		mGameState = -1;
	}

	public void clearCommunityCards() {
		// Rebuilds the list if it is null; otherwise cleans each card before emptying the list.
		if (mCommunityCards == null) {
			mCommunityCards = new ArrayList<Card>(5);
		}

		if (mCommunityCards.size() > 0) {
			for (Card card : mCommunityCards) {
				card.cleanup();
			}

			mCommunityCards.clear();
		}
	}

	public void addCardsToRackRandomly() {
		// not implemented
		if(mCommunityCards==null || mCommunityCards.size()==0 ) {
			return;
		}

		for(Card card : mCommunityCards) {
		}
	}

	/**
	 * Steps run in order: pot, seat count, game state, players, dealer and current positions, then
	 * cards. Seats must exist before players are placed, and mUserPosition must be found before
	 * localPosition is used. A JSONException stops the remaining steps but keeps those already
	 * applied.
	 */
	public void loadState(JSONObject state) {
	    Calendar.getInstance().getTimeInMillis();

	    JSONObject jsonObject;
	    try {

	        //pot
	        if (state.has("pot")) {
	            jsonObject = state.getJSONObject("pot");
	            mPot.loadState(jsonObject);
	        }

	        if (state.has("maxNumberOfPlayers")) {
	            int maxPlayers = state.getInt("maxNumberOfPlayers");
	            setMaxPlayers(maxPlayers);
	        }
			
	        if (state.has("minNumberOfPlayers")) {
	            //don't care about the min players
	        }
		
	        //game state
	        if (state.has("gameState")) {
	            mGameState = state.getInt("gameState");
	        }

	        //players
	        int position = -1;
	        Player player = null;
	        if (state.has("players")) {
	            // populate players
	            boolean areWeOnTable = false;
	            JSONArray playersArray = state.getJSONArray("players");
	            Character userCharacter = Character.getUserCharacter();
	            String userCharacterID = userCharacter.getCharacterID();

	            // The first pass only looks for the user's character to record its raw seat. If it
	            // is missing, the user player is made inactive and the dealer handles the
	            // disconnect; otherwise the dealer's disconnect count is reset.
	            int playerCount = playersArray.length();
	            //verify we still at the right table, we may get disconnected
	            for (int i = 0; i < playerCount; i++) {
	                JSONObject playerObject = playersArray.getJSONObject(i);
	                String characterID = playerObject.getString("characterID");
	                if (characterID.equals(userCharacterID)) {
	                    areWeOnTable = true;
	                    mUserPosition = playerObject.getInt("position");
	                }
	            }

	            // handle user disconnect
	            if (!areWeOnTable) {
	                // user info not found on table
	                PlayerUser userPlayer = PlayerUser.getCurrentUserPlayer();
	                if (userPlayer != null) {
	                    userPlayer.setIsActive(false);
	                }
	                // remote state not found for user's character, disconnect
	                mDealer.doDisconnectedFromTable();
	                Log.i("blackjack", "Table::loadState - ### Disconnected from table ###, user's position not found");
	            } else {
	                mDealer.setDisconnectedCount(0);
	            }

	            // we track the players loaded into the table upon state, if they are not in the state, go ahead and clean them from playerarray
	            boolean playerLoaded[] = new boolean[mMaxNumberOfPlayers];
	            for (int i = 0; i < mMaxNumberOfPlayers; i++ )
	                playerLoaded[i] = false;

	            for (int i = 0; i < playerCount; i++) {
	                JSONObject playerObject = null;
	                playerObject = playersArray.getJSONObject(i);

	                position = playerObject.getInt("position");
	                // Converting to local position here uses the mUserPosition found in the first
	                // pass.
	                position = localPosition(position);
	                player = this.playerAtPosition(position);

	                boolean empty = false;
	                if (playerObject.has("empty"))
	                    empty = playerObject.getBoolean("empty");

	                // Seats the state marks empty lose any real player and are not marked loaded.
	                if (empty) {
	                    if(player != null && !(player.isEmpty()))
	                        removePlayerAtPosition(position);
	                    continue;
	                }


	                playerLoaded[position] = true;
	                String characterID = playerObject.getString("characterID");
	                // There are three cases: an empty seat gets a new player, a seat with a
	                // different character is replaced, and the same character just reloads its
	                // state.
	                if (player == null || (player.isEmpty())) {
	                    if (characterID.equals(userCharacterID)) {
	                        createUserPlayerAtPosition(position);
	                    } else {
	                        createPlayerAtPosition(position);
	                    }
	                    this.playerAtPosition(position).loadState(playerObject);
	                } else if (characterID == null || player.getCharacter() == null
	                        || !characterID.equals(player.getCharacter().getCharacterID())) {
	                    // replace the current player with another character
	                    removePlayerAtPosition(position);
	                    if (characterID.equals(userCharacterID)) {
	                        createUserPlayerAtPosition(position);
	                    } else {
	                        createPlayerAtPosition(position);
	                    }
	                    this.playerAtPosition(position).loadState(playerObject);
	                } else {
	                    player.loadState(playerObject);
	                }
	            }

	            // outside blackjack the user's own seat (local position 0) is never removed here
	            int firstPosition = Ace.isBlackjack() ? 0 : 1;
	            for (int i = firstPosition; i < mMaxNumberOfPlayers; i++ ) {
	                if (!playerLoaded[i])
	                    removePlayerAtPosition(i);
	            }
	        }

	        // update table's position
	        if (state.has("dealerPosition"))
	            mDealerPosition = localPosition(state.getInt("dealerPosition"));
			
	        //current player position
	        if (state.has("currentPosition")) {
	            mCurrentPosition = localPosition(state.getInt("currentPosition"));
	        }

	        //cards
	        JSONObject tmpDict;
	        Card tmpCard;
	        if (state.has("communityCards")) {
	            // sync up community cards with communityCardsTmpArray
	            JSONArray communityCardsTmpArray = state.getJSONArray("communityCards");
				
	            if (communityCardsTmpArray != null) {
	                // Walks the five card slots against the incoming list. For example, three
	                // local cards and five incoming update slots 0 to 2 and deal slots 3 and 4.
	                // Four local and three incoming trims the list back to three at slot 3, and
	                // slot 4 then fails the outer check.
	                for (int i = 0; i < 5; i++) {
	                    if (i < communityCardsTmpArray.length() || i < mCommunityCards.size()) {
	                        // community cards array has fewer elements
	                        if (i >= communityCardsTmpArray.length()) {
	                            // remove any extras from mCommunityCards
	                            while (mCommunityCards.size() != i) {
	                                tmpCard = mCommunityCards.remove(mCommunityCards.size() - 1);
	                                tmpCard.cleanup();
	                            }

	                            // else sync up the array
	                        } else if (i >= mCommunityCards.size()) {
	                            // add extra elements from communityCardsTmpArray to mCommunityCards
	                            tmpDict = communityCardsTmpArray.getJSONObject(i);
	                            // New cards are built from their "letter" field and placed through
	                            // dealCard, so the five-card limit and layout rules apply.
	                            tmpCard = new Card(tmpDict.getString("letter"), mDealer.getGameScreen().getContext());
	                            this.dealCard(tmpCard);
	                        } else {
	                            // update the existing card with the sent card
	                            if (mCommunityCards.get(i) != null) {
	                                mCommunityCards.get(i).loadState(communityCardsTmpArray.getJSONObject(i));
	                            }
	                        }
	                    }
	                }
	            }
	        }

	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	}

	public void showUsedCards(String string) {
		// Needs exactly five comma-separated card letters. Each community card is dimmed to alpha
		// 90, then restored to 255 if its letter is in the list.
		if(string==null)
			return;

		String cards[] = string.split(",");

		if(cards.length!=5)
			return;

		for(Card communityCard : mCommunityCards) {

			communityCard.setAlpha(90);

			for(String card : cards) {
				if(communityCard.getLetter().equals(card))
					communityCard.setAlpha(255);
			}
		}
	}
	public void showUsedCardsForHandValue(int handValue) {
	}
	public void showSlowNetwork(boolean b) {
	}

	public int getGameState() {
		return mGameState;
	}

	public void setGameState(int gameState) {
		mGameState = gameState;
	}

	public int getDealerPosition() {
		return mDealerPosition;
	}

	public PotView getPot() {
		return mPot;
	}
}
