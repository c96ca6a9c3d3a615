/*
 * Keeps one blackjack hand's cards, bet, totals and result, and draws them as image views plus a
 * value marker inside a seat layout on the game screen. setIsDealer or setPlayerPosition must run
 * first, because they attach the layouts that every later call uses. Server state arrives as JSON
 * through loadState, which brings the card list in line with the JSON and then posts updateViews
 * to the view's queue. updateViews lays out player cards, sized by how many hands share the seat,
 * or hands off to updateViewsAsDealer. Both end in checkForValueChanged, which starts a marker pop
 * and then, while the hand is active, a bounce loop of bounceOut and bounceIn chained through
 * animation listeners.
 */
package com.taldevik.ace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only a protected no-argument constructor exists, so instances come from subclasses. Each
 * instance owns its card list and the child views it adds under its seat layout.
 */
public abstract class Hand {
	/**
	 * Action strings returned by correctPlayWithCards.
	 */
	public static final String ACTION_HIT = "hit";
	public static final String ACTION_STAND = "stand";
	/**
	 * Both double actions use the same string, so the returned value alone does not say whether to
	 * hit or stand after doubling.
	 */
	public static final String ACTION_DOUBLE_HIT = "double";
	public static final String ACTION_DOUBLE_STAND = "double";
	public static final String ACTION_SPLIT = "split";
	
	/**
	 * Result strings compared against the JSON "result" field to choose the marker artwork. The
	 * three blackjack variants are grouped by isBlackjack.
	 */
	public static final String RESULT_WINNER = "winner";
	public static final String RESULT_BLACKJACK = "blackjack";
	public static final String RESULT_BLACKJACK_WIN = "blackjack-win";
	public static final String RESULT_BLACKJACK_PUSH = "blackjack-push";
	public static final String RESULT_LOSER = "loser";
	public static final String RESULT_PUSH = "push";
	public static final String RESULT_BUSTED = "busted";
	public static final String RESULT_UNRESOLVED = "unresolved";
	
	public static final int MAX_HANDS = 4;
	
	/**
	 * These pixel sizes are computed once, through Util.dpAsPx, when the class loads.
	 */
	private static final int DEALER_CARD_VERTICAL_OFFSET = Util.dpAsPx(30);
	private static final int PLAYER_CARD_HORIZONTAL_OFFSET = Util.dpAsPx(15);
	private static final int CARD_WIDTH = Util.dpAsPx(40);
	private static final int CARD_HEIGHT = Util.dpAsPx(56);
	
	/**
	 * Seat layouts indexed by player position in setPlayerPosition. A position outside 0 to 4
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] HAND_ID = new int[] {
		R.id.player_1_hand, R.id.player_2_hand, R.id.player_3_hand, R.id.player_4_hand, R.id.player_5_hand
	};
	
	/**
	 * For player hands, index i here matches child i of mCardsView and entry i of mRandomOffsets.
	 * The code relies on this in the reveal loop and in margin lookups.
	 */
	private ArrayList<Card> mCards = new ArrayList<Card>();
	/**
	 * Slot of this hand among the mTotalPositions hands drawn in one seat. It sets the vertical
	 * offset of both the cards and the marker.
	 */
	private int mPosition = 0;
	private int mTotalPositions = 1;
	private int mPlayerPosition = 0;
	
	private boolean mIsActive = false;
	
	/**
	 * A soft value of 0 means there is no soft total. Any positive soft value makes the marker
	 * show "soft/value" while the result is unresolved.
	 */
	private int mValue = 0;
	private int mSoftValue = 0;
	private String mResult = Hand.RESULT_UNRESOLVED;
	
	private int mBet = 0;
	private boolean mIsDealer = false;
	/**
	 * Starts at 0 so that the first updateViews always sees a change from any real count. That
	 * forces a full rebuild and a marker refresh on the first draw.
	 */
	private int mOldTotalPositions = 0;
	private Point mHandLocation = null;
	/**
	 * Small per-card pixel jitter, generated by setRandomOffset when a card first arrives.
	 */
	private ArrayList<Integer> mRandomOffsets = new ArrayList<Integer>();
	
	private RelativeLayout mView = null;
	private RelativeLayout mCardsView = null;
	/**
	 * Set by loadState when the value, soft value or result differs from what was held. It is
	 * cleared only when the pop animation actually starts.
	 */
	private boolean mValueChanged = false;
	private boolean mDealtNewCard = false;
	/**
	 * True while the bounce loop runs. It keeps checkForValueChanged from starting a second loop.
	 */
	private boolean mIsBouncing = false;
	private Button mMarkerView = null;
	/**
	 * The runnable posted by loadState, kept so that cleanup can cancel it before it runs.
	 */
	private Runnable mUpdateTask = null;
	
	/**
	 * Only ever set to true, so once a blackjack result has been drawn the marker text stays blank
	 * for the rest of this object's life.
	 */
	private boolean mIsBlackjack = false;
	
