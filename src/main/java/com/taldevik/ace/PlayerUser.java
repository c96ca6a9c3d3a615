/*
 * The local user's seat at the table: it extends the rendered player with turn handling for
 * blackjack and the card betting game, bet locks that act on the user's behalf, hole-card
 * placement and an avatar emote strip driven by touch gestures. One static instance is kept, set
 * by createCurrentUserPlayer and again by setupViews, and the static chiclet helpers act on it.
 * Each turn-start method shows HUD buttons and starts a turn sound, and the matching end method
 * hides the buttons and stops that sound. Fold, call and raise work out the additional round bet,
 * add it to the running totals, then report to the Dealer singleton through betEnded.
 */
package com.taldevik.ace;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PlayerUser extends PlayerRendered implements GestureDetector.OnGestureListener
{
	/**
	 * Set by createCurrentUserPlayer and overwritten by setupViews; hideChiclet and showChiclet do
	 * nothing while it is null.
	 */
	public static PlayerUser		mCurrentUserPlayer = null;
	
	/**
	 * Read by doRaise and passed to doRaiseWithAmount, which treats it as the bet level to reach,
	 * not as an increment.
	 */
	private int						mRaiseAmount;
	/**
	 * When set, doBetWithDuration folds as soon as the turn starts; cleared in betEnded and
	 * startNewHand.
	 */
	private boolean					mLockFold;
	/**
	 * When set and nothing is owed (current bet equals mTotalRoundBet), doBetWithDuration checks
	 * by calling doCall, which then adds zero.
	 */
	private boolean					mLockCheck;
	/**
	 * The enabled flags are only stored and returned here; startNewHand sets both to true.
	 */
	private boolean					mLockFoldEnabled;
	private boolean					mLockCheckEnabled;
	private TextView				mLockedWordLabel;
	private TextView				mLockedWordValueLabel;
	

	private View					mRack;
	private View					mRackTimerView;
	
	private GestureDetector			mGestureDetector;
	/**
	 * Avatar strip offsets are multiples of this dp value: scroll 0 shows the red emote, one
	 * height the neutral one and two heights the green one.
	 */
	private static final int		AVATAR_HEIGHT = Ace.isBlackjack() ? 32 : 56;
	
	public static PlayerUser getCurrentUserPlayer() { return mCurrentUserPlayer; }
	
	public static PlayerUser createCurrentUserPlayer()
	{
		// A second call logs the error but still replaces the existing instance.
		if (mCurrentUserPlayer != null) Log.e("blackjack", "PlayerUser::createCurrentUserPlayer - there is a preexisting user! This should not happen.");
		mCurrentUserPlayer = new PlayerUser(Character.getUserCharacter());
		return mCurrentUserPlayer;
	}
	
///////////////////////////////////////////////////////////////////////////////////////////
	public PlayerUser() 
	{
		super();
		mIsUserCharacter = true;
		mRaiseAmount = 0;
	}
	
	public PlayerUser(Character character)
	{
		super(character);
		mIsUserCharacter = true;
		mRaiseAmount = 0;
	}
///////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void doBJActionWithDuration(int duration) 
	{
		Log.v("blackjack", "PlayerUser::doBjActionWithDuration - start");
		super.doBJActionWithDuration(duration);
		BlackjackHud bjHud = (BlackjackHud) HudFactory.getInstance();
		bjHud.showActionButtons();
		SoundEngine.getInstance().turnStarted();
		// The second argument is half the duration times 1000, so a duration of 20 gives 10000;
		// bjActionEnded stops the same "turnend" key.
		SoundEngine.getInstance().play("turnend", duration * 1000 / 2);
		
		// The returned value is discarded.
		bjHud.getAutoAction();
	}
	
	@Override
	public void bjActionEnded() 
	{
		Log.v("blackjack", "PlayerUser::bjActionEnded");
		super.bjActionEnded();
		BlackjackHud bjHud = (BlackjackHud) HudFactory.getInstance();
		bjHud.hideActionButtons();
		bjHud.clearAutoAction();
		SoundEngine.getInstance().stop("turnend", 1000);
	}

	@Override
	public void doBetWithDuration(int duration)
	{		
		Log.d("blackjack", "PlayerUser::doBetWithDuration - Bet: " + mTable.positionOfPlayer(this) + " Start");
		
		// The base turn start and bet buttons are skipped only when the turn resolves itself: a
		// check lock with nothing owed, or a fold lock.
		if (!mLockCheck || mTable.getPot().getCurrentBet() != mTotalRoundBet)
		{
			if (!mLockFold)
			{
				super.doBetWithDuration(duration);
				HudFactory.getInstance().showBetButtonsAnimated(false);
			}
		}
		// Thinking is set after the base call so the following update shows this state.
		mBettingAction = Betting.ACTION_THINKING;
		update();
		
		HudFactory.getInstance().hideBetRaiseOverlays();
		
		SoundEngine.getInstance().turnStarted();
		// Unlike the blackjack turn, the duration is used directly, so 20000 gives 11500; betEnded
		// stops the same "turnEnd" key.
		SoundEngine.getInstance().play("turnEnd", duration - 8500);
		
		// The check lock wins over the fold lock: with both set and nothing owed the player calls
		// rather than folds.
		if ((mLockCheck) && (mTable.getPot().getCurrentBet() == mTotalRoundBet))
		{
			doCall();
		}
		else if (mLockFold)
		{
			doFold();
		}
		else
		{
			updateBetLockButtons();
		}
	}
	
	@Override
	public void betEnded()
	{
		Log.d("blackjack", "PlayerUser::betEnded - Bet: " + mTable.positionOfPlayer(this) + " End");
		
		HudFactory.getInstance().showWordButtonsAnimated(false);
		
		// Clearing both locks here makes them apply to a single betting turn only.
		mLockFold = false;
		mLockCheck = false;
		updateBetLockButtons();
		SoundEngine.getInstance().stop("turnEnd", 1000);
	}
	
	public void avatarChanged()
	{
		String emote = String.valueOf(mEmote);
		Dealer dealer = Dealer.getInstance();
		
		// Without a Dealer the method returns before uploading and before the frames are updated.
		if (null == dealer) return;
		dealer.uploadAceActivity(dealer.createAceActivityWithType("setemote", emote));
		
		// update the avatar frame ... 
		
		switch (mEmote)
		{
		// Emote values other than these three leave both frames as they were.
		case EMOTE_NEGATIVE: // red
			mRedAvatarFrame.setVisibility(View.VISIBLE);
			mGreenAvatarFrame.setVisibility(View.INVISIBLE);
			break;
		case EMOTE_NEUTRAL: // clear
			mRedAvatarFrame.setVisibility(View.INVISIBLE);
			mGreenAvatarFrame.setVisibility(View.INVISIBLE);
			break;
		case EMOTE_POSITIVE: // green
			mRedAvatarFrame.setVisibility(View.INVISIBLE);
			mGreenAvatarFrame.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void setupViews() 
	{
		LayoutInflater inflater = (LayoutInflater) mView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (Ace.isBlackjack())
			inflater.inflate(R.layout.player_rendered_blackjack, mView, true);
		else
			inflater.inflate(R.layout.player_rendered_cardace_user, mView, true);

		// The static user handle is taken over here as well, so the last seat whose views were set
		// up becomes the current user.
		mCurrentUserPlayer = this;
		
		assignViews();
		
		if (Ace.isBlackjack()) {
			mChicletBackground.setImageResource(R.drawable.bj_player_chiclet_cropped);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Moves the chiclet background 6dp left and 4dp down from its current position.
			layout.setMargins(mChicletBackground.getLeft() - Util.dpAsPx(6), mChicletBackground.getTop() + Util.dpAsPx(4), 0, 0);
			mView.updateViewLayout(mChicletBackground, layout);
		} else if (Ace.isCardAce()) {
			mSmallCardTop.setVisibility(View.INVISIBLE);

			if (Dealer.getInstance() != null && Dealer.getInstance().getGameScreen() != null)
			{
				// The cash label is replaced by the one on the game screen only when both the
				// dealer and its screen exist.
				mCashLabel = (TextView)((Dealer.getInstance().getGameScreen())).findViewById(R.id.playeruser_cashlabel);
			}

			LinearLayout.LayoutParams linlayout = new LinearLayout.LayoutParams(Util.dpAsPx(84), Util.dpAsPx(AVATAR_HEIGHT));
			setupAvatars(linlayout);
			
			// The scroll is posted so it runs after layout; starting at one avatar height shows
			// the neutral frame.
			mAvatarView.post(new Runnable() 
            {
                public void run() 
                {
                    mAvatarView.scrollTo(0, Util.dpAsPx(AVATAR_HEIGHT));
                }
            });

		} else if (Ace.isWordAce()) {
			mSmallCardTop.setVisibility(View.INVISIBLE);
		}
		
		Log.d("blackjack", "PlayerUser::setupViews - set up the avatars");
		
		// Touches on the avatar go to onTouch, which feeds this detector, which in turn calls the
		// gesture callbacks below.
		mGestureDetector = new GestureDetector(mView.getContext(), this);
		mAvatarView.setOnTouchListener(this);
	}
	
	@Override
	public void update()
	{
		if(Ace.isCardAce() == true)
		{		
			// In the card game the lock button images are refreshed before the base update.
			updateBetLockButtons();
		}
		
		super.update();
		if(Ace.isBlackjack() == true)
		{
			if(mChicletBackground != null)
			{
				mChicletBackground.setImageResource(R.drawable.bj_player_chiclet_cropped);
			}
			((BlackjackHud) BlackjackHud.getInstance()).setCashChanged();
		}
		else if (Ace.isCardAce() == true)
		{
			if(mWhiteHighlight != null)
			{
				mWhiteHighlight.setImageResource(R.drawable.the_player_topfield_highlight);
			}
			if(mChicletBackground != null)
			{
				mChicletBackground.setImageResource(R.drawable.the_player_topfield);
			}
		}
		else if(Ace.isWordAce() == true)
		{
		}		
	}
	
	@Override
	public void loadState(JSONObject gamestate)
	{	
		super.loadState(gamestate);
		
		if (Ace.isBlackjack())
		{
		    BlackjackHud bjHud = (BlackjackHud) HudFactory.getInstance();
		    // Action buttons are enabled only when the player is not waiting.
		    bjHud.updateActionButtons(mActionOptions, !mIsWaiting);
		    bjHud.showDefaultIfPossible();
		}	

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		return mGestureDetector.onTouchEvent(event);
	}

	public void setupHUD()
	{
		HudFactory.getInstance().showWordButtonsAnimated(false);
	}
	
	public void startNewRound() 
	{	
		if(Ace.isCardAce() == true)
		{
			updateBetLockButtons();
		}
	}
	
	@Override
	public void dealCard(Card card) 
	{
		// Blackjack ignores dealt cards here, and a third card or later is dropped.
		if (Ace.isBlackjack()) return;
		if (mHoleCards.size() >= 2) return;
	
		int cropHeight = 39;
		int top = Util.dpAsPx(cropHeight);
	
		mHoleCards.add(card);
	
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(Util.dpAsPx(40), Util.dpAsPx(56));
		
		if (Ace.isCardAce()) {
			// The second card sits at 95,53 dp with a 39dp crop; the first sits at 70,50 dp,
			// tilted to 349 degrees, with a 42dp crop. In the word game both keep the 39dp crop
			// and no margins.
			if (mHoleCards.size() == 2) {
				layout.setMargins(Util.dpAsPx(95), Util.dpAsPx(53), 0, 0);
			} else {
				layout.setMargins(Util.dpAsPx(70), Util.dpAsPx(50), 0, 0);
				cropHeight = 42;
				top = Util.dpAsPx(cropHeight);
				card.setRotationAngle(349);
			}
		} else if (Ace.isWordAce()) {
			 if (mHoleCards.size() == 2) {
				 
			 }
		}
		
		mView.addView(card, layout);
		card.setVisibility(View.VISIBLE);
		card.setCropHeight(top);
		card.reveal(true);
	}
	
	public void updateBetLockButtons()
	{
		if(Ace.isCardAce() == true)
		{
			CardAceHud hud = (CardAceHud) HudFactory.getInstance();
			hud.updateBetLockButtonImages();
		}
	}

	public void startNewHand() 
	{		
		// Locks reset to off and enabled, then the previous hole cards are cleaned up and the list
		// emptied, but only when a view exists.
		HudFactory.getInstance().startNewHand();
		if(Ace.isCardAce() == true)
		{

			setLockFold(false);
			setLockCheck(false);
			setLockFoldEnabled(true);
			setLockCheckEnabled(true);
			updateBetLockButtons();
		
			if (mHoleCards == null)
				mHoleCards = new ArrayList<Card>(2);
			
			if (mHoleCards != null && mHoleCards.size() > 0 && mView != null)
			{
				Iterator<Card> iter = mHoleCards.iterator();
				while (iter.hasNext())
				{
					Card c = iter.next();
					c.cleanup();
				}
				mHoleCards.clear();
			}
		}
	}

	public int getInitialRaise() 
	{
		return getMinRaise();
	}
	
	public void setLockFold(boolean lockFold) {
		mLockFold = lockFold;
	}
	

	public boolean lockFold() 
	{
		return mLockFold;
	}
	

	public void setLockCheck(boolean lockCheck) 
	{
		mLockCheck = lockCheck;
	}
	

	public boolean lockCheck() 
	{
		return mLockCheck;
	}

	public void setLockFoldEnabled(boolean lockFoldEnabled) {
		mLockFoldEnabled = lockFoldEnabled;
	}
	

	public boolean lockFoldEnabled() 
	{
		return mLockFoldEnabled;
	}
	

	public void setLockCheckEnabled(boolean lockCheckEnabled) {
		mLockCheckEnabled = lockCheckEnabled;
	}
	

	public boolean lockCheckEnabled() 
	{
		return mLockCheckEnabled;
	}
	
	public Table getTable() {
		return mTable;
	}
	
	public void doFold() {
		// -1 marks a fold and also lowers the round total by one, so a round total of 20 becomes
		// 19.
		mAdditionalRoundBet = -1;
		mTotalRoundBet += mAdditionalRoundBet;
		Dealer.getInstance().betEnded(this);
	}

	public void doCall() 
	{
		// Pays what is owed when cash covers it, else goes all in; e.g. current bet 50, round
		// total 20, cash 100 gives 30, but cash 10 gives 10. Without a pot it also goes all in.
		if((mTable.getPot() != null) && (mTable.getPot().getCurrentBet() <= (mTotalRoundBet + mCash)))
		{
			mAdditionalRoundBet = mTable.getPot().getCurrentBet() - mTotalRoundBet;
		}
		else
		{
			mAdditionalRoundBet = mCash;
		}
		mTotalRoundBet += mAdditionalRoundBet;
		mTotalHandBet += mAdditionalRoundBet;
		Dealer.getInstance().betEnded(this);
	}

	@Override
	public void doShowWord()
	{
		HudFactory.getInstance().showNoButtonsAnimated(false);
	}
	
	public void showRackRaise()
	{
		HudFactory.getInstance().showRaiseButtonsAnimated(false);
	}
	
	public void cancelRackRaise()
	{
		HudFactory.getInstance().showBetButtonsAnimated(false);
	}
	
	public void doRaise() {
		doRaiseWithAmount(mRaiseAmount);
	}
	
	public void doRaiseWithAmount(int raise)
	{
		// The argument is the target total: the test reduces to raise <= round total + cash and
		// the amount added is raise minus round total. E.g. current bet 50, raise 80, total 20,
		// cash 100 gives 60; with cash 40 it gives 40.
		int actualRaise = raise - mTable.getPot().getCurrentBet();

		if((mTable.getPot().getCurrentBet() + actualRaise)<= (mTotalRoundBet + mCash))
		{
			mAdditionalRoundBet = mTable.getPot().getCurrentBet() - mTotalRoundBet + actualRaise;
		}
		else
		{
			mAdditionalRoundBet = mCash;
		}
		mTotalRoundBet += mAdditionalRoundBet;
		mTotalHandBet += mAdditionalRoundBet;
		Dealer.getInstance().betEnded(this);
	}

	public int getRaiseAmount() {
		return mRaiseAmount;
	}

	public void setRaiseAmount(int raise) {
		mRaiseAmount = raise;
	}
	
	public static void hideChiclet()
	{		
		if (mCurrentUserPlayer != null)
		{
			mCurrentUserPlayer.mView.setVisibility(View.INVISIBLE);
		}
	}

	public static void showChiclet()
	{		
		if (mCurrentUserPlayer != null)
		{
			mCurrentUserPlayer.mView.setVisibility(View.VISIBLE);
		}
	}
	
	// AVATAR CHANGES

	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		// An upward fling (negative Y velocity) shows green, any other fling shows red; each one
		// posts its own revert to neutral and earlier reverts are not cancelled.
		if (velocityY < 0)
		{
			mAvatarView.smoothScrollTo(0, Util.dpAsPx(AVATAR_HEIGHT * 2));
			
			mEmote = EMOTE_POSITIVE; // green
			avatarChanged();
			
			mAvatarView.postDelayed(new Runnable()
			{
	
				@Override
				public void run() 
				{
					mAvatarView.smoothScrollTo(0, Util.dpAsPx(AVATAR_HEIGHT));
					mEmote = EMOTE_NEUTRAL; // clear
					avatarChanged();
				}			
			}, EMOTE_SHOW_DURATION * 1000); // 10 seconds
		}
		else
		{
			mAvatarView.smoothScrollTo(0, 0);
			mEmote = EMOTE_NEGATIVE; // red
			avatarChanged();
			
			mAvatarView.postDelayed(new Runnable()
			{
	
				@Override
				public void run() 
				{
					mAvatarView.smoothScrollTo(0, Util.dpAsPx(AVATAR_HEIGHT));
					mEmote = EMOTE_NEUTRAL; // clear
					avatarChanged();
				}			
			}, EMOTE_SHOW_DURATION * 1000); // 10 seconds

		}
		
		return false;
	}


	@Override
	public void onLongPress(MotionEvent e) {
		
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		boolean result = false;
		// Only a drag that began with a down event and is now moving is handled; the current
		// scroll offset picks the emote, not the drag distance.
		if (e1.getAction() == MotionEvent.ACTION_DOWN && e2.getAction() == MotionEvent.ACTION_MOVE)
		{
			// With a height of 56 the limits are 70dp for green and 42dp for red; with 32 they are
			// 40dp and 24dp. Between them it snaps back to neutral with no timer.
			if (mAvatarView.getScrollY() > Util.dpAsPx((int)Math.floor(AVATAR_HEIGHT * 1.25)))
			{
				mAvatarView.smoothScrollTo(0, Util.dpAsPx(AVATAR_HEIGHT * 2));
				mEmote = EMOTE_POSITIVE; // green
				avatarChanged();
				
				mAvatarView.postDelayed(new Runnable()
				{
		
					@Override
					public void run() 
					{
						mAvatarView.smoothScrollTo(0, Util.dpAsPx(AVATAR_HEIGHT));
						mEmote = EMOTE_NEUTRAL; // clear
						avatarChanged();
					}			
				}, EMOTE_SHOW_DURATION * 1000); // 10 seconds
			}
			else if (mAvatarView.getScrollY() < Util.dpAsPx((int)Math.floor(AVATAR_HEIGHT * .75)))
			{
				mAvatarView.smoothScrollTo(0, 0);
				mEmote = EMOTE_NEGATIVE; // red
				avatarChanged();
				
				mAvatarView.postDelayed(new Runnable()
				{
		
					@Override
					public void run() 
					{
						mAvatarView.smoothScrollTo(0, Util.dpAsPx(AVATAR_HEIGHT));
						mEmote = EMOTE_NEUTRAL; // clear
						avatarChanged();
					}			
				}, EMOTE_SHOW_DURATION * 1000); // 10 seconds
			}
			else
			{
				mAvatarView.smoothScrollTo(0, Util.dpAsPx(AVATAR_HEIGHT));
				mEmote = EMOTE_NEUTRAL; // clear
				avatarChanged();
			}
			
			
			// True marks the scroll as consumed for the gesture detector.
			result = true;
		}
		
		return result;
	}


	@Override
	public void onShowPress(MotionEvent e) 
	{
	}


	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		showPopupPlayerInfo(this);
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
	    // In blackjack a click on any view shows the info popup; otherwise only a click on the
	    // avatar view does.
	    if (Ace.isBlackjack() || (v.getId() == R.id.player_avatarview)) {
	        showPopupPlayerInfo(this);
	    }
	}
	
////////////////////////////////////////////////////////////////////////////////	
}
