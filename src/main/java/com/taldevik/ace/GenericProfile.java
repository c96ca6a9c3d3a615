/*
 * Shows another player's profile screen. onCreate reads a characterID and an optional isFriend
 * flag from the launching intent, looks up the matching Character and, if it is valid, starts a
 * download. The download callback reports failure to the Character when the reply is null or
 * carries an error; otherwise it hands the JSON to the Character and calls finishedLoading.
 * finishedLoading then builds three avatar images, the level, cash and XP block, a stats block
 * that depends on which game is running, the gift counts and the award lists. Everything it shows
 * comes from mCharacter, so it must run only after onDownloadSuccess.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;

public class GenericProfile extends Activity implements View.OnClickListener {
	
	/**
	 * Id taken from the intent extras and used once, to look up mCharacter.
	 */
	private String mCharacterID;
	private boolean mIsFriend;
	private int mLoadingCount;
	
	private Button mAddFriendButton;
	private Button mAdjustBuyInButton;
	private Button mRemoveFriendButton;
	private Button mSetGift1Button;
	private Button mSetGift2Button;
	private Button mSetGift3Button;
	private Button mSetNegImageButton;
	private Button mSetPosImageButton;
	private Button mSetNeutralImageButton;
	private RelativeLayout mStatsChiclet;
	private RelativeLayout mBuyInChiclet;
	private RelativeLayout mXpChiclet;
	private RelativeLayout GiftsChiclet;
	private RelativeLayout mRemoveFriendChiclet;
	private ProgressBar mMainSpinner;
	private TextView mDownloadingLabel;
	private ProgressBar mNeutralImageSpinner;
	private ProgressBar mPosImageSpinner;
	private ProgressBar mNegImageSpinner;
        
    /**
     * Stays null when no character matches the id; in that case no download starts and
     * finishedLoading never runs.
     */
    private Character mCharacter;
    private TextView mHandleLabel;
    
    private LinearLayout mAvatarGroup;
    private ScrollView mAvatarScroller;
    private String mCurrentAvatarType;

    private TextView mLabelGift1;
    private TextView mLabelGift2;
    private TextView mLabelGift3;

    private ImageView mIconGift1;
    private ImageView mIconGift2;
    private ImageView mIconGift3;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registers this activity with the app-wide context and, when a message interface exists,
        // hands it this activity as its current context.
        Ace.updateApplicationContextIfNeeded(getApplicationContext());
    	if (MessageInterface.getInstance() != null)
    		MessageInterface.getInstance().setNewContext(this);
        
        Display display = getWindowManager().getDefaultDisplay(); 
        // Only an exact 320x480 display gets the full-screen flag, which hides the status bar;
        // every other size keeps it.
        if( (display.getWidth() == 320) && (display.getHeight() == 480) ){
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.profile_generic);
        
        mHandleLabel = (TextView)findViewById(R.id.profile_name_field);
        mAvatarScroller = (ScrollView)findViewById(R.id.profile_avatar_scrollview);
        
        Bundle extras = getIntent().getExtras();
        
        // Needs extras that hold characterID; no extras, an empty bundle or a missing key all lead
        // to the "User not found." branch below.
        if ((extras != null) && (!extras.isEmpty()) && (extras.containsKey("characterID"))) {
        	mCharacterID = extras.getString("characterID");
        	
        	if (extras.containsKey("isFriend"))
        		mIsFriend = extras.getBoolean("isFriend");
        	else
        		mIsFriend = false;
        	
        	mCharacter = Character.getCharacterWithID(mCharacterID);
        	
        	// A failed lookup shows the error text, while a character that is found but not valid
        	// shows nothing and starts no download.
        	if (mCharacter == null) {
        		Log.e("blackjack", "GenericProfile::onCreate - character not found");
        		mHandleLabel.setText("User not found.");
        	}
        	else if (mCharacter.isValid()){
        		// Loading is asynchronous: the views are filled only when the callback's
        		// onComplete gets a reply without an error.
        		mCharacter.downloadData(new GenericProfileDownloadCallBack());
        	}
        }
        else {
        	Log.e("blackjack", "GenericProfile::onCreate - no characterID found");
    		mHandleLabel.setText("User not found.");
        }
    }
    
    public void awardFrameChanged(View awardList){
    }

    /**
     * Fills every view from mCharacter after a successful download; when neither Ace.isBlackjack
     * nor Ace.isCardAce holds, the stats block is left empty.
     */
    private void finishedLoading() {
    	mHandleLabel.setText(mCharacter.getHandle());
    	
        mAvatarGroup = (LinearLayout)findViewById(R.id.profile_avatar_group);
        // Cleared first so that a repeated call does not append a second set of avatars.
        mAvatarGroup.removeAllViews();
    	
    	// Each avatar cell is 84x56 dp, and this one params object is shared by all three views.
    	LinearLayout.LayoutParams linlayout = new LinearLayout.LayoutParams(Util.dpAsPx(84),
        		Util.dpAsPx(56));

    	{
        	// The negative avatar goes first; with no AsyncImage the bundled negative drawable is
        	// shown, otherwise the view is registered for updates from the image.
        	AsyncImage avatar = mCharacter.getAvatarNeg();
        	ImageView avatarView = new ImageView(mAvatarGroup.getContext());

        	if (avatar != null)
        	{
        		avatar.registerForUpdate(avatarView);
        	}
        	else
        		avatarView.setImageResource(R.drawable.avatar_negative);

        	mAvatarGroup.addView(avatarView, linlayout);
        }
        	
        {
        	// The neutral avatar fills the middle slot.
        	AsyncImage avatar = mCharacter.getAvatarNeutral();
        	ImageView avatarView = new ImageView(mAvatarGroup.getContext());
        
        	if (avatar != null)
        	{
        		avatar.registerForUpdate(avatarView);
        	}
        	else
        		avatarView.setImageResource(R.drawable.avatar_default);
        
        	mAvatarGroup.addView(avatarView, linlayout);
        }
        	
        {
        	// The positive avatar fills the last slot.
        	AsyncImage avatar = mCharacter.getAvatarPos();
        	ImageView avatarView = new ImageView(mAvatarGroup.getContext());

        	if (avatar != null)
        	{
        		avatar.registerForUpdate(avatarView);
        	}
        	else
        		avatarView.setImageResource(R.drawable.avatar_positive);

        	mAvatarGroup.addView(avatarView, linlayout);
        }

        // The group is three cells tall (3 x 56 dp), so all three avatars fit inside the scroller.
        mAvatarGroup.setLayoutParams(new FrameLayout.LayoutParams(Util.dpAsPx(84), Util.dpAsPx(56)*3));

        mAvatarScroller.setVerticalScrollBarEnabled(false);
        mAvatarScroller.setVerticalFadingEdgeEnabled(false);
        // Posted so that the scroll runs after layout; scrolling down by one cell height (56 dp)
        // leaves the middle, neutral avatar in view.
        mAvatarScroller.post(new Runnable() {
            public void run() {
            	mAvatarScroller.scrollTo(0, Util.dpAsPx(56));
            	}
            });
        
    	mXpChiclet = (RelativeLayout)findViewById(R.id.profile_level_block);
    	mStatsChiclet = (RelativeLayout)findViewById(R.id.profile_stats_block);
	    
        //Fix up XP chiclet
        TextView level = (TextView)mXpChiclet.findViewById(R.id.profile_level_value);
        level.setText(String.valueOf(mCharacter.getXPLevel()));
        
        TextView cash = (TextView)mXpChiclet.findViewById(R.id.profile_cash_value);
        // Cash is formatted through Util.moneyString; the other values are shown as plain numbers.
        cash.setText(Util.moneyString(mCharacter.getTotalCash()));
        
        TextView popularity = (TextView)mXpChiclet.findViewById(R.id.profile_popularity_value);
        popularity.setText(String.valueOf(mCharacter.getPopularity()));

        TextView xp = (TextView)mXpChiclet.findViewById(R.id.profile_xp_value);
        xp.setText(String.valueOf(mCharacter.getTotalXP()));
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if(Ace.isBlackjack()){
        	// Passing true for attachToRoot adds the stats layout into mStatsChiclet, which lets
        	// the activity-level findViewById calls below reach its fields.
        	inflater.inflate(R.layout.profile_stats_blackjack, mStatsChiclet, true);
        	
    	    TextView handsPlayedView = (TextView)findViewById(R.id.profile_totalhands_value);
    	    handsPlayedView.setText(String.valueOf(mCharacter.getHandsPlayed()));

    	    TextView handsBlackjacksView = (TextView)findViewById(R.id.profile_blackjacks_value);
    	    handsBlackjacksView.setText(String.valueOf(mCharacter.getHandsBlackjacks()));

    	    TextView handsWonView = (TextView)findViewById(R.id.profile_handswon_value);
    	    handsWonView.setText(String.valueOf(mCharacter.getHandsWon()));

    	    TextView handsLostView = (TextView)findViewById(R.id.profile_handslost_value);
    	    handsLostView.setText(String.valueOf(mCharacter.getHandsLost()));

    	    TextView handsPushedView = (TextView)findViewById(R.id.profile_handspushed_value);
    	    handsPushedView.setText(String.valueOf(mCharacter.getHandsPushed()));
        }
        else if(Ace.isCardAce()){
        	inflater.inflate(R.layout.profile_stats_cardace, mStatsChiclet, true);
        	
        	//Fix up best hand view
        	RelativeLayout bestHandView = (RelativeLayout)findViewById(R.id.profile_best_hand_content);
        	// The best hand is drawn only when the stats hold a bestHand entry that splits on
        	// commas into exactly five card strings; any other count draws no cards.
        	if(mCharacter.getStats() != null && mCharacter.getStats().has("bestHand")){
        		try{
        			String[] bestHandArray = mCharacter.getStats().getString("bestHand").split(",");
        			
        			if(bestHandArray != null && bestHandArray.length == 5){
        				int x = 0;
        				for(String cardString : bestHandArray){
        					Card cardView = new Card(cardString, this);
        					// Each card is 40x56 dp, and each one starts 20 dp further right than
        					// the one before, so the cards overlap by half, with left edges at 0,
        					// 20, 40, 60 and 80 dp.
        					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dpAsPx(40), Util.dpAsPx(56));
        					params.setMargins(x, 0, 0, 0);
        					bestHandView.addView(cardView, params);
        					cardView.reveal(false);
        					x = x + Util.dpAsPx(20);
        				}
        			}
        		}
        		catch(JSONException e){
        			// A JSON error here is only printed; the best-hand area stays empty and the
        			// rest of the screen still fills.
        			e.printStackTrace();
        		}
        	}
        	
        	TextView totalHandsWon = (TextView)findViewById(R.id.profile_total_hands_won_value);
        	totalHandsWon.setText(String.valueOf(mCharacter.getTotalHandsWon()));
        	
        	TextView totalPotsBought = (TextView)findViewById(R.id.profile_total_pots_bought_value);
        	totalPotsBought.setText(String.valueOf(mCharacter.getTotalPotsBought()));
        	
        	TextView totalHandsPlayed = (TextView)findViewById(R.id.profile_total_hands_played_value);
        	totalHandsPlayed.setText(String.valueOf(mCharacter.getTotalHandsPlayed()));
        	
        	TextView playersEliminated = (TextView)findViewById(R.id.profile_players_eliminated_value);
        	playersEliminated.setText(String.valueOf(mCharacter.getPlayersEliminated()));
        }

        // Gift counts and awards are filled for every game type.
        TextView giftsGiven = (TextView)findViewById(R.id.profile_giftsgiven_value);
        giftsGiven.setText(String.valueOf(mCharacter.getGiftsGiven()));

        TextView giftsReceived = (TextView)findViewById(R.id.profile_giftsreceived_value);
        giftsReceived.setText(String.valueOf(mCharacter.getGiftsReceived()));

        LinearLayout mostRecentAwardsView = (LinearLayout)findViewById(R.id.profile_mostrecent_content);
        LinearLayout allAwardsView = (LinearLayout)findViewById(R.id.profile_all_awards);
        // Built from the character id and both award containers; the instance itself is not kept.
        new AwardList(this, mCharacter.getCharacterID(), false, mostRecentAwardsView, allAwardsView);
    }

    
    @Override
    public void onClick(View v) {
    }

    /**
     * Callback handed to downloadData; mJSON is read from the AceCallBackInterface parent.
     */
    protected class GenericProfileDownloadCallBack extends AceCallBackInterface {
    	
    	public void onComplete() {
    		
    		// The parent's onComplete runs before mJSON is checked.
    		super.onComplete();
    		
		       try {
		    	   
		            // A null reply counts as a failure and is reported without any JSON.
		            if (mJSON == null) {
		            	Log.e("blackjack", "Character::GenericProfileDownloadCallBack::onComplete - No content back from server!");
		                mCharacter.onDownloadFailure(null);
		            }
		            
		            else if (mJSON.has("error")) {
		            	// A reply that holds an error key is passed back whole to
		            	// onDownloadFailure.
		            	Log.e("blackjack", "Character::GenericProfileDownloadCallBack::onComplete - did not setup user. Error: " + mJSON.getString("error"));
		                mCharacter.onDownloadFailure(mJSON);
		            }
		            
		            else {
		            	// toString(4) pretty-prints with four-space indents and can throw
		            	// JSONException, which is caught below.
		            	Log.d("blackjack", "Character::GenericProfileDownloadCallBack::onComplete - Set up user: " + mJSON.toString(4));
		            	// The Character has to take in the JSON before finishedLoading reads its
		            	// getters.
		            	mCharacter.onDownloadSuccess(mJSON);
		            	
		            	finishedLoading();
		            }
		        }
		        
		        catch (JSONException e) {
		        	
					// A JSON error is only printed; neither success nor failure reaches the
					// Character, and the screen keeps its initial state.
					e.printStackTrace();
		        }
		}
    }

}
