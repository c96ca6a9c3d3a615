/*
 * Draws one seat at the card table on Android and keeps it in step with the Player state it
 * extends. setView inflates a layout chosen by game mode and seat, then assignViews looks up the
 * child views and, in CardAce, places a chip stack on the game screen. Each notification posts
 * updateViews to a Handler, which resets the labels, overlays and timer views to hidden and then
 * shows the ones the current betting action, winner flag and emote call for. Cards, timer
 * animations and gift or star decorations are added by their own methods, and cleanup tears the
 * views down. Two static popups are shared by all seats and built from the Dealer's game screen
 * context.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerRendered extends Player implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Seat number that splits the table into left and right halves; CardAce seats below it get the
	 * left layout and left-side card margins.
	 */
	protected int mTableMidPosition = 5;
	/**
	 * Table position treated as the user's own seat, where the emote avatar is not scrolled or
	 * framed; setupViews sets 0 for CardAce and -1 for Blackjack.
	 */
	protected int mUserPosition = 0;
	protected ImageView mBlackOverlay;
	protected LinearLayout mAvatarFrame;
	protected View mCardLayer;
	protected ImageView mWhiteHighlight;
	protected TextView mHandleLabel;
	protected TextView mChipLabel;
	protected View mTimerBarView;
	/**
	 * The two static popups below are shared by every seat, so opening one seat's popup reuses the
	 * frame another seat opened.
	 */
	protected ViewGroup mTimerInitialFrame;
	protected ImageView mChicletBackground;
	protected ImageView mTimerBackground;
	protected ImageView mTimerMask;
	protected RelativeLayout mChiclet;
	protected TextView mCashLabel;
	protected ImageView mDecorations;
	protected ImageView mHandView;
	protected ChipStack mChipStack;
	private static PopupWindow mSharedPopupMainFrame;
	private static PopupBuyGift mSharedPopupBuyGift;
	protected ScrollView mAvatarView;
	protected View mRedAvatarFrame;
	protected View mGreenAvatarFrame;
	/**
	 * Filled by updateViews from the table on each refresh and used by dealCard to pick card
	 * margins, so it can lag behind mPosition until the first update.
	 */
	protected int mTablePosition;
	protected boolean mHasShownJoinedMessage;
	protected RelativeLayout mStarView;
	protected RelativeLayout mGiftView;
	protected int mGift;
	/**
	 * Set by addDecorations when a new batch arrives and cleared once a current decoration is
	 * found in the batch or attachDecoration replaces it.
	 */
	protected boolean mOldGiftShouldBeRemoved;
	protected boolean mOldStarShouldBeRemoved;
	/**
	 * Values of winnings, bet and insurance from the last loadState, so doChipMovements can
	 * measure the change since then.
	 */
	protected int mOldWinnings;
	protected int mOldBet;
	protected int mOldInsurance;
	protected TextView mActionLabel;
	protected TextView mWinnerActionLabel;
	protected ImageView mDealerButton;
	protected TextView mFoldLabel;
	/**
	 * True while the winner blink loop has a delayed step pending; it keeps a second loop from
	 * starting.
	 */
	protected boolean mWinnerActionBackgroundAnimating;
	protected ImageView mWinnerGameName;
	protected ChipStack mInsuranceChipStack;
	protected ImageView mSmallCardTop;
	
	public PlayerRendered()
	{
		
	}
	
	public PlayerRendered(Character aCharacter)
	{
		super(aCharacter);
	}
	
	/**
	 * Creates the shared frame lazily on first use; it needs Dealer.getInstance() and its game
	 * screen to be non-null.
	 */
	public static PopupWindow getSharedPopup()
	{
		if (mSharedPopupMainFrame == null)
		{
			createPopupMainFrame();
		}

		return mSharedPopupMainFrame;
	}
	
	public static void createPopupMainFrame()
	{
		mSharedPopupMainFrame = new PopupWindow(Dealer.getInstance().getGameScreen().getContext());
	}
	
	/**
	 * Each call wraps the same shared PopupWindow in a new PopupPlayerInfo and fills it from
	 * aPlayer.
	 */
	public static void showPopupPlayerInfo(Player aPlayer)
	{
		if (mSharedPopupMainFrame == null)
		{
			createPopupMainFrame();
		}
		
		PopupPlayerInfo aPopup = new PopupPlayerInfo(mSharedPopupMainFrame);
		aPopup.updateWithPlayer(aPlayer);
	}
	
	/**
	 * Creates the frame if none exists yet, so dismiss is never called on null.
	 */
	public static void hidePopupPlayerInfo()
	{
		if (mSharedPopupMainFrame == null)
		{
			createPopupMainFrame();
		}
		
		mSharedPopupMainFrame.dismiss();
	}
	
	public static void showPopupBuyGift(Player aPlayer)
	{
		// Every call replaces the shared PopupBuyGift with a new one built from the current game
		// screen, once the one before is closed.
		if (mSharedPopupBuyGift != null && mSharedPopupBuyGift.isShowing())
		{
			mSharedPopupBuyGift.dismiss();
		}
		createPopupBuyGift();
		
		mSharedPopupBuyGift.updateWithPlayer(aPlayer);
		mSharedPopupBuyGift.show();
	}
	
	public static void createPopupBuyGift()
	{
		mSharedPopupBuyGift = new PopupBuyGift(Dealer.getInstance().getGameScreen().getContext());
	}
	
	/**
	 * Does nothing when no buy-gift popup has been built yet.
	 */
	public static void hidePopupBuyGift()
	{
		if (mSharedPopupBuyGift != null)
		{
			mSharedPopupBuyGift.dismiss();
		}
	}
	
	/**
	 * The base view must be set first because setupViews inflates into mView.
	 */
	public void setView(RelativeLayout aView)
	{
		super.setView(aView);
		setupViews();
	}
	
	@SuppressWarnings("deprecation")
	public void setupViews()
	{
		mView.setOnClickListener(this);
		LayoutInflater inflater = (LayoutInflater) mView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Blackjack uses -1 as the user position, so every seat at index 0 or above shows its
		// emote avatar.
		if (Ace.isBlackjack())
		{
			mTableMidPosition = 5;
			mUserPosition = -1;
			inflater.inflate(R.layout.player_rendered_blackjack, mView, true);
		}
		else if (Ace.isCardAce())
		{
			mTableMidPosition = 5;
			mUserPosition = 0;
			// CardAce seats 0 to 4 use the left layout and seats 5 and up use the right one, which
			// mirrors the player block on each side of the table.
			if (mPosition < mTableMidPosition)
			{
				inflater.inflate(R.layout.player_rendered_cardace_left, mView, true);
			}
			else
			{
				inflater.inflate(R.layout.player_rendered_cardace_right, mView, true);
			}
		}
		assignViews();
	}
	
	public void assignViews()
	{
		// Without a Dealer or game screen nothing is looked up, so every view field stays null and
		// later calls on them would fail.
		if (Dealer.getInstance() == null || Dealer.getInstance().getGameScreen() == null)
		{
			return;
		}
		
		mWhiteHighlight = (ImageView)mView.findViewById(R.id.player_whitehighlight);
		mChicletBackground = (ImageView) mView.findViewById(R.id.player_chicletbackground);	
		mCashLabel = ((TextView) mView.findViewById(R.id.player_cashlabel));
		if (mCashLabel != null)
		{
			mCashLabel.setText(Util.dollarsAsMediumString(mCash));
		}
		mHandleLabel = ((TextView) mView.findViewById(R.id.player_handlelabel));
		
		if (Ace.isCardAce() || Ace.isWordAce())
		{
			mActionLabel = ((TextView) mView.findViewById(R.id.player_actionlabel));
			mWinnerActionLabel = ((TextView) mView.findViewById(R.id.player_winneractionlabel));
			mWinnerGameName = (ImageView) mView.findViewById(R.id.player_winnergamename);
			mSmallCardTop = (ImageView) mView.findViewById(R.id.player_small_card_top);
			if (mPosition == 0)
			{
				// This is the user, the dealer chip is already on the screen. We can get it from the Dealer gamescreen:
				mDealerButton = (ImageView) Dealer.getInstance().getGameScreen().findViewById(R.id.playeruser_dealerchip); 
			}
			else
			{
				mDealerButton = (ImageView) mView.findViewById(R.id.player_dealerchip);		
			}
			mFoldLabel = ((TextView) mView.findViewById(R.id.player_foldlabel));
		}
		mTimerBackground = (ImageView) mView.findViewById(R.id.player_timerbackground);	
		mTimerBarView = mView.findViewById(R.id.player_timerbar);	
		mTimerMask = (ImageView) mView.findViewById(R.id.player_timermask);		
		mBlackOverlay = (ImageView) mView.findViewById(R.id.player_blackoverlay);
		// Uses the integer alpha scale of 0 to 255, so 127 makes the overlay about half
		// transparent; it stays hidden until a fold or inactive state shows it.
		mBlackOverlay.setAlpha(127);
		mBlackOverlay.setVisibility(View.INVISIBLE);
		mRedAvatarFrame = mView.findViewById(R.id.player_redavatarframe);
		mRedAvatarFrame.setVisibility(View.INVISIBLE);
		mGreenAvatarFrame = mView.findViewById(R.id.player_greenavatarframe);
		mGreenAvatarFrame.setVisibility(View.INVISIBLE);
		mAvatarView = (ScrollView) mView.findViewById(R.id.player_avatarview);
		mAvatarFrame = (LinearLayout) mAvatarView.findViewById(R.id.player_avatarframe);
		
		// Avatars are built only once, only with a character, and for the user's own character
		// only in Blackjack.
		if (mCharacter != null && mAvatarFrame.getChildCount() == 0 && (Ace.isBlackjack() || !mIsUserCharacter))
		{
			LinearLayout.LayoutParams linlayout = new LinearLayout.LayoutParams(Util.dpAsPx(48), Util.dpAsPx(32));
			setupAvatars(linlayout);
			
			// Posted so the scroll runs after layout; 32dp is one avatar row, so the middle of the
			// three stacked images is shown first.
			mAvatarView.post(new Runnable() {
				@Override
				public void run() 
				{
					mAvatarView.scrollTo(0, Util.dpAsPx(32));
				}
			});
		}
		
		mView.setOnClickListener(this);
		mAvatarView.setOnTouchListener(this);
		mStarView = (RelativeLayout) mView.findViewById(R.id.player_starview);
		mGiftView = (RelativeLayout) mView.findViewById(R.id.player_giftview);
		if (Ace.isCardAce())
		{
			// The chip stack goes on the game screen, not inside this seat's view, so it is placed
			// with rules relative to mView's id and must have the game screen as a RelativeLayout.
			RelativeLayout aGameScreenLayout = (RelativeLayout) Dealer.getInstance().getGameScreen();
			mChipStack = new ChipStack(mView.getContext());
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(Util.dpAsPx(13), Util.dpAsPx(95));
			// Each seat gets a 13 by 95 dp stack on the side facing the table centre, for example
			// seat 1 sits right of the view 35dp up from its bottom; any seat outside 0 to 8 gets
			// no rules and lands at the game screen's top left.
			switch(mPosition)
			{
				case 0:
				{
					layout.addRule(RelativeLayout.ABOVE,mView.getId());
					layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
					layout.setMargins(0, 0, 0,0);
				}
				break;
				case 1:
				{
					layout.addRule(RelativeLayout.ALIGN_BOTTOM,mView.getId());
					layout.addRule(RelativeLayout.RIGHT_OF,mView.getId());
					layout.setMargins(0, 0, 0, Util.dpAsPx(35));
				}	
				break;
				case 2:
				case 3:
				{
					layout.addRule(RelativeLayout.ALIGN_BOTTOM,mView.getId());
					layout.addRule(RelativeLayout.RIGHT_OF,mView.getId());
					layout.setMargins(0, 0, 0,Util.dpAsPx(5));
				}
				break;
				case 4:
				{
					layout.addRule(RelativeLayout.ALIGN_TOP,mView.getId());
					layout.addRule(RelativeLayout.ALIGN_RIGHT,mView.getId());
					layout.setMargins(0, Util.dpAsPx(2), Util.dpAsPx(10),0);
				}
				break;
				case 5:
				{
					layout.addRule(RelativeLayout.ALIGN_TOP,mView.getId());
					layout.addRule(RelativeLayout.ALIGN_LEFT,mView.getId());
					layout.setMargins(Util.dpAsPx(10), Util.dpAsPx(2), 0,0);
				}	
				break;
				case 6:
				case 7:
				{
					layout.addRule(RelativeLayout.ALIGN_BOTTOM,mView.getId());
					layout.addRule(RelativeLayout.LEFT_OF,mView.getId());
					layout.setMargins(0, 0, 0,Util.dpAsPx(5));
				}	
				break;
				case 8:
				{
					layout.addRule(RelativeLayout.ALIGN_BOTTOM,mView.getId());
					layout.addRule(RelativeLayout.LEFT_OF,mView.getId());
					layout.setMargins(0, 0, 0,Util.dpAsPx(35));
				}
				break;
				default:

					break;
			}
			aGameScreenLayout.addView(mChipStack,layout);
			// The insurance stack is a child of this seat's view, unlike mChipStack, so removeView
			// and cleanup clear it along with the other children.
			mInsuranceChipStack = new ChipStack(mView.getContext());
			mView.addView(mInsuranceChipStack);
		}
		else if (Ace.isBlackjack())
		{
			
		}
	}
	
	/**
	 * Adds three 48 by 32 dp images in the order negative, neutral, positive, so scroll offsets of
	 * 0, 32 and 64 dp select them; each falls back to a bundled drawable when the character has no
	 * image for that mood.
	 */
	public void setupAvatars(LinearLayout.LayoutParams linlayout)
	{
		AsyncImage avatar = null;
		if (mCharacter == null)
		{
			avatar = null;
		}
		else
		{
			avatar = mCharacter.getAvatarNeg();
		}
			
		ImageView avatarView = new ImageView(mAvatarFrame.getContext());
		if (avatar != null)
		{
			// The async image fills the ImageView itself when it arrives, so the view is added
			// empty here.
			avatar.registerForUpdate(avatarView);
		}
		else
		{
			avatarView.setImageResource(R.drawable.avatar_negative);
		}
		mAvatarFrame.addView(avatarView, linlayout);
		
		if (mCharacter == null)
		{
			avatar = null;
		}
		else
		{
			avatar = mCharacter.getAvatarNeutral();
		}
			
		avatarView = new ImageView(mAvatarFrame.getContext());
		if (avatar != null)
		{
			avatar.registerForUpdate(avatarView);
		}
		else
		{
			avatarView.setImageResource(R.drawable.avatar_default);
		}
		mAvatarFrame.addView(avatarView, linlayout);
		
		
		if (mCharacter == null)
		{
			avatar = null;
		}
		else
		{
			avatar = mCharacter.getAvatarPos();
		}
			
		
		avatarView = new ImageView(mAvatarFrame.getContext());
		if (avatar != null)
		{
			avatar.registerForUpdate(avatarView);
		}
		else
		{
			avatarView.setImageResource(R.drawable.avatar_positive);
		}
		mAvatarFrame.addView(avatarView, linlayout);
	}
	
	/**
	 * Child views are cleared before the base class releases mView.
	 */
	public void removeView()
	{
		mAvatarFrame.removeAllViews();
		mView.removeAllViews();
		super.removeView();
	}
	
	/**
	 * The intent's contents are ignored; every notification triggers a full refresh.
	 */
	public void receivedNotification(Intent aIntent)
	{
		update();
	}
	
	/**
	 * A new Handler binds to the calling thread's Looper, so this must run on a thread that has
	 * one, normally the UI thread; the refresh then happens on a later pass of that loop.
	 */
	public void update()
	{
		Handler updateHandler = new Handler();
		
		Runnable updateRunnable = new Runnable()
		{
			public void run()
			{
				updateViews();
			}
		};
		
		updateHandler.post(updateRunnable);
	}
	
	public void updateViews()
	{
		if (mTable != null)
		{
			// A negative result means the player is not seated, which skips the chip-label lookup
			// below.
			mTablePosition = mTable.positionOfPlayer(this);
			
			if (Ace.isBlackjack() && mChipLabel == null && mTablePosition >= 0)
			{
				// Looked up once and cached; the label belongs to the game screen and is picked by
				// seat index from CHIP_LABEL_ID.
				mChipLabel = (TextView) Dealer.getInstance().getGameScreen().findViewById(Player.CHIP_LABEL_ID[mTablePosition]);
			}
			
			if (mTablePosition != mUserPosition && !mIsUserCharacter)
			{
				// Show red or green Avatar
				mAvatarView.post(new Runnable() {
					
					@Override
					public void run() 
					{
						mAvatarView.smoothScrollTo(0, Util.dpAsPx(32) * mEmote);
					}
				});
				
				if (mEmote == EMOTE_POSITIVE)
				{
					mRedAvatarFrame.setVisibility(View.INVISIBLE);
					mGreenAvatarFrame.setVisibility(View.VISIBLE);
				}
				else if (mEmote == EMOTE_NEUTRAL)
				{
					mRedAvatarFrame.setVisibility(View.INVISIBLE);
					mGreenAvatarFrame.setVisibility(View.INVISIBLE);
				}
				else if (mEmote == EMOTE_NEGATIVE)
				{
					mRedAvatarFrame.setVisibility(View.VISIBLE);
					mGreenAvatarFrame.setVisibility(View.INVISIBLE);
				}
			}
			
			if (mCharacter != null)
			{
				mHandleLabel.setText(mCharacter.getHandle());
				if (mAvatarFrame.getChildCount() == 0 && (Ace.isBlackjack() || !mIsUserCharacter))
				{
					LinearLayout.LayoutParams linlayout = new LinearLayout.LayoutParams(Util.dpAsPx(48), Util.dpAsPx(32));
					setupAvatars(linlayout);
					mAvatarView.post(new Runnable() {
						@Override
						public void run() 
						{
							mAvatarView.scrollTo(0, Util.dpAsPx(32));
						}
					});
					
				}
			}
			else
			{
				mHandleLabel.setText("???");
			}

			// Everything is hidden first and then shown again per state below, so no label or
			// timer view left over from the previous action stays visible.
			mHandleLabel.setVisibility(View.INVISIBLE);
			mTimerBackground.setVisibility(View.INVISIBLE);	
			mTimerBarView.setVisibility(View.INVISIBLE);	
			mTimerMask.setVisibility(View.INVISIBLE);	
			
			mBlackOverlay.setVisibility(View.INVISIBLE);
			mWhiteHighlight.setVisibility(View.INVISIBLE);

			if (Ace.isCardAce() || Ace.isWordAce())
			{
				mActionLabel.setVisibility(View.VISIBLE);
				mWinnerActionLabel.setVisibility(View.INVISIBLE);
				mWinnerGameName.setVisibility(View.INVISIBLE);
				mFoldLabel.setVisibility(View.INVISIBLE);
				mSmallCardTop.setVisibility(View.VISIBLE);
				
				mDealerButton.setVisibility(View.INVISIBLE);
				// Other players' hole cards stay hidden except while they show a word or an
				// invalid word; the user's own cards are left alone.
				if (mBettingAction != Betting.ACTION_SHOW_WORD && mBettingAction != Betting.ACTION_INVALID_WORD && mIsUserCharacter == false)
				{
					// Hide the hole cards
					if (mHoleCards != null && mHoleCards.size() > 0)
					{
						for (Card tmpCard:mHoleCards)
						{
							tmpCard.setVisibility(View.INVISIBLE);
						}
					}
				}
				if (mTablePosition == mTable.getDealerPosition())
				{
					// This player is the dealer, so show the dealer button
					mDealerButton.setVisibility(View.VISIBLE);
				}
				else
				{
					mDealerButton.setVisibility(View.INVISIBLE);
				}
				if (mCashLabel != null)
				{
					mCashLabel.setText("$" + mCash);
	
				}
				
				if (mBettingAction == Betting.ACTION_BLIND)
				{
					// The amount shown is the player's total bet for the round, not the size of
					// the latest raise or call.
					mActionLabel.setText("BLIND " + mTotalRoundBet);
				}
				else if (mBettingAction == Betting.ACTION_RAISE)
				{
					mActionLabel.setText("RAISE " + mTotalRoundBet);
				}
				else if (mBettingAction == Betting.ACTION_ALL_IN)
				{
					if (mTotalRoundBet > 0)
					{
						mActionLabel.setText("ALL IN " + mTotalRoundBet);
					}
					else
					{
						mActionLabel.setText("ALL IN");
					}
				}
				else if (mBettingAction == Betting.ACTION_CALL)
				{
					mActionLabel.setText("CALL " + mTotalRoundBet);
				}
				else if (mBettingAction == Betting.ACTION_CHECK)
				{
					mActionLabel.setText("CHECK");
				}
				else if (mBettingAction == Betting.ACTION_FOLD)
				{
					mActionLabel.setText("FOLD");
					// A fold dims the seat and swaps the action label for the fold label, hiding
					// the handle and small card as well.
					mBlackOverlay.setVisibility(View.VISIBLE);
					mFoldLabel.setVisibility(View.VISIBLE);
					mActionLabel.setVisibility(View.INVISIBLE);
					mHandleLabel.setVisibility(View.INVISIBLE);
					mSmallCardTop.setVisibility(View.INVISIBLE);
				}
				else if (mBettingAction == Betting.ACTION_THINKING)
				{	
					mWhiteHighlight.setVisibility(View.VISIBLE);
					mTimerBackground.setVisibility(View.VISIBLE);	
					mTimerBarView.setVisibility(View.VISIBLE);	
					mTimerMask.setVisibility(View.VISIBLE);	
					mActionLabel.setVisibility(View.INVISIBLE);
				}
				else if (mBettingAction == Betting.ACTION_SHOW_WORD)
				{
					// Winners show their locked word in the winner label: CardAce shows the plain
					// word and lights up the cards used, WordAce adds the word's value after it in
					// capitals.
					if (mIsWinner)
					{
						mWhiteHighlight.setVisibility(View.VISIBLE);
						mActionLabel.setVisibility(View.INVISIBLE);
						
						if (Ace.isCardAce())
						{
							mWinnerActionLabel.setText(mLockedWord);
							if (mUsedCards != null && mUsedCards.length() > 0)
							{
								mTable.showUsedCards(mUsedCards);
							}
						}
						else if (Ace.isWordAce())
						{
							mWinnerActionLabel.setText(mLockedWord.toUpperCase() + " " + Card.valueForWord(mLockedWord));
						}
						mWinnerActionLabel.setVisibility(View.VISIBLE);

						if (!mWinnerActionBackgroundAnimating)
						{
							animateWinnerActionBackground();
						}
						mSmallCardTop.setVisibility(View.INVISIBLE);
					}
					else if (Ace.isCardAce())
					{
						mActionLabel.setText("");
						mHandleLabel.setVisibility(View.VISIBLE);
						mActionLabel.setVisibility(View.INVISIBLE);
					}
					else if (Ace.isWordAce())
					{
						mActionLabel.setText(mLockedWord.toUpperCase() + " " + Card.valueForWord(mLockedWord));
						mSmallCardTop.setVisibility(View.INVISIBLE);
					}
					
				}
				else if (mBettingAction == Betting.ACTION_INVALID_WORD)
				{
					mActionLabel.setText(mLockedWord.toUpperCase() + " " + Card.valueForWord(mLockedWord));
					mSmallCardTop.setVisibility(View.INVISIBLE);
				}
				else if (mBettingAction == Betting.ACTION_NONE)
				{
					mHandleLabel.setVisibility(View.VISIBLE);
					mActionLabel.setVisibility(View.INVISIBLE);
				}
				
				// Covers winners in every other state, such as at showdown without a word, with
				// the generic text instead of a word.
				if (mIsWinner && (mBettingAction != Betting.ACTION_SHOW_WORD))
				{
					mWhiteHighlight.setVisibility(View.VISIBLE);
					mActionLabel.setVisibility(View.INVISIBLE);
					
					mWinnerActionLabel.setText("Winner!");
					mWinnerActionLabel.setVisibility(View.VISIBLE);
					if (!mWinnerActionBackgroundAnimating)
					{
						animateWinnerActionBackground();
					}
				}
				
				// Stop the timer bar once any label is shown
				if (mFoldLabel.getVisibility() ==  View.VISIBLE || mActionLabel.getVisibility() ==  View.VISIBLE || mWinnerActionLabel.getVisibility() ==  View.VISIBLE || mHandleLabel.getVisibility() ==  View.VISIBLE)
				{
					mTimerBarView.clearAnimation();
				}
			}
			else if (Ace.isBlackjack())
			{
				if (mCashLabel != null)
				{
					mCashLabel.setText(Util.dollarsAsMediumString(mCash));
				}
				if (mBettingAction == Betting.ACTION_THINKING)
				{	
					mWhiteHighlight.setVisibility(View.VISIBLE);
					mTimerBackground.setVisibility(View.VISIBLE);	
					mTimerBarView.setVisibility(View.VISIBLE);	
					mTimerMask.setVisibility(View.VISIBLE);	
				}
				else
				{
					mHandleLabel.setVisibility(View.VISIBLE);
					// In Blackjack the timer animation is detached instead of cleared once the
					// player stops thinking.
					if (mTimerBarView.getAnimation() != null)
					{
						mTimerBarView.setAnimation(null);
					}
				}
			}
			
			// Runs after the action branches so an inactive player is always dimmed, whatever
			// their last action was.
			if (!mIsActive)
			{
				mBlackOverlay.setVisibility(View.VISIBLE);
				if (Ace.isCardAce() || Ace.isWordAce())
				{
					mSmallCardTop.setVisibility(View.INVISIBLE);
				}
			}

			if (Ace.isCardAce())
			{
				// The chip sound plays only when the bet grows on a visible stack; for example a
				// stack at 20 with a round bet of 50 plays it, while a bet that drops to 0 at a
				// new round does not.
				if (mTotalRoundBet > 0 && mChipStack != null && mChipStack.getVisibility() == View.VISIBLE && mTotalRoundBet > mChipStack.getValue())
				{
					SoundEngine.getInstance().play("chips", 500);
				}
				mChipStack.setValue(mTotalRoundBet);
			}
			// A player no longer seated (negative position) has no chip label to show.
			if (Ace.isBlackjack() && mChipLabel != null)
			{
				// Bet and insurance are shown as one figure, for example 100 plus 50 gives
				// intAsShortString(150); a total of 0 blanks the label.
				if (mTotalRoundBet + mInsurance > 0)
				{
					mChipLabel.setText(Util.intAsShortString(mTotalRoundBet + mInsurance));
				}
				else
				{
					mChipLabel.setText("");
				}
			}

			// This is where to check if the "Player has joined the table" thing must be announced
			if (!mHasShownJoinedMessage && mCharacter != null && mCharacter.getCharacterID() != null && Dealer.getInstance() != null)
			{
				Dealer.getInstance().doPlayerJoined(mCharacter.getCharacterID());
				mHasShownJoinedMessage = true;
			}
	    }
	}
	
	/**
	 * Toggles the winner game-name image once a second; the loop stops itself on the first step
	 * after mIsWinner turns false.
	 */
	private void animateWinnerActionBackground()
	{
		if (mIsWinner && !mWinnerActionBackgroundAnimating)
		{
			mWinnerActionBackgroundAnimating = true;
			mWinnerGameName.setVisibility(mWinnerGameName.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			// The callback clears the flag before restarting, so the guard above admits the next
			// step.
			mWinnerGameName.postDelayed(new Runnable() {
				public void run() {
					animateWinnerActionBackgroundEnded();

				};
			}, 1000);
		}
	}
	
	private void animateWinnerActionBackgroundEnded()
	{
		mWinnerActionBackgroundAnimating = false;
		animateWinnerActionBackground();
	}
	
	/**
	 * The duration is in seconds, so 15 gives a 15000 ms bar; fill-after holds the bar's final
	 * frame once the time runs out.
	 */
	public void doBetWithDuration(int aDuration)
	{
		super.doBetWithDuration(aDuration);	
		Animation progressAnimation = AnimationUtils.loadAnimation(mView.getContext(), R.anim.timerprogress);	
		progressAnimation.setDuration(aDuration * 1000);	
		progressAnimation.setFillEnabled(true);	
		progressAnimation.setFillBefore(false);	
		progressAnimation.setFillAfter(true);	
		mTimerBarView.startAnimation(progressAnimation);	
		// The bar is left hidden here; updateViews shows it when the action is THINKING.
		mTimerBarView.setVisibility(View.INVISIBLE);			
	}	
	
	public void doBJActionWithDuration(int aDuration)	
	{		
		super.doBJActionWithDuration(aDuration);		
		Animation progressAnimation = AnimationUtils.loadAnimation(mView.getContext(), R.anim.timerprogress);	
		progressAnimation.setDuration(aDuration * 1000);	
		progressAnimation.setFillEnabled(true);	
		progressAnimation.setFillBefore(false);	
		progressAnimation.setFillAfter(true);	
		mTimerBarView.startAnimation(progressAnimation);	
		mTimerBarView.setVisibility(View.INVISIBLE);		
	}	
	
	/**
	 * Blackjack seats draw no hole cards here, and any card past the second is ignored.
	 */
	public void dealCard(Card aCard)
	{
		if (Ace.isBlackjack())
		{
			return;
		}
		if (mHoleCards.size() < 2)
		{
			int cropHeight = Util.dpAsPx(30);
			// Seat cards are for show only, so they do not react to touch.
			aCard.setUserInteractionEnabled(false);
			mHoleCards.add(aCard);
			RelativeLayout.LayoutParams cardLayout = new RelativeLayout.LayoutParams(Util.dpAsPx(40), Util.dpAsPx(56));
			cardLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			cardLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			// In CardAce the second card sits 15dp further right with an 11 degree tilt and a 31dp
			// crop instead of 30dp, which fans the pair; right-side seats shift both cards 25dp to
			// the left.
			if (Ace.isCardAce())
			{
				if (mTablePosition < mTableMidPosition)
				{
					if (mHoleCards.size() == 1)
					{
						cardLayout.setMargins(Util.dpAsPx(30), Util.dpAsPx(33), 0, 0);
					}
					else
					{
						cardLayout.setMargins(Util.dpAsPx(45), Util.dpAsPx(32), 0, 0);
						cropHeight = Util.dpAsPx(31);
						aCard.setRotationAngle(11);
					}
				}
				else
				{
					if (mHoleCards.size() == 1)
					{
						cardLayout.setMargins(Util.dpAsPx(5), Util.dpAsPx(33), 0, 0);
					}
					else
					{
						cardLayout.setMargins(Util.dpAsPx(30), Util.dpAsPx(32), 0, 0);
						cropHeight = Util.dpAsPx(31);
						aCard.setRotationAngle(11);
					}
				}
			}
			else
			{
				// Other modes use a 20 by 28 dp card with no alignment rules or margins, so it is
				// drawn at the seat's top left.
				cardLayout = new RelativeLayout.LayoutParams(Util.dpAsPx(20), Util.dpAsPx(28));
			}
			mView.addView(aCard,cardLayout);
			// Cards arrive face down and hidden; doShowWord or updateViews decides when they
			// appear.
			aCard.setVisibility(View.INVISIBLE);
			aCard.setCropHeight(cropHeight);
		}
	}
	
	public void doShowWord()
	{
		if (Ace.isCardAce())
		{
			// CardAce reveals only a full pair of hole cards, while WordAce reveals however many
			// were dealt.
			if (mHoleCards.size() == 2)
			{
				Iterator<Card> iterator = mHoleCards.iterator();
				while (iterator.hasNext())
				{
					Card tmpCard = iterator.next();
					tmpCard.setVisibility(View.VISIBLE);
					tmpCard.reveal(true);
				}
			}
		}
		else if (Ace.isWordAce())
		{
			Iterator<Card> iterator = mHoleCards.iterator();
			while (iterator.hasNext())
			{
				Card tmpCard = iterator.next();
				tmpCard.setVisibility(View.VISIBLE);
				tmpCard.reveal(true);
			}
		}
	}

	
	public void touchesEnded(Set<Integer> touches,MotionEvent event)
	{
		// Empty seats open no popup; otherwise the popup is posted to the view's queue instead of
		// being shown inside the touch handling.
		if (!mIsEmpty)
		{
			mView.post(new Runnable() {
				@Override
				public void run() 
				{
					showPopupPlayerInfo(PlayerRendered.this);
				}
			});
		}
	}
	public void moveChips(int aWinningsBet, Point aFrom, Point aTo)
	{

	}
	
	/**
	 * Chip movements are measured only after the base class has loaded the new state.
	 */
	public void loadState(JSONObject aStateDict)
	{
		super.loadState(aStateDict);
		doChipMovements();
	}
	
	public void doChipMovements()
	{

		int deltaWinnings = mWinnings - mOldWinnings;
		int deltaBet = mTotalRoundBet - mOldBet;
		int deltaInsurance = mInsurance - mOldInsurance;

		// Validate Movements
		if (deltaInsurance > 0)
		{
			deltaWinnings = deltaWinnings + deltaInsurance;
			deltaInsurance = 0;
		}
		if (deltaBet > 0)
		{
			deltaWinnings = deltaWinnings + deltaBet;
			deltaBet = 0;
		}
		if (deltaInsurance < 0)
		{
			if (deltaWinnings >= -1*deltaInsurance)
			{
				deltaWinnings = deltaWinnings + deltaInsurance;
			}
		}
		if (deltaBet < 0)
		{
			if (deltaWinnings >= -1*deltaBet)
			{
				deltaWinnings = deltaWinnings + deltaBet;
			}
		}

		
		// The current values become the baseline for the next call, so the deltas above always
		// cover one loadState step.
		mOldWinnings = mWinnings;
		mOldBet = mTotalRoundBet;
		mOldInsurance = mInsurance;

	}

	
	/**
	 * Matches the server's decoration list against the gift and star already on display, comparing
	 * each entry's id only with the first child of each container.
	 */
	public void addDecorations(JSONArray aDecorationsArray)
	{
		try
		{

			if (mGiftView == null || mStarView == null)
			{
				return;
			}
			if (aDecorationsArray == null || aDecorationsArray.length() == 0)
			{
				// There are not currently any decorations, so remove the current decorations
				if (mGiftView.getChildCount() > 1)
				{
					mGiftView.removeAllViews();
				}
				else if (mGiftView.getChildCount() == 1)
				{
					AlphaAnimation aFadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
					aFadeOutAnim.setDuration(2000);
					
					aFadeOutAnim.setAnimationListener(new GiftFadeOutAnimationListener((DecorationView)mGiftView.getChildAt(0)));
					mGiftView.getChildAt(0).startAnimation(aFadeOutAnim);
				}

				mStarView.removeAllViews();
			}
			else
			{
				// Both current decorations are marked for removal until an entry with the same id
				// shows they are still wanted.
				mOldGiftShouldBeRemoved = true;
				mOldStarShouldBeRemoved = true;
				ArrayList<JSONObject> newDecorations = new ArrayList<JSONObject>();
				int totalDecorations = aDecorationsArray.length();
				for(int iDecoration = 0;iDecoration < totalDecorations;iDecoration++)
				{
					
					JSONObject tmpDict = aDecorationsArray.getJSONObject(iDecoration);

					if (mGiftView.getChildCount() > 0 && ((DecorationView)mGiftView.getChildAt(0)).getDecorationID().equals(tmpDict.getString("id")))
					{
						mOldGiftShouldBeRemoved = false;
					}
					else if (mStarView.getChildCount() > 0 && ((DecorationView)mStarView.getChildAt(0)).getDecorationID().equals(tmpDict.getString("id")))
					{
						mOldStarShouldBeRemoved = false;
					}
					else
					{
						newDecorations.add(tmpDict);
					}
					
				}
				
				if (newDecorations.size() == 0)
				{
					// With nothing new to add, only the decorations no entry matched are removed,
					// the single gift again by fading.
					if (mGiftView.getChildCount() > 1 && mOldGiftShouldBeRemoved)
					{
						mGiftView.removeAllViews();
					}
					else if (mGiftView.getChildCount() == 1 && mOldGiftShouldBeRemoved)
					{
						AlphaAnimation aFadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
						aFadeOutAnim.setDuration(2000);
						
						aFadeOutAnim.setAnimationListener(new GiftFadeOutAnimationListener((DecorationView)mGiftView.getChildAt(0)));
						mGiftView.getChildAt(0).startAnimation(aFadeOutAnim);

					}
					if (mOldStarShouldBeRemoved)
					{
						mStarView.removeAllViews();
					}
				}
				else
				{

					Iterator<JSONObject> newDecorationsIterator = newDecorations.iterator();
					while(newDecorationsIterator.hasNext() == true)
					{
						JSONObject newDecor = newDecorationsIterator.next();
						
						// An entry with a non-null giverID clears the gift container at once so a
						// fresh gift replaces the old one.
						if (!newDecor.isNull("giverID"))
						{
							// This is a new gift
							mGiftView.removeAllViews();
							mOldGiftShouldBeRemoved = false;
						}

						// The view is created with a reference to this player and is not added to
						// any container here; attachDecoration is where decoration views are
						// added.
						new DecorationView(mView.getContext(),newDecor.getString("id"),this);	
					}
				}
			}
		}
		
		catch (JSONException aException)
		{
			aException.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Places a decoration by its "type" parameter: a gift fades in over 2 seconds while any single
	 * older gift fades out, and a star replaces the star container's contents at once.
	 */
	public void attachDecoration(DecorationView aDecorationView)
	{
		JSONObject params;
		try 
		{
			params = aDecorationView.getParams();
			if (params != null)
			{
				if (mOldGiftShouldBeRemoved && params.getString("type").equals("gift"))
				{
					mGiftView.removeAllViews();
					mOldGiftShouldBeRemoved = false;
				}
				// Any arriving decoration, gift or star, clears stars still marked for removal by
				// addDecorations.
				if (mOldStarShouldBeRemoved)
				{
					mStarView.removeAllViews();
					mOldStarShouldBeRemoved = false;
				}
				
				if (params.getString("type").equals("gift"))
				{
					mOldGiftShouldBeRemoved = false;
					if (mGiftView.getChildCount() > 1)
					{
						mGiftView.removeAllViews();
					}
					else if (mGiftView.getChildCount() > 0)
					{
						DecorationView existingGift = (DecorationView)mGiftView.getChildAt(0);

						AlphaAnimation aFadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
						aFadeOutAnim.setDuration(2000);
						
						aFadeOutAnim.setAnimationListener(new GiftFadeOutAnimationListener(existingGift));
						existingGift.startAnimation(aFadeOutAnim);
					}
					// The container is sized from the decoration's own width and height.
					mGiftView.addView(aDecorationView,new RelativeLayout.LayoutParams(aDecorationView.getContainerWidth(),aDecorationView.getContainerHeight()));
					aDecorationView.setVisibility(View.INVISIBLE);
					AlphaAnimation aFadeInAnim = new AlphaAnimation(0.0f, 1.0f);
					aFadeInAnim.setDuration(2000);
					aFadeInAnim.setFillEnabled(true);
					aFadeInAnim.setFillAfter(true);
					aDecorationView.startAnimation(aFadeInAnim);
				}
				else if (params.getString("type").equals("star"))
				{
					mStarView.removeAllViews();
					mStarView.addView(aDecorationView,new RelativeLayout.LayoutParams(aDecorationView.getContainerWidth(),aDecorationView.getContainerHeight()));
				}
			}
		} 
		catch (JSONException aException) 
		{

		}
		catch (Exception aException)
		{
			
		}
	
		return;
	}
	
	/**
	 * Only hides the star container; the gift container and all children are left as they are.
	 */
	public void removeDecorations()
	{
		mStarView.setVisibility(View.INVISIBLE);
	
	}
	
	@Override
	public void onClick(View aView) 
	{
		showPopupPlayerInfo(this);
	}

	@Override
	public boolean onTouch(View aView, MotionEvent aEvent) 
	{
		showPopupPlayerInfo(this);
		return true;
	}
	
	
	/**
	 * Each step checks for null because cleanup may run on a seat whose views were never assigned.
	 */
	public void cleanup()
	{
		super.cleanup();
		
		if (mTimerBarView != null)
		{
			mTimerBarView.clearAnimation();	
			mTimerBarView.setVisibility(View.INVISIBLE);	

    	}
		
		if (mAvatarView != null && mAvatarView.getChildCount() > 0)
		{
			// The scroll view's first child is the avatar LinearLayout, which is emptied before it
			// is detached itself.
			LinearLayout linearlayout = (LinearLayout) mAvatarView.getChildAt(0);
    		linearlayout.removeAllViews();
    		
    		mAvatarView.removeAllViews();
		}
		
		if (mView != null && mView.getChildCount() > 0)
		{
			mView.removeAllViews();
		}
		
		if (mChipStack != null)
		{
			mChipStack.removeAllViews();
		}
		
		// The shared frame is dropped only when it is showing, so the next getSharedPopup builds a
		// new one from the current game screen.
		if (mSharedPopupMainFrame != null && mSharedPopupMainFrame.isShowing() == true)
		{
			mSharedPopupMainFrame.dismiss();
			mSharedPopupMainFrame = null;
		}
		
	}

	/**
	 * Removes the faded gift from the gift container when its 2 second fade ends; a null view or
	 * an already empty container is left untouched.
	 */
	protected class GiftFadeOutAnimationListener implements Animation.AnimationListener
    {
    	DecorationView mViewToRemove;
    	
    	public GiftFadeOutAnimationListener(DecorationView aViewToRemove)
    	{
    		mViewToRemove = aViewToRemove;   		
    	}
    	public void onAnimationEnd(Animation aAnimation) 
    	{
    		if (mGiftView != null && mGiftView.getChildCount() > 0 && mViewToRemove != null)
			{
    			mGiftView.removeView(mViewToRemove);
			}
		}

		public void onAnimationRepeat(Animation aAnimation) 
		{

		}

		public void onAnimationStart(Animation aAnimation) 
		{

		}
    }
}
