/*
 * Shows a popup with another player's profile, built in two passes. The constructor inflates the
 * layout, binds the views, sizes the window and shows it at once. updateWithPlayer must run next:
 * it starts a character download, blanks the server-backed labels, and fills in the avatars,
 * recent awards and game-specific stats. When the download succeeds, PopupPlayerDownloadCallBack
 * calls doUpdate, which fills cash, level, device and popularity and sets the friend and self
 * button states. Both passes end in redrawRatingButtons. The rate and flag clicks run
 * updateWithPlayer again, which starts a fresh download.
 */
package com.taldevik.ace;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class PopupPlayerInfo implements View.OnClickListener {
	
	/**
    ================================================================================================================
    VARIABLES
    ================================================================================================================
    */
    
	private boolean 			mStillDownloading;
	
	/**
	 * Window that holds the inflated layout; the close button dismisses it and sets this to null.
	 */
	private PopupWindow			mParent;
	
	private ImageButton 		mCloseButton;
	private ImageButton 		mRateUpButton;
	/**
	 * These four views make up the rate-up cooldown display; they start hidden and
	 * redrawRatingButtons shows them while the cooldown is active.
	 */
	private ImageView 			mRateUpRatedImage;
	private LinearLayout		mRateUpInactiveOverlay;
	private ImageView			mRateUpLikeAgainText;
	private TextView			mRateUpCountdownTimer;
	private ImageButton			mRateDownButton;
	private Button				mAddFriendButton;
	private Button				mBuyGiftButton;
	
	private TextView			mFriendLabel;
	private ScrollView			mAvatarView;
	private LinearLayout		mAvatarGroup;
	private TextView			mHandleLabel;
	private TextView			mOnLabel;
	private TextView			mExperienceLabel;
	private TextView			mCashLabel;
	private RelativeLayout		mGameStatsPanel;
	/**
	 * Bound only in the card-ace layout, so it stays null in blackjack mode; the code that uses it
	 * checks the same Ace mode first.
	 */
	private RelativeLayout		mBestHandView;
	/**
	 * These two are bound only in the blackjack layout and stay null otherwise, which is why every
	 * use is guarded by Ace.isBlackjack().
	 */
	private TextView			mHandsPlayedLabel;
	private TextView			mWonOrBlackjacksLabel;
	private ImageView			mThumbsUpIcon;
	private TextView			mPopularityLabel;
	private ProgressBar 		mDownloadingSpinner;
	private TextView			mDownloadingLabel;
	private TextView 			mBestWordLabel;
	private TextView			mAvgScoreLabel;

	private LinearLayout		mRecentAwardsView;
	
	/**
	 * Set by updateWithPlayer; doUpdate, redrawRatingButtons and onClick all dereference it, so
	 * updateWithPlayer must be called before any of them.
	 */
	private Player				mPlayer;
		
    /**
    ================================================================================================================
    INTERFACE
    ================================================================================================================
    */

	public PopupPlayerInfo(PopupWindow popupWindow) {

		// Cache the parent
		mParent = popupWindow;

		// Grab a cached reference to the dealer
		Dealer dealer = Dealer.getInstance();

        // Create the layout
        LayoutInflater inflater = (LayoutInflater) dealer.getGameScreen().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the popup's size comes from setWidth and setHeight below
        // rather than from the layout root.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.popup_player_info, null, false);
        
        mCloseButton = (ImageButton)layout.findViewById(R.id.popup_player_close);
        mCloseButton.setOnClickListener(this);
        
        mRateUpButton = (ImageButton)layout.findViewById(R.id.popup_rate_button);
        mRateUpButton.setOnClickListener(this);
         
        mRateUpRatedImage = (ImageView)layout.findViewById(R.id.popup_rate_button_rated);
        mRateUpRatedImage.setVisibility(View.INVISIBLE);
 
        mRateUpInactiveOverlay = (LinearLayout)layout.findViewById(R.id.popup_rate_button_gradient);
        mRateUpInactiveOverlay.setVisibility(View.INVISIBLE);
       
        mRateUpLikeAgainText = (ImageView)layout.findViewById(R.id.popup_rate_likeagain_in); 
        mRateUpLikeAgainText.setVisibility(View.INVISIBLE);
  
        mRateUpCountdownTimer = (TextView)layout.findViewById(R.id.popup_rate_countdown_text);
        mRateUpCountdownTimer.setVisibility(View.INVISIBLE);

        mRateDownButton = (ImageButton)layout.findViewById(R.id.popup_flag_button);
        mRateDownButton.setOnClickListener(this);
        
        mAddFriendButton = (Button) layout.findViewById(R.id.popup_addfriend_button);
        mAddFriendButton.setOnClickListener(this);
        
        mBuyGiftButton = (Button) layout.findViewById(R.id.popup_buygift_button);
        mBuyGiftButton.setOnClickListener(this);

        mAvatarView = (ScrollView)layout.findViewById(R.id.popup_avatar_scrollview);
        mAvatarGroup = (LinearLayout)layout.findViewById(R.id.popup_avatar_group);
      
        mHandleLabel = (TextView)layout.findViewById(R.id.popup_player_handle);
        mOnLabel = (TextView)layout.findViewById(R.id.popup_playingon_value);
        mExperienceLabel = (TextView)layout.findViewById(R.id.popup_level_value);
        mCashLabel = (TextView)layout.findViewById(R.id.popup_cash_value);
        mPopularityLabel = (TextView)layout.findViewById(R.id.popup_rate_value);
        mThumbsUpIcon = (ImageView)layout.findViewById(R.id.popup_rate_icon);

        mGameStatsPanel = (RelativeLayout)layout.findViewById(R.id.popup_game_stats);

        // The game-specific stats layout is attached inside mGameStatsPanel, so the layout-wide
        // findViewById calls below can reach its children.
        if (Ace.isBlackjack()) {
	        inflater.inflate(R.layout.popup_player_info_box_blackjack,mGameStatsPanel,true);
	        mHandsPlayedLabel = (TextView) layout.findViewById(R.id.popup_handsplayed_value);
	        mWonOrBlackjacksLabel =  (TextView)layout.findViewById(R.id.popup_handswon_value);
        }
        else if (Ace.isCardAce()) {
        	inflater.inflate(R.layout.popup_player_info_box_cardace,mGameStatsPanel,true);
        	mBestHandView = (RelativeLayout)layout.findViewById(R.id.popup_besthand_view);
        }

        mFriendLabel = (TextView) layout.findViewById(R.id.popup_friend_label);

        mRecentAwardsView = (LinearLayout)layout.findViewById(R.id.popup_recentawards_container);
      
    	// Attach the layout to the window
		mParent.setContentView(layout);

		// Set some popup properties
		mParent.setWidth(Util.dpAsPx(239));
		// 239 by 220 dp, converted to pixels for the current screen density.
		mParent.setHeight(Util.dpAsPx(220));
		mParent.setOutsideTouchable(false);
		mParent.setBackgroundDrawable(null);
        mParent.setAnimationStyle(android.R.style.Animation_Dialog);
        
        // Show the window
        mParent.showAtLocation(Dealer.getInstance().getGameScreen(), Gravity.NO_GRAVITY, Util.dpAsPx(14), Util.dpAsPx(124));


	}
	
	public void updateWithPlayer(Player player) {
		mPlayer = player;
		
		Character character = mPlayer.getCharacter();
		Server server = Server.getInstance();
		// The result comes back through PopupPlayerDownloadCallBack, which calls doUpdate only on
		// success; until then the labels below stay blank so values from a previous player don't
		// linger.
		server.downloadCharacter(character, new PopupPlayerDownloadCallBack());
		mStillDownloading = true;
		
		// Clear the downloaded values until the download completes
		mCashLabel.setText("");
		mExperienceLabel.setText("");
		mOnLabel.setText("");
		mPopularityLabel.setText("");
		mThumbsUpIcon.setVisibility(View.INVISIBLE);
		
		mAvatarGroup.removeAllViews();
		// Each of the three avatar slots (negative, neutral, positive) is 84 by 56 dp, and a
		// bundled placeholder drawable fills any slot whose image is null.
		LinearLayout.LayoutParams linlayout = new LinearLayout.LayoutParams(Util.dpAsPx(84),Util.dpAsPx(56));
		AsyncImage avatar = character.getAvatarNeg();
		ImageView avatarView = new ImageView(mAvatarGroup.getContext());
		if (avatar != null) {
			avatar.registerForUpdate(avatarView);
		}
		else {
			avatarView.setImageResource(R.drawable.avatar_negative);
		}
		mAvatarGroup.addView(avatarView, linlayout);
		
		avatar = character.getAvatarNeutral();
		avatarView = new ImageView(mAvatarGroup.getContext());
		if (avatar != null) {
			avatar.registerForUpdate(avatarView);
		}
		else {
			avatarView.setImageResource(R.drawable.avatar_default);
		}			
		mAvatarGroup.addView(avatarView, linlayout);
		
		avatar = character.getAvatarPos();
		avatarView = new ImageView(mAvatarGroup.getContext());
		if (avatar != null) {
			avatar.registerForUpdate(avatarView);
		}
		else {
			avatarView.setImageResource(R.drawable.avatar_positive);
		}
		mAvatarGroup.addView(avatarView, linlayout);
		// The group is exactly three slots tall (3 × 56 dp), stacked inside the scroll view.
		mAvatarGroup.setLayoutParams(new FrameLayout.LayoutParams(Util.dpAsPx(84),Util.dpAsPx(56)*3));

		mAvatarView.setVerticalScrollBarEnabled(false);
		mAvatarView.setVerticalFadingEdgeEnabled(false);
		// Posted so the scroll runs after layout: ScrollView clamps scrollTo to its child's
		// measured size, and that size isn't known yet at this point. Scrolling by one slot height
		// leaves the neutral avatar in view.
		mAvatarView.post(new Runnable() {
			public void run() {
				mAvatarView.scrollTo(0, Util.dpAsPx(56));
			}
		});

		mHandleLabel.setText(character.getHandle());

        // Default button state before the download; add-friend and the friend label stay hidden
        // until doUpdate knows the friend status.
        mRateUpButton.setVisibility(View.VISIBLE);
        mRateDownButton.setVisibility(View.VISIBLE);
        mBuyGiftButton.setVisibility(View.VISIBLE);
        mAddFriendButton.setVisibility(View.INVISIBLE);
        mFriendLabel.setVisibility(View.INVISIBLE);

        mRecentAwardsView.removeAllViews();
		ArrayList<String> recentAwards = mPlayer.getCharacter().getRecentAwards();
		if (recentAwards != null) {
			if (recentAwards.size() > 0) {
				// Shows at most three award icons, each 28 dp with a 7 dp left margin. Awards with
				// no icon are skipped and don't count toward the limit; for awards [a (no icon),
				// b, c, d], only b, c and d appear.
				int i=0;
				LinearLayout.LayoutParams awardParams = new LinearLayout.LayoutParams(Util.dpAsPx(28),Util.dpAsPx(28));
				awardParams.setMargins(Util.dpAsPx(7), 0, 0, 0);
				for (String awardName: recentAwards) {
					if (AwardView.iconForAward(awardName) != null) {
						ImageView newAward = new ImageView(mRecentAwardsView.getContext());
						String iconName = AwardView.iconForAward(awardName);
						AsyncImage awardIcon = AsyncImage.getImage(mParent.getContentView().getContext(), iconName, true);
						awardIcon.registerForUpdate(newAward);
						mRecentAwardsView.addView(newAward,awardParams);
						i++;
						if (i >= 3) break;
					}
				}
			}
		}

		if (Ace.isBlackjack()) {
	        mHandsPlayedLabel.setText(String.valueOf(character.getHandsPlayed()));
	        // The second label counts wins plus blackjacks; for example, 10 wins and 3 blackjacks
	        // show 13.
	        mWonOrBlackjacksLabel.setText(String.valueOf(character.getHandsWon() + character.getHandsBlackjacks()));
		}
		else if (Ace.isCardAce()) {
			mBestHandView.removeAllViews();
	        if (player.getCharacter() != null && player.getCharacter().getStats() != null) {
		        if (player.getCharacter().getStats().has("bestHand")) {
		            try {
						// The bestHand stat is a comma-separated list of card strings, and it is
						// drawn only when it splits into exactly five.
						String[] bestHandArray = player.getCharacter().getStats().getString("bestHand").split(",");
						if (bestHandArray != null && bestHandArray.length == 5) {
							int x = Util.dpAsPx(5);
							for (String cardString: bestHandArray) {
								Card cardView = new Card(cardString,mGameStatsPanel.getContext());
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dpAsPx(40),Util.dpAsPx(56));
								params.setMargins(x, 0, 0, 0);
								mBestHandView.addView(cardView,params);							
								cardView.setCropHeight(Util.dpAsPx(30));
								cardView.reveal(false);
								// Cards are 40 dp wide but step only 20 dp, starting at 5 dp, so
								// their left edges fall at 5, 25, 45, 65 and 85 dp and each card
								// half-covers the one before it.
								x += Util.dpAsPx(20);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
	        }
		}
		// Players without a seat at the table get no gift or add-friend buttons.
		if (Table.getInstance().positionOfPlayer(player) == Table.INVALID_POSITION) {
			// Don't allow gifts to off-table players
			mBuyGiftButton.setVisibility(View.INVISIBLE);
			mAddFriendButton.setVisibility(View.INVISIBLE);
		}

        redrawRatingButtons();
	}

	/**
	 * Called from the download callback after the character has taken the server data, so the
	 * getters below return the fresh values.
	 */
	public void doUpdate() {
		mStillDownloading = false;
		Character character = mPlayer.getCharacter();
		mCashLabel.setText(Util.moneyString(character.getTotalCash()));
		mExperienceLabel.setText("Level " + String.valueOf(character.getXPLevel()));
		mOnLabel.setText(character.getDevice());
		mPopularityLabel.setText(String.valueOf(character.getPopularity()));
		mThumbsUpIcon.setVisibility(View.VISIBLE);
		
		mHandleLabel.setText(character.getHandle());

        mRateUpButton.setVisibility(View.VISIBLE);
        mRateDownButton.setVisibility(View.VISIBLE);
        mBuyGiftButton.setVisibility(View.VISIBLE);
        
        // The character is treated as the user's own when its ID matches the user character's ID;
        // rating and friending are then hidden.
        if (character.getCharacterID().equals(Character.getUserCharacter().getCharacterID())) {
        	// Don't show any friend/rate buttons on self player
        	mAddFriendButton.setVisibility(View.INVISIBLE);
            mFriendLabel.setVisibility(View.INVISIBLE);
        	mRateUpButton.setVisibility(View.INVISIBLE);
        	mRateDownButton.setVisibility(View.INVISIBLE);
        }
        else if (character.isFriend()) {
        	// Friend label shows "Friend" in place of add for... friends
        	mAddFriendButton.setVisibility(View.INVISIBLE);
            mFriendLabel.setVisibility(View.VISIBLE);
        }
        else {
        	mAddFriendButton.setVisibility(View.VISIBLE);
        	mFriendLabel.setVisibility(View.INVISIBLE);
        }
        
		if (Ace.isBlackjack()) {
	        mHandsPlayedLabel.setText(String.valueOf(character.getHandsPlayed()));
	        mWonOrBlackjacksLabel.setText(String.valueOf(character.getHandsWon() + character.getHandsBlackjacks()));
		}
		else if (Ace.isCardAce() && character != null && character.getStats() != null) {
	        try {
				// toString(4) pretty-prints the stats with a four-space indent and can throw
				// JSONException, which the catch below also handles.
				Log.d("blackjack","PopupPlayerInfo::doUpdate - stats: " + character.getStats().toString(4));
				if (character.getStats().has("bestHand")) {
					String[] bestHandArray;
					bestHandArray = character.getStats().getString("bestHand").split(",");
					if (bestHandArray != null && bestHandArray.length == 5) {
						int x = Util.dpAsPx(5);
						for (String cardString: bestHandArray) {
							Card cardView = new Card(cardString,mGameStatsPanel.getContext());
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dpAsPx(40),Util.dpAsPx(56));
							params.setMargins(x, 0, 0, 0);
							mBestHandView.addView(cardView,params);							
							cardView.setCropHeight(Util.dpAsPx(30));
							cardView.reveal(false);
							x += Util.dpAsPx(20);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The off-table rule is applied after the friend branches, so it overrides any add-friend
		// button those branches made visible.
		if (Table.getInstance().positionOfPlayer(mPlayer) == Table.INVALID_POSITION) {
			// Don't allow gifts to off-table players
			mBuyGiftButton.setVisibility(View.INVISIBLE);
			mAddFriendButton.setVisibility(View.INVISIBLE);
		}

        redrawRatingButtons();
	}
	
	/**
	 * Runs at the end of both update passes. The flag state chooses the flag button's drawables,
	 * and the last rating time decides whether rate-up is locked.
	 */
	public void redrawRatingButtons() {
		if (mPlayer.getCharacter().getFlag()) {
			mRateDownButton.setBackgroundResource(R.drawable.button_flag_press);
			mRateDownButton.setImageResource(R.drawable.icon_flagsent);
		}
		else {
			mRateDownButton.setBackgroundResource(R.drawable.popup_flag_button);
			mRateDownButton.setImageResource(R.drawable.icon_flaguser);
		}
		
		long now = Calendar.getInstance().getTimeInMillis();
		long lastRatedAtTime = mPlayer.getCharacter().getLastRatedAtTime();
		// Rating up is locked for an hour after the last rating
		if (lastRatedAtTime + Character.RATING_TIMEOUT > now) {
			mRateUpButton.setEnabled(false);
			mRateUpRatedImage.setVisibility(View.VISIBLE);
			mRateUpLikeAgainText.setVisibility(View.VISIBLE);
			mRateUpCountdownTimer.setVisibility(View.VISIBLE);
			// Rounds the remaining time up to whole minutes after first taking 2000 ms off it; for
			// example, 90 000 ms left gives ceil(88 000 / 60 000) = 2.
			int minutesLeft = (int)Math.ceil(((double)(lastRatedAtTime + Character.RATING_TIMEOUT - 2000L) - now) / 60000.0);
			mRateUpCountdownTimer.setText(String.valueOf(minutesLeft));
			Log.d("blackjack","PopupPlayerInfo::redrawRatingButtons - how tall is the rate up button??: " + mRateUpButton.getHeight());
			// The overlay grows with the elapsed share of a 60-minute span. With 46 dp equal to 92
			// px and 2 minutes left, the height is ceil(92 × 58 / 60) = 89 px; with 60 minutes
			// left it is 0 and the overlay is hidden.
			int newHeight = (int)Math.ceil(Util.dpAsPx(46)  * (60.0 - minutesLeft) / 60.0);
			Log.d("blackjack","PopupPlayerInfo::redrawRatingButtons - newHeight: " + newHeight);
			if (newHeight == 0) {
				mRateUpInactiveOverlay.setVisibility(View.INVISIBLE);
			}
			else {
				// The overlay is 32 dp wide and pinned to the rate button's top-left corner, so it
				// covers the button from the top down.
				RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
						Util.dpAsPx(32), newHeight);
				overlayParams.addRule(RelativeLayout.ALIGN_TOP, R.id.popup_rate_button);
				overlayParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.popup_rate_button);
				mRateUpInactiveOverlay.setClipChildren(true);
				mRateUpInactiveOverlay.setLayoutParams(overlayParams);
				mRateUpInactiveOverlay.setVisibility(View.VISIBLE);
			}

		}
		else {
			mRateUpButton.setEnabled(true);
			mRateUpInactiveOverlay.setVisibility(View.INVISIBLE);
			mRateUpRatedImage.setVisibility(View.INVISIBLE);
			mRateUpLikeAgainText.setVisibility(View.INVISIBLE);
			mRateUpCountdownTimer.setVisibility(View.INVISIBLE);
		}
	}

    /**
    ================================================================================================================
    CLICK HANDLER
    ================================================================================================================
    */
    
	@Override
	public void onClick(View v) {
		// Each case is keyed on the view's ID, which matches the IDs whose click listeners the
		// constructor set.
		switch(v.getId()) {
        case R.id.popup_player_close:
        	// Dismisses only if the window is still showing, then drops the reference.
        	if (mParent != null && mParent.isShowing()) {
        		mParent.dismiss();
        	}
        	
        	if (mParent != null) {
                mParent = null;
        	}
            break;
        case R.id.popup_rate_button:
        	Log.d("blackjack","PopupPlayerInfo::onClick - rate user");
        	long now = Calendar.getInstance().getTimeInMillis();
    		long lastRatedAtTime = mPlayer.getCharacter().getLastRatedAtTime();
    		// Checks the cooldown again here even though redrawRatingButtons disables the button.
    		// Saving the local time before sending the rating lets the redraw show the cooldown
    		// right away.
    		if (lastRatedAtTime + Character.RATING_TIMEOUT <= now) {
		    	mPlayer.getCharacter().setLastRatedAtTime(now);
		    	mPlayer.getCharacter().rateCharacter(Character.RATE_UP);
		    	// Rebuilding through updateWithPlayer downloads the character again, so the new
		    	// popularity shows once the callback runs doUpdate.
		    	updateWithPlayer(mPlayer);
    		}
        	break;
        case R.id.popup_flag_button:
        	Log.d("blackjack","PopupPlayerInfo::onClick - flag/unflag user");
        	// The flag works as a toggle: a flagged character gets the undo rating, any other gets
        	// the down rating.
        	if (mPlayer.getCharacter().getFlag()) {
        		// Already flagged - clear the flag
        		mPlayer.getCharacter().rateCharacter(Character.RATE_DOWN_UNDO);
        	}
        	else {
        		mPlayer.getCharacter().rateCharacter(Character.RATE_DOWN);
        	}
	    	updateWithPlayer(mPlayer);
        	break;
        case R.id.popup_addfriend_button:
        	Log.d("blackjack","PopupPlayerInfo::onClick - add friend");
        	Server server = Server.getInstance();
        	// Sent with a null callback; the UI switches to the friend label right away without
        	// waiting for the server's answer.
        	server.addFriend(mPlayer.getCharacterID(), null);
        	mPlayer.getCharacter().setIsFriend(true);
        	mAddFriendButton.setVisibility(View.INVISIBLE);
        	mFriendLabel.setVisibility(View.VISIBLE);
        	break;
        case R.id.popup_buygift_button:
        	Log.d("blackjack","PopupPlayerInfo::onClick - buy gift");
     		// The handler is bound to the current thread's looper. Posting delays hiding this
     		// popup and opening the gift popup until this click handler has returned.
     		Handler handler = new Handler();
    		handler.post(new Runnable() {
	        		@Override
					public void run() {
							PlayerRendered.hidePopupPlayerInfo();
							PlayerRendered.showPopupBuyGift(mPlayer);
					}
    		});
    		break;
        default:
            break;            
    	}
	}

    /**
    ================================================================================================================
    CALLBACKS
    ================================================================================================================
    */
    
	protected class PopupPlayerDownloadCallBack extends AceCallBackInterface {
		/**
		 * super.onComplete runs first; mJSON, inherited from AceCallBackInterface, holds the
		 * server response that is checked below.
		 */
		@Override
		public void onComplete() {
			super.onComplete();
			try {
				// Three outcomes: no response and an error key both go to onDownloadFailure, and
				// only a clean response reaches onDownloadSuccess and then doUpdate.
				if (mJSON == null) {
					Log.e("blackjack","PopupPlayerInfo::PopupPlayerDownloadCallBack::onComplete - No content back from server!");
					mPlayer.getCharacter().onDownloadFailure(null);
				}
				else if (mJSON.has("error")) {
					Log.e("blackjack","PopupPlayerInfo::PopupPlayerDownloadCallBack::onComplete - did not setup user. Error: " + mJSON.getString("error"));
					mPlayer.getCharacter().onDownloadFailure(mJSON);
				}
				else {
					Log.d("blackjack","PopupPlayerInfo::PopupPlayerDownloadCallBack::onComplete - Set up user");
					mPlayer.getCharacter().onDownloadSuccess(mJSON);
					doUpdate();
				}
			} catch (JSONException e) {
				
				// A JSONException here, for example from reading the error value, is only printed;
				// the popup keeps its blank labels.
				e.printStackTrace();
			}		
		}
	}

}