	protected Hand() {}
	
	/**
	 * Looks up a play for a two-card start against one dealer card, all given as card letters.
	 * Example: "9", "7" against "0" gives hard "16" versus "10", which is hit. Example: "a", "7"
	 * against "5" gives soft "18" versus "5", which is "double".
	 */
	public static String correctPlayWithCards(String card1, String card2, String dealerCard) {
		// Basic strategy table: hand type -> hand value -> dealer card value -> action
		if (CORRECT_PLAY_MAP == null) {
			// The table is built on first use and cached in a static field. It is keyed by hand
			// type, then by the total as a string, then by the dealer value "2" to "11".
			CORRECT_PLAY_MAP = new HashMap<String, HashMap<String, HashMap<String, String>>>() { {
			// Two different non-ace cards total between 5 and 20, and the hard rows cover exactly
			// that range.
			put("hard", new HashMap<String, HashMap<String, String>>() {{
				put("20", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_STAND); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("19", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_STAND); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("18", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_STAND); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("17", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_STAND); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("16", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("15", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("14", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("13", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("12", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("11", new HashMap<String, String>() {{
					put("2", ACTION_DOUBLE_HIT); put("3", ACTION_DOUBLE_HIT); put("4", ACTION_DOUBLE_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_DOUBLE_HIT); put("8", ACTION_DOUBLE_HIT); put("9", ACTION_DOUBLE_HIT); put("10", ACTION_DOUBLE_HIT); put("11", ACTION_HIT);
				}});
				put("10", new HashMap<String, String>() {{
					put("2", ACTION_DOUBLE_HIT); put("3", ACTION_DOUBLE_HIT); put("4", ACTION_DOUBLE_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_DOUBLE_HIT); put("8", ACTION_DOUBLE_HIT); put("9", ACTION_DOUBLE_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("9", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_DOUBLE_HIT); put("4", ACTION_DOUBLE_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("8", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_HIT); put("5", ACTION_HIT); put("6", ACTION_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("7", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_HIT); put("5", ACTION_HIT); put("6", ACTION_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("6", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_HIT); put("5", ACTION_HIT); put("6", ACTION_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("5", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_HIT); put("5", ACTION_HIT); put("6", ACTION_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
			}});
			// Soft rows cover an ace plus 2 to 9. Ace plus a ten-valued card is settled before the
			// lookup, and two aces go to the pair table.
			put("soft", new HashMap<String, HashMap<String, String>>() {{
				put("20", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_STAND); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("19", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_STAND); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("18", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_DOUBLE_STAND); put("4", ACTION_DOUBLE_STAND); put("5", ACTION_DOUBLE_STAND); put("6", ACTION_DOUBLE_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("17", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_DOUBLE_HIT); put("4", ACTION_DOUBLE_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("16", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_DOUBLE_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("15", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_DOUBLE_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("14", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("13", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
			}});
			// Pair rows are keyed by the value of one card, so "11" is a pair of aces.
			put("pair", new HashMap<String, HashMap<String, String>>() {{
				put("11", new HashMap<String, String>() {{
					put("2", ACTION_SPLIT); put("3", ACTION_SPLIT); put("4", ACTION_SPLIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_SPLIT); put("8", ACTION_SPLIT); put("9", ACTION_SPLIT); put("10", ACTION_SPLIT); put("11", ACTION_SPLIT);
				}});
				put("10", new HashMap<String, String>() {{
					put("2", ACTION_STAND); put("3", ACTION_STAND); put("4", ACTION_STAND); put("5", ACTION_STAND); put("6", ACTION_STAND); put("7", ACTION_STAND); put("8", ACTION_STAND); put("9", ACTION_STAND); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("9", new HashMap<String, String>() {{
					put("2", ACTION_SPLIT); put("3", ACTION_SPLIT); put("4", ACTION_SPLIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_STAND); put("8", ACTION_SPLIT); put("9", ACTION_SPLIT); put("10", ACTION_STAND); put("11", ACTION_STAND);
				}});
				put("8", new HashMap<String, String>() {{
					put("2", ACTION_SPLIT); put("3", ACTION_SPLIT); put("4", ACTION_SPLIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_SPLIT); put("8", ACTION_SPLIT); put("9", ACTION_SPLIT); put("10", ACTION_SPLIT); put("11", ACTION_SPLIT);
				}});
				put("7", new HashMap<String, String>() {{
					put("2", ACTION_SPLIT); put("3", ACTION_SPLIT); put("4", ACTION_SPLIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_SPLIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("6", new HashMap<String, String>() {{
					put("2", ACTION_SPLIT); put("3", ACTION_SPLIT); put("4", ACTION_SPLIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("5", new HashMap<String, String>() {{
					put("2", ACTION_DOUBLE_HIT); put("3", ACTION_DOUBLE_HIT); put("4", ACTION_DOUBLE_HIT); put("5", ACTION_DOUBLE_HIT); put("6", ACTION_DOUBLE_HIT); put("7", ACTION_DOUBLE_HIT); put("8", ACTION_DOUBLE_HIT); put("9", ACTION_DOUBLE_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("4", new HashMap<String, String>() {{
					put("2", ACTION_HIT); put("3", ACTION_HIT); put("4", ACTION_HIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_HIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("3", new HashMap<String, String>() {{
					put("2", ACTION_SPLIT); put("3", ACTION_SPLIT); put("4", ACTION_SPLIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_SPLIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				put("2", new HashMap<String, String>() {{
					put("2", ACTION_SPLIT); put("3", ACTION_SPLIT); put("4", ACTION_SPLIT); put("5", ACTION_SPLIT); put("6", ACTION_SPLIT); put("7", ACTION_SPLIT); put("8", ACTION_HIT); put("9", ACTION_HIT); put("10", ACTION_HIT); put("11", ACTION_HIT);
				}});
				
			}});
			
			}};
		}
		
		// Card letter -> highest point value (aces count as 11)
		HashMap<String, String> maxValues = new HashMap<String, String>()
		{
			{
				// Maps a card letter to its count. The ten is the letter "0", j, q and k also
				// count 10, and the ace counts 11. A letter not listed yields null, and the equals
				// calls below then throw NullPointerException.
				put("2", "2");
				put("3", "3");
				put("4", "4");
				put("5", "5");
				put("6", "6");
				put("7", "7");
				put("8", "8");
				put("9", "9");
				put("0", "10");
				put("j", "10");
				put("q", "10");
				put("k", "10");
				put("a", "11");
			}
		};
		
		String card1Value = maxValues.get(card1);
		String card2Value = maxValues.get(card2);
		String dealerCardValue = maxValues.get(dealerCard);
		
		String correctPlay = "";
		
		// An ace with any ten-valued card stands without a table lookup.
		if ((card1Value.equals("11") && card2Value.equals("10")) || (card1Value.equals("10") && card2Value.equals("11"))) {
			correctPlay = ACTION_STAND;
		} else if (card1.equals(card2)) {
			correctPlay = CORRECT_PLAY_MAP.get("pair").get(card1Value).get(dealerCardValue);
		} else if (card1Value.equals("11")) {
			// The soft total is the other card plus 11. For example, "a" and "6" look up soft
			// "17".
			String checkValue = String.valueOf(Integer.parseInt(card2Value) + 11);
			correctPlay = CORRECT_PLAY_MAP.get("soft").get(checkValue).get(dealerCardValue);
		} else if (card2Value.equals("11")) {
			String checkValue = String.valueOf(Integer.parseInt(card1Value) + 11);
			correctPlay = CORRECT_PLAY_MAP.get("soft").get(checkValue).get(dealerCardValue);
		} else {
			// With no ace and no pair, the two values are simply added, and the sum is the hard
			// row key.
			String checkValue = String.valueOf(Integer.parseInt(card1Value) + Integer.parseInt(card2Value));
			correctPlay = CORRECT_PLAY_MAP.get("hard").get(checkValue).get(dealerCardValue);
		}
		
		return correctPlay;
	}
	
	/**
	 * A single cache shared by all hands. It is filled by the first call to correctPlayWithCards.
	 */
	private static HashMap<String, HashMap<String, HashMap<String, String>>> CORRECT_PLAY_MAP = null;
	
	/**
	 * Stores the slot and the slot count read by updateViews. Nothing is redrawn until the next
	 * update runs.
	 */
	public void setPosition(int pos, int totalPositions)
	{
		mPosition = pos;
		mTotalPositions = totalPositions;
	}
	
	/**
	 * For the dealer, attaches a cards layout and a value marker to the dealer_hand view. The
	 * marker sits one card height plus one vertical step from the top. Each call with true adds
	 * another pair of child views.
	 */
	public void setIsDealer(boolean dealer)
	{
		mIsDealer = dealer;
		
		if (mIsDealer) {
			final Dealer dealer2 = Dealer.getInstance();
			View gameView = dealer2.getGameScreen();
			mView = (RelativeLayout) gameView.findViewById(R.id.dealer_hand);
			mCardsView = new RelativeLayout(mView.getContext());
			mView.addView(mCardsView);
			mMarkerView = new Button(mView.getContext());
			mMarkerView.setBackgroundColor(0x00000000);
			mMarkerView.setTextColor(0xFFFFFFFF);
			mMarkerView.setTypeface(Typeface.SANS_SERIF);
			mMarkerView.setTextSize(12);
			mMarkerView.setGravity(Gravity.CENTER);
			mMarkerView.setPadding(0, Util.dpAsPx(13), 0, 0);
			mMarkerView.setBackgroundResource(R.drawable.marker_dealer_handvalue);
			// The marker stays hidden until an update sets a positive value.
			mMarkerView.setVisibility(View.INVISIBLE);
			
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(0, CARD_HEIGHT + DEALER_CARD_VERTICAL_OFFSET, 0, 0);
			layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mView.addView(mMarkerView, layout);
		}
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	public int getBet() {
		return mBet;
	}
	
	/**
	 * For non-dealer hands, attaches a full-size cards layout and a marker to the seat chosen by
	 * position. The marker is later moved beside the last card by updateViews. If no Dealer
	 * instance exists, only the position is stored.
	 */
	public void setPlayerPosition(int position) {
		mPlayerPosition = position;
		Dealer dealer = Dealer.getInstance();
		if (dealer != null) {
			View gameView = dealer.getGameScreen();
			
			if (!mIsDealer) {
				Log.i("blackjack", "Hand::setPlayerPosition - position " + position);
				mView = (RelativeLayout) gameView.findViewById(Hand.HAND_ID[position]);
				mCardsView = new RelativeLayout(mView.getContext());
				RelativeLayout.LayoutParams cardsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				mView.addView(mCardsView, cardsLayout);
				mMarkerView = new Button(mView.getContext());
				mMarkerView.setBackgroundColor(0x00000000);
				mMarkerView.setTextColor(0xFFFFFFFF);
				mMarkerView.setTypeface(Typeface.SANS_SERIF);
				mMarkerView.setTextSize(12);
				mMarkerView.setGravity(Gravity.CENTER);
				mMarkerView.setPadding(Util.dpAsPx(11), 0, 0, 0);
				mMarkerView.setBackgroundResource(R.drawable.marker_handvalue_big);
				mMarkerView.setVisibility(View.INVISIBLE);
			
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout.setMargins(0, Util.dpAsPx(4), 0, 0);
				layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				mView.addView(mMarkerView, layout);
			}
		}
	}
	
	/**
	 * Applies a state object and schedules a redraw. "active", "bet" and "result" change only when
	 * present and non-null, but a missing "value" or "softValue" resets that field to 0. Example:
	 * the held value is 12 and the state has no "value", so the value becomes 0 and mValueChanged
	 * is set.
	 */
	public void loadState(JSONObject state) {
		mValueChanged = false;
		
		try {
			if (state.has("active") && !state.isNull("active")) {
				mIsActive = state.getBoolean("active");
			}
			
			if (state.has("bet") && !state.isNull("bet")) {
				mBet = state.getInt("bet");
			}
			
			// Each total is compared with its previous value so the marker is refreshed only when
			// something shown actually changed.
			int tmpValue = mValue;
			if (state.has("value") && !state.isNull("value")) {
				mValue = state.getInt("value");
			} else {
				mValue = 0;
			}
			
			if (mValue != tmpValue) {
				mValueChanged = true;
			}
			
			tmpValue = mSoftValue;
			if (state.has("softValue") && !state.isNull("softValue")) {
				mSoftValue = state.getInt("softValue");
			} else {
				mSoftValue = 0;
			}
			if (mSoftValue != tmpValue) {
				mValueChanged = true;
			}
			
			if (state.has("result") && !state.isNull("result")) {
				if (!mResult.equals(state.getString("result"))) {
					mValueChanged = true;
				}
				
				mResult = state.getString("result");
			}
			
			// Brings the card list in line with the JSON array. Surplus cards are dropped from the
			// end, unseen indices are appended, and an index whose letter differs is replaced in
			// place.
			if (state.has("cards") && !state.isNull("cards")) {
				JSONArray newCardsArray = state.getJSONArray("cards");
				// Trims cards from the end until the list is no longer than the JSON array. Its
				// view is removed only when one was already built.
				while (newCardsArray.length() < mCards.size()) {
					// The card's view may not be built yet: updateViews is still to run.
					if (mCards.size()-1 < mCardsView.getChildCount()) {
						mCardsView.removeViewAt(mCards.size()-1);
					}
					mCards.remove(mCards.size()-1);
				}
				
				// Reset on each sync, then set only if a card was appended.
				mDealtNewCard = false;
				for (int i = 0; i < newCardsArray.length(); i++) {
					// An index past the current list is a newly dealt card. It gets a random
					// offset at the same index, so the offsets stay aligned with the cards.
					if (i >= mCards.size()) {
						JSONObject jsonCard = newCardsArray.getJSONObject(i);
						Card newCard = new Card(jsonCard.getString("letter"), mView.getContext());
						newCard.setShouldReveal(true);
						setRandomOffset(i);
						mCards.add(i, newCard);
						mDealtNewCard = true;
					} else {
						// A replaced card is not given a new random offset; it reuses the one
						// already stored at that index.
						if (!mCards.get(i).getLetter().equals(newCardsArray.getJSONObject(i).getString("letter"))) {
							
							// The views from this card on go, so that updateViews rebuilds them in order.
							if (i < mCardsView.getChildCount()) {
								mCardsView.removeViews(i, mCardsView.getChildCount() - i);
							}
							mCards.remove(i);
							JSONObject jsonCard = newCardsArray.getJSONObject(i);
							Card newCard = new Card(jsonCard.getString("letter"), mView.getContext());
							newCard.setShouldReveal(true);
							mCards.add(i, newCard);
						}
					}
				}
			}
			
		} catch (JSONException e) {
			// A JSON error stops parsing at that point. The fields already applied stay, and the
			// redraw below is still posted.
			e.printStackTrace();
		}
		
		// The redraw goes through mView.post, so it runs later on the view's thread. That also
		// means mView must already be attached by setIsDealer or setPlayerPosition.
		mUpdateTask = new Runnable() {
			public void run() {
				updateViews();
			}
		};
		
		mView.post(mUpdateTask);		
	}
	
	public void updateViews() {
		
		// Cleared first so that cleanup does not try to cancel a task that has already run.
		mUpdateTask = null;
		if (!mIsDealer) {
			int cardHeight = 0;
			int cardOffset = 0;
			int cardYOffset = 0;
			int valueYOffset = 0;
			// Card strip height and spacing depend on how many hands share the seat. Any count
			// other than 2 to 4 draws full-height cards. Example: 3 hands, slot 2, gives a top
			// margin of 2 × (24dp + 2dp) + 0 = 52dp.
			switch (mTotalPositions) {
			case 2:
				cardHeight = Util.dpAsPx(30);
				cardOffset = Util.dpAsPx(6);
				cardYOffset = Util.dpAsPx(3);
				break;
			case 3:
				cardHeight = Util.dpAsPx(24);
				cardOffset = 0;
				cardYOffset = Util.dpAsPx(2);
				valueYOffset = Util.dpAsPx(6);
				break;
			case 4:
				cardHeight = Util.dpAsPx(17);
				cardOffset = 0;
				cardYOffset = Util.dpAsPx(2);
				break;
			default:
				cardHeight = Util.dpAsPx(56);
				cardOffset = Util.dpAsPx(10);
				break;
			}
			
			// A change in slot count changes every strip height, so all card views are rebuilt.
			if (mOldTotalPositions != mTotalPositions) {
				mCardsView.removeAllViews();
			}
			
			// Starts at the current child count, so only cards that have no view yet get one. This
			// relies on the views matching the cards by index.
			for (int i = mCardsView.getChildCount(); i < mCards.size(); i++) {
				Card newCard = mCards.get(i);
				ImageView cardView = new ImageView(mView.getContext());
				cardView.setAdjustViewBounds(false);
				
				if (mTotalPositions > 1) {
					// Several hands share the space, so show only the cropped top of each card
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The raw card image is decoded with a 16 KB temp buffer and scaled to
					// CARD_WIDTH × CARD_HEIGHT only when it is wider than CARD_WIDTH.
					options.inTempStorage = new byte[16 * 1024];
					Bitmap sourceBitmap = BitmapFactory.decodeStream(mView.getContext().getResources().openRawResource(newCard.getResID()), null, options);
					if (sourceBitmap.getWidth() > CARD_WIDTH) {
						sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, CARD_WIDTH, CARD_HEIGHT, true);
					}
					
					// Crops the top of the card to the strip height, less the jitter. The integer
					// division runs before Math.floor. Example: offset 5 with 2 hands gives 5 / 2
					// = 2, so the crop is cardHeight − 2 px.
					Bitmap finalBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, CARD_WIDTH, cardHeight - (int) Math.floor(mRandomOffsets.get(i) / mTotalPositions));
					cardView.setImageBitmap(finalBitmap);
					
					sourceBitmap.recycle();
				} else {
					cardView.setImageResource(newCard.getResID());
				}
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CARD_WIDTH, cardHeight);
				// Cards fan 15dp to the right per index and drop by their jitter divided by the
				// slot count.
				layoutParams.setMargins(PLAYER_CARD_HORIZONTAL_OFFSET * i, (int) Math.floor(mRandomOffsets.get(i) / mTotalPositions), 0, 0);
				mCardsView.addView(cardView, i, layoutParams);
				newCard.setActive(true);
			}
			
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// Moves the whole cards layout down to this hand's slot.
			layout.setMargins(0, mPosition * (cardHeight + cardYOffset) + cardOffset, 0, 0);
			mCardsView.setLayoutParams(layout);
			
			// Marker artwork changes only on a value or result change, or a slot count change. The
			// big variants are used when at most 2 hands share the seat.
			if (mValueChanged || mTotalPositions != mOldTotalPositions) {
				if (mResult.equals(RESULT_UNRESOLVED)) {
					if (mSoftValue > 0) {
						mMarkerView.setBackgroundResource(mTotalPositions <= 2 ? R.drawable.marker_handvalue_soft_big : R.drawable.marker_handvalue_soft_small);
					} else {
						mMarkerView.setBackgroundResource(mTotalPositions <= 2 ? R.drawable.marker_handvalue_big : R.drawable.marker_handvalue_small);
					}
				} else if (mResult.equals(RESULT_WINNER)) {
					mMarkerView.setBackgroundResource(mTotalPositions <= 2 ? R.drawable.marker_win_big : R.drawable.marker_win_small);
				} else if (mResult.equals(RESULT_LOSER)) {
					mMarkerView.setBackgroundResource(mTotalPositions <= 2 ? R.drawable.marker_lose_big : R.drawable.marker_lose_small);
				} else if (mResult.equals(RESULT_PUSH)) {
					mMarkerView.setBackgroundResource(mTotalPositions <= 2 ? R.drawable.marker_push_big : R.drawable.marker_push_small);
				} else if (mResult.equals(RESULT_BUSTED)) {
					// A busted hand uses the same artwork as a losing one.
					mMarkerView.setBackgroundResource(mTotalPositions <= 2 ? R.drawable.marker_lose_big : R.drawable.marker_lose_small);
				} else if (mResult.equals(RESULT_BLACKJACK)) {
					// Blackjack artwork carries no text and sets the sticky blackjack flag.
					mMarkerView.setBackgroundResource(R.drawable.marker_bj1f_neutral);
					mMarkerView.setText("");
					mIsBlackjack = true;
				} else if (mResult.equals(RESULT_BLACKJACK_WIN)) {
					mMarkerView.setBackgroundResource(R.drawable.marker_bj1f_win);
					mMarkerView.setText("");
					mIsBlackjack = true;
				} else if (mResult.equals(RESULT_BLACKJACK_PUSH)) {
					mMarkerView.setBackgroundResource(R.drawable.marker_bj1f_push);
					mMarkerView.setText("");
					mIsBlackjack = true;
				}
			}
			
			RelativeLayout.LayoutParams layout1;
			
			// The marker sits just past the last card view. With 6 or more cards it is pulled 8dp
			// further left (25dp instead of 17dp).
			if (mCards.size() < 6) {
				layout1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout1.setMargins(PLAYER_CARD_HORIZONTAL_OFFSET * (mCardsView.getChildCount()-1) + CARD_WIDTH - Util.dpAsPx(17),
						mPosition * (cardHeight + cardYOffset) + (cardOffset) + (valueYOffset), 0, 0);
				mMarkerView.setLayoutParams(layout1);
			} else {
				layout1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layout1.setMargins(PLAYER_CARD_HORIZONTAL_OFFSET * (mCardsView.getChildCount()-1) + CARD_WIDTH - Util.dpAsPx(25),
						mPosition * (cardHeight + cardYOffset) + (cardOffset) + (valueYOffset), 0, 0);
				mMarkerView.setLayoutParams(layout1);
			}
			
			
			
			if (mIsBouncing && !mValueChanged) {
			}
			if (mTotalPositions <= 2) {
				mMarkerView.setTextSize(18);
				mMarkerView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			} else {
				mMarkerView.setTextSize(12);
			}
			
			// A soft total shows as soft over value. Example: soft value 17 and value 7 show
			// "17/7" at size 16.
			if (!mIsBlackjack) {
				if (mSoftValue > 0 && mResult.equals(RESULT_UNRESOLVED)) {
					mMarkerView.setText(mSoftValue + "/" + mValue);
					mMarkerView.setTextSize(16);
				} else {
					mMarkerView.setText(String.valueOf(mValue));
				}
			} else {
				mMarkerView.setText("");
			}
			
			// With no positive value the marker is hidden and its text is cleared, so
			// checkForValueChanged will not pop it.
			if (mValue <= 0) {
				mMarkerView.setVisibility(View.INVISIBLE);
				mMarkerView.setText("");
			} else {
				mMarkerView.setVisibility(View.VISIBLE);
			}
			
			int i = 0;
			
			// Each card flagged during loadState is handled once, then unflagged. Its image view
			// goes to the Dealer's dealCard, except the first card of a hand in slot 1 or later.
			for (Card card : mCards) {
				if (card.shouldReveal()) {
					if (mPosition == 0 || i > 0) {
						Dealer.getInstance().dealCard((ImageView) mCardsView.getChildAt(i));
					}
					card.setShouldReveal(false);
				}
				i++;
			}
			
			// The marker animation starts only after the text and visibility above are final,
			// because checkForValueChanged reads the marker text.
			checkForValueChanged();
			
			// Saved so that the next update can detect a slot count change.
			mOldTotalPositions = mTotalPositions;
			return;
		}
		
		updateViewsAsDealer();
	}
	
	/**
	 * After a change, pops the marker from 1% to 120% over 400ms, but only when its text is
	 * neither empty nor "0". Otherwise mValueChanged stays set for the next update. With no
	 * change, an active hand that is not already bouncing starts the bounce loop.
	 */
	public void checkForValueChanged() {
		if (mValueChanged || mTotalPositions != mOldTotalPositions) {
			if (mMarkerView != null && !mMarkerView.getText().toString().equals("") && !mMarkerView.getText().toString().equals("0")) {
				mValueChanged = false;
				mIsBouncing = false;
				ScaleAnimation pop = new ScaleAnimation(0.01f, 1.2f, 0.01f, 1.2f);
				pop.setDuration(400);
				pop.setAnimationListener(new MarkerPopListener());
				mMarkerView.startAnimation(pop);
			}
		} else {
			if (mIsActive && !mIsBouncing) {
				bounceOut(null);
			}
		}
	}
	
	/**
	 * Shrinks the marker from 120% back to normal over 200ms. Only an active hand continues into
	 * the bounce loop when this ends.
	 */
	public void finishCheckForValueChanged() {
		if (mMarkerView != null) {
			ScaleAnimation restore = new ScaleAnimation(1.2f, 1.f, 1.2f, 1.f);
			restore.setDuration(200);
			if (mIsActive) {
				restore.setAnimationListener(new MarkerRestoreListener());
			}
			mMarkerView.startAnimation(restore);
		}
	}
	
	/**
	 * Chains the end of the pop into the restore step.
	 */
	protected class MarkerPopListener implements AnimationListener {
		
		@Override
		public void onAnimationEnd(Animation animation) {
			finishCheckForValueChanged();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
	
	/**
	 * Chains the end of the restore into the first bounce.
	 */
	protected class MarkerRestoreListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			bounceOut(null);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
	
	/**
	 * Slides the marker 15 px out over 500ms: rightward for players, downward for dealers. A null
	 * id starts or continues the loop, while a non-null id is ignored during a bounce. The loop
	 * stops once the hand is inactive or its view or marker is gone.
	 */
	public void bounceOut(String animationID) {
		if (mIsBouncing && animationID != null) {
			return;
		}
		
		if (animationID == null) {
			mIsBouncing = true;
		}
		
		// Any stop condition also clears mIsBouncing, so a later checkForValueChanged can restart
		// the loop.
		if (mView == null || !mIsActive || !mIsBouncing) {
			mIsBouncing = false;
			return;
		}
		
		if (mMarkerView == null) {
			mIsBouncing = false;
			return;
		}
		
		TranslateAnimation out;
		mIsBouncing = true;
		
		if (mIsDealer) {
			// TranslateAnimation takes fromX, toX, fromY, toY in pixels, so the dealer moves only
			// on Y and players only on X.
			out = new TranslateAnimation(0, 0, 0, 15);
		} else {
			out = new TranslateAnimation(0, 15, 0, 0);
		}
		
		out.setDuration(500);
		out.setAnimationListener(new BounceOutListener());
		mMarkerView.startAnimation(out);
	}
	
	/**
	 * Chains the end of the outward slide into bounceIn.
	 */
	protected class BounceOutListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			bounceIn(null);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
	
	
	/**
	 * Slides the marker back to its resting place. It checks only the bouncing flag and the views,
	 * so an inactive hand finishes this step and stops at the next bounceOut.
	 */
	public void bounceIn(String animationID) {
		if (mView == null || !mIsBouncing) {
			return;
		}
		
		if (mMarkerView == null) {
			return;
		}
		
		TranslateAnimation in;
		
		if (mIsDealer) {
			in = new TranslateAnimation(0, 0, 15, 0);
		} else {
			in = new TranslateAnimation(15, 0, 0, 0);
		}
		
		in.setDuration(500);
		in.setAnimationListener(new BounceInListener());
		mMarkerView.startAnimation(in);
	}
	
	/**
	 * Chains the return slide back into bounceOut, which closes the loop.
	 */
	protected class BounceInListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			bounceOut(null);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}

	/**
	 * Unlike the player path, rebuilds every card view on each update. Cards stack 30dp apart
	 * vertically, with their random offset as the left margin.
	 */
	public void updateViewsAsDealer() {
		int cardYOffset = DEALER_CARD_VERTICAL_OFFSET;
		int cardHeight = CARD_HEIGHT;
		
		mCardsView.removeAllViews();

		for (int i = 0; i < mCards.size(); i++) {
			Card newCard = mCards.get(i);
			ImageView cardView = new ImageView(mView.getContext());
			cardView.setImageResource(newCard.getResID());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(mRandomOffsets.get(i), cardYOffset * i, 0, 0);
			mCardsView.addView(cardView, i, layoutParams);
			newCard.setActive(true);
		}
		
		// The dealer marker shows neutral artwork for win and push, and lose artwork for lose and
		// busted. Only the plain blackjack result gets blackjack artwork.
		if (mValueChanged) {
			if (mResult.equals(RESULT_UNRESOLVED)) {
				if (mSoftValue > 0) {
					mMarkerView.setBackgroundResource(R.drawable.marker_dealer_handvalue_soft);
				} else {
					mMarkerView.setBackgroundResource(R.drawable.marker_dealer_handvalue);
				}
			} else if (mResult.equals(RESULT_WINNER)) {
				mMarkerView.setBackgroundResource(R.drawable.marker_dealer_handvalue);
			} else if (mResult.equals(RESULT_LOSER)) {
				mMarkerView.setBackgroundResource(R.drawable.marker_dealer_lose);
			} else if (mResult.equals(RESULT_PUSH)) {
				mMarkerView.setBackgroundResource(R.drawable.marker_dealer_handvalue);
			} else if (mResult.equals(RESULT_BUSTED)) {
				mMarkerView.setBackgroundResource(R.drawable.marker_dealer_lose);
			} else if (mResult.equals(RESULT_BLACKJACK)) {
				mMarkerView.setBackgroundResource(R.drawable.marker_dealer_bj1f_neutral);
				mMarkerView.setText("");
				mIsBlackjack = true;
			}
		}
		
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the marker over the lower part of the last card, using the container's last
		// laid-out left edge. Example: 3 cards give a top of 30dp × 2 + 56dp − 35 px.
		layout.setMargins(mCardsView.getLeft() + 5, cardYOffset * (mCardsView.getChildCount()-1) + (cardHeight) - 35, 0, 0);
		mMarkerView.setLayoutParams(layout);
		
		if (mIsBouncing) {
		}
		mMarkerView.setTextSize(18);
		mMarkerView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		if (!mIsBlackjack) {
			if (mSoftValue > 0 && mResult.equals(RESULT_UNRESOLVED)) {
				mMarkerView.setText(mSoftValue + "/" + mValue);
				mMarkerView.setTextSize(16);
			} else {
				mMarkerView.setText(String.valueOf(mValue));
			}
		} else {
			mMarkerView.setText("");
		}
		
		// Here the marker is hidden only when the value is exactly 0, whereas the player path
		// hides it at 0 or below.
		if (mValue == 0) {
			mMarkerView.setVisibility(View.INVISIBLE);
			mMarkerView.setText("");
		} else {
			mMarkerView.setVisibility(View.VISIBLE);
		}
		
		int i = 0;
		// Each flagged card gets reveal(true). Only cards after the first, or a card whose letter
		// is "XX", are passed to the Dealer's dealCard.
		for (Card card : mCards) {
			if (card.shouldReveal()) {
				card.reveal(true);
				if (i > 0 || card.getLetter().equals("XX")) {
					Dealer.getInstance().dealCard((ImageView) mCardsView.getChildAt(i));
				}
				card.setShouldReveal(false);
			}
			i++;
		}
		// The pop or bounce runs only when a value is showing.
		if (mValue != 0) {
			checkForValueChanged();
		}
		
		mOldTotalPositions = mTotalPositions;
		
	}

	/**
	 * Adds a jitter value at index i with a fresh Random. The first card gets 0 to 6 and later
	 * cards get 0 to 5. A repeat of the previous card's value becomes 6, so neighbouring cards
	 * never match. Example: previous 3, draw 3, stored 6. The == on Integer works here because
	 * Integer.valueOf caches small values.
	 */
	public void setRandomOffset(int i) {
		Random rand = new Random();		
				
		if (i == 0) {
			mRandomOffsets.add(i, Integer.valueOf((rand.nextInt(7))));
		} else {
			mRandomOffsets.add(i, Integer.valueOf((rand.nextInt(6))));
			// Avoid two neighbouring cards sharing the same offset
			if (mRandomOffsets.get(i) == mRandomOffsets.get(i-1)) {
				mRandomOffsets.set(i, Integer.valueOf(6));
			}
		}
	}

	/**
	 * Appends the card and reveals it, with no random offset and no redraw.
	 */
	public void addCard(Card newCard) {
		mCards.add(newCard);
		newCard.reveal(true);
	}

	/**
	 * Cancels any pending update, drops all card views and cards, then removes every child of the
	 * seat layout. Clearing the marker also makes the next bounce step return.
	 */
	public void cleanup() {
		if (mUpdateTask != null) {
			mView.removeCallbacks(mUpdateTask);
			mUpdateTask = null;
		}
		mCardsView.removeAllViews();
		mCards.clear();
		mDealtNewCard = false;
		
		if (mMarkerView != null) {
			mMarkerView.setVisibility(View.INVISIBLE);
			mMarkerView = null;
		}
		mView.removeAllViews();
	}
	
	/**
	 * True when the results differ, unless both are blackjack variants. Example: "blackjack" to
	 * "blackjack-win" gives false, and "push" to "winner" gives true.
	 */
	public static boolean shouldAnimateResultChange(String oldResult, String newResult) {
		return !oldResult.equals(newResult) && !(isBlackjack(oldResult) && isBlackjack(newResult));
	}
	
	/**
	 * Matches any of the three blackjack result strings.
	 */
	public static boolean isBlackjack(String result) {
		return result.equals(Hand.RESULT_BLACKJACK) || result.equals(Hand.RESULT_BLACKJACK_WIN) || result.equals(Hand.RESULT_BLACKJACK_PUSH);
	}
	

}
