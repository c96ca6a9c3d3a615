/*
 * Drives the blackjack heads-up display through one shared instance that switches among three
 * panels and routes their clicks and touches back into the game. The panels are a default panel
 * with the change-bet button, a row of up to four action buttons, and a bet panel with a scrolling
 * bet spinner. Show and hide methods record which panels are wanted in three flags, so hiding one
 * panel falls back to another that is still wanted. The spinner maps scroll position linearly onto
 * the range from the dealer's minimum bet to the player's cash: scrollToValue goes from bet to
 * offset, and onTouch goes back.
 */
package com.taldevik.ace;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as click and touch listener for its own controls, so onClick and onTouch
 * dispatch on the view id.
 */
public class BlackjackHud extends Hud {
    
    private static int BUTTON_ANIMATION_DURATION = 500;
    private static int PULSE_DURATION = 500;

    private static int SPINNER_IMAGE_COUNT = 5;
    private static int SPINNER_IMAGE_WIDTH = 266;
    private static int SPINNER_WINDOW_WIDTH = 266;

    private static int BUTTON_COUNT_MAX = 4;
    private static final String INSURANCE_YES = "insurance:yes";
    private static final String INSURANCE_NO = "insurance:no";

    private Button mRaiseConfirmButton;
    private Button mRaiseCancelButton;
    private Button mChangeBetButton;
    private TextView mBetLabel;
    
    /**
     * Button ids in the order action options fill them: option 0 goes to the right button and
     * option 3 to the left one.
     */
    private static final int[] ACTION_BUTTON_ID = new int[] { R.id.action_button_right, R.id.action_button_center1, 
                                                              R.id.action_button_center2, R.id.action_button_left };
    private static final int[] DEFAULT_VIEW_ID = new int[] {};
    
    private RelativeLayout mDefaultView;
    private RelativeLayout mActionButtonsView;
    private RelativeLayout mChangeBetView;
    
    /**
     * Options last passed to updateActionButtons; onClick picks the pressed option's string from
     * here by index, so it must match the labels shown.
     */
    private JSONArray mActionOptions;
    private String mAutoAction;
    private ArrayList<Integer> mAutoActionIcons;
    /**
     * Which panels the game currently wants; each hide method consults the other flags to decide
     * what to reveal in place of the panel it hides.
     */
    private boolean mShouldShowActionButtons;
    private boolean mShouldShowDefault;
    private boolean mShouldShowChangeBet;
    private Button mDealerSpeechButton;
    private Button mDealerSmallSpeechButton;
    
    
    private TextView mInsuranceLabel;
    
    /**
     * The player's pending bet captured when the bet panel opens, restored by the cancel button.
     */
    private int mOldBet;

    
    /**
     * Looks up views in mHudView and mGameScreen, which must already be set when this runs, and
     * registers this object on the spinner, confirm, cancel, increment, change-bet and all four
     * action buttons.
     */
    public BlackjackHud()
    {
    	mDefaultView = (RelativeLayout) mHudView.findViewById(R.id.hud_default_view);
    	mChangeBetView = (RelativeLayout) mHudView.findViewById(R.id.hud_bet_view);
    	mActionButtonsView = (RelativeLayout)mHudView.findViewById(R.id.hud_actions_view);
    	mInsuranceLabel = (TextView)mHudView.findViewById(R.id.hud_insurance_label);
    	
        mSpinner = (HorizontalScrollView) mHudView.findViewById(R.id.bet_scroller);
        mSpinner.setOnTouchListener(this);
        mSpinnerContainer = (LinearLayout) mHudView.findViewById(R.id.bet_scroller_container);

        // confirm button
        mRaiseConfirmButton = (Button) mHudView.findViewById(R.id.bet_button);
        mRaiseConfirmButton.setOnClickListener(this);
        
        // cancel button
        mRaiseCancelButton = (Button) mHudView.findViewById(R.id.bet_cancel_button);
        mRaiseCancelButton.setOnClickListener(this);
        
        // increase/decrease bet buttons
        ImageView posButton = (ImageView) mHudView.findViewById(R.id.increase_bet);
        posButton.setOnClickListener(this);
        ImageView negButton = (ImageView) mHudView.findViewById(R.id.decrease_bet);
        negButton.setOnClickListener(this);

        // change bet button
        mChangeBetButton = (Button) mGameScreen.findViewById(R.id.bet_change_button);
        mChangeBetButton.setOnClickListener(this);
        
        //bet label
        mBetLabel = (TextView) mGameScreen.findViewById(R.id.bet_label);
        
        Button actionButton = (Button) mHudView.findViewById(R.id.action_button_right);
        actionButton.setOnClickListener(this);
        actionButton = (Button) mHudView.findViewById(R.id.action_button_center1);
        actionButton.setOnClickListener(this);
        actionButton = (Button) mHudView.findViewById(R.id.action_button_center2);
        actionButton.setOnClickListener(this);
        actionButton = (Button) mHudView.findViewById(R.id.action_button_left);
        actionButton.setOnClickListener(this);
        
        // Both dealer balloons start hidden; showChangeBet and setSmallDealerSpeech reveal them.
        mDealerSpeechButton = (Button) mGameScreen.findViewById(R.id.dealer_large_speech_balloon);
        mDealerSpeechButton.setVisibility(View.INVISIBLE);
        
        mDealerSmallSpeechButton = (Button) mGameScreen.findViewById(R.id.dealer_small_speech_balloon);
        mDealerSmallSpeechButton.setVisibility(View.INVISIBLE);
        
    }
    
    
    /**
     * Lazily creates the shared instance held in mHud; after removeInstance clears it, the next
     * call builds a fresh one with new view lookups.
     */
    public static Hud getInstance() {
        if (mHud == null) {
            mHud = new BlackjackHud();
        }
        return mHud;
    }
    
    public static void removeInstance(){
    	if (mHud != null)
    	{
    		mHud = null;
    	}
    }
    
    /**
     * Hides all three panels without changing any of the flags.
     */
    @Override
    public void initialSetup() {
    	
    	mDefaultView.setVisibility(View.INVISIBLE);
    	mActionButtonsView.setVisibility(View.INVISIBLE);
    	mChangeBetView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setPlayer(Player player) {
    	
    }

    @Override
    public void cleanup() {
    	
    }
    
    @Override
    public void setHudView(RelativeLayout hudView) {
    	
    }
    
    @Override
    public RelativeLayout getHudView() {
        return mHudView;
    }

    @Override
    public void startNewHand() {
    	
    }

    /**
     * Records the request, disables the change-bet button and makes the action row the only
     * visible panel.
     */
    public void showActionButtons() {
    	Log.d("blackjack", "Hud::showActionButtons");
    	mShouldShowActionButtons = true;
    	
    	mChangeBetButton.setClickable(false);
        mChangeBetButton.setBackgroundResource(R.drawable.button_change_bet_inactive);
    	
    	mDefaultView.setVisibility(View.INVISIBLE);
    	mChangeBetView.setVisibility(View.INVISIBLE);
    	mActionButtonsView.setVisibility(View.VISIBLE);
    }
    
    public void hideActionButtons() {
    	Log.d("blackjack", "Hud::hideActionButtons");
    	mShouldShowActionButtons = false;
    	
    	mActionButtonsView.setVisibility(View.INVISIBLE);
    	
    	// Falls back to the bet panel first, then to the default panel only if it is wanted and
    	// the current player has no active hand; otherwise no panel stays visible.
    	if (mShouldShowChangeBet) {
    		mChangeBetView.setVisibility(View.VISIBLE);
    	} else if (mShouldShowDefault && !PlayerUser.getCurrentUserPlayer().isHandActive()) {
    		mChangeBetButton.setClickable(true);
        	mChangeBetButton.setBackgroundResource(R.drawable.bet_change_button);
    		mDefaultView.setVisibility(View.VISIBLE);
    	}
    }
    
    public void clearAutoAction() {
    	
    }
    
    /**
     * Fills up to BUTTON_COUNT_MAX buttons: entries that are missing, JSON null or empty hide
     * their button, so a two-option array shows only the right and center1 buttons. A null array
     * leaves the buttons as they were but still replaces mActionOptions. The autoAction argument
     * is not read.
     */
    public void updateActionButtons( JSONArray actionOptions, boolean autoAction ) {
    	mActionOptions = actionOptions;
    	if( actionOptions != null ) {
    		mInsuranceLabel.setVisibility(View.INVISIBLE);
    		for( int i=0; i < BUTTON_COUNT_MAX; i++ ) {
    			try{
    				if( i < actionOptions.length() && !actionOptions.isNull(i) && ! actionOptions.getString(i).equals("")) {
						mActionButtonsView.findViewById( ACTION_BUTTON_ID[i] ).setVisibility(View.VISIBLE);

    					String actionString = actionOptions.getString(i);
    					Button buttonAction = (Button)mActionButtonsView.findViewById( ACTION_BUTTON_ID[i] );

        				// Insurance options get short YES/NO labels and reveal the insurance
        				// prompt; any other option shows its string upper-cased, so "hit" becomes
        				// HIT.
        				if( actionString.equals(INSURANCE_YES) ) {
        					buttonAction.setText("YES");
        					mInsuranceLabel.setVisibility(View.VISIBLE);
        				} else if( actionString.equals(INSURANCE_NO) ) {
        					buttonAction.setText("NO");
        					mInsuranceLabel.setVisibility(View.VISIBLE);
        				} else {
        					buttonAction.setText(actionString.toUpperCase());
        				}
    				} else {
						mActionButtonsView.findViewById( ACTION_BUTTON_ID[i] ).setVisibility(View.INVISIBLE);
    				}
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
    		}
    	}
    }
    
    /**
     * Both cash callbacks re-run scrollToValue on the current bet so it is clamped again against
     * the new cash limit.
     */
    public void setCashChanged()
    {
        scrollToValue(mCurrentBet);
    }

    public void cashChanged()
    {
        scrollToValue(mCurrentBet);
    }
    
    /**
     * Opens the bet panel: the player's new bet is saved in mOldBet, zeroed on the player and
     * submitted as 0, then the spinner moves to the saved amount so cancel can restore it.
     */
    public void showChangeBet() {
    	Log.v("blackjack", "Hud::showChangeBet");
    	mShouldShowChangeBet = true;
    	mBetLabel.setText("--");
    	
    	if(PlayerUser.getCurrentUserPlayer() != null){
    		mOldBet = PlayerUser.getCurrentUserPlayer().getNewBet();
    		PlayerUser.getCurrentUserPlayer().setNewBet(0);
    	}else{
    		mOldBet = 0;
    	}
    	submitBet(0);
    	scrollToValue(mOldBet);
    	
    	// An old bet below the table minimum leaves nothing to go back to, so cancel is disabled
    	// and the dealer balloon asks for a first bet; an old bet of 0 with minimum 10 takes this
    	// branch.
    	if(mOldBet < Dealer.getInstance().getMinBet()){
        	mRaiseCancelButton.setEnabled(false);
	    	mRaiseConfirmButton.setText("SET BET");
	    	mDealerSpeechButton.setText("Welcome!\nPlease place your\nbet to play.\n");
	    	mDealerSpeechButton.setVisibility(View.VISIBLE);
	    	mDealerSmallSpeechButton.setVisibility(View.INVISIBLE);
    	}else{
    		mRaiseCancelButton.setEnabled(true);
    		mRaiseConfirmButton.setText("CHANGE BET");
    	}

    	
    	mChangeBetButton.setClickable(false);
        mChangeBetButton.setBackgroundResource(R.drawable.button_change_bet_inactive);
    	
    	mChangeBetView.setVisibility(View.VISIBLE);
    	mActionButtonsView.setVisibility(View.INVISIBLE);
    	mDefaultView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Closes the bet panel and large balloon, then reveals the action row if wanted, else the
     * default panel if wanted.
     */
    public void hideChangeBet() {
    	Log.v("blackjack", "Hud::hideChangeBet");
    	mDealerSpeechButton.setVisibility(View.INVISIBLE);
    	mShouldShowChangeBet = false;
    	mChangeBetView.setVisibility(View.INVISIBLE);
    	
    	if (mShouldShowActionButtons) {
    		mActionButtonsView.setVisibility(View.VISIBLE);
    	} else if (mShouldShowDefault) {
    		mChangeBetButton.setClickable(true);
        	mChangeBetButton.setBackgroundResource(R.drawable.bet_change_button);
    		mDefaultView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Shows the default panel only when neither other panel is wanted, the default is wanted and
     * the current player's hand is not active.
     */
    public void showDefaultIfPossible() {
    	if (!mShouldShowActionButtons && !mShouldShowChangeBet && mShouldShowDefault && !PlayerUser.getCurrentUserPlayer().isHandActive()) {
    		showDefault();
    	}
    }
    
    public void showDefault() {
    	mChangeBetButton.setClickable(true);
    	mChangeBetButton.setBackgroundResource(R.drawable.bet_change_button);
    	mShouldShowDefault = true;
    	
    	mDefaultView.setVisibility(View.VISIBLE);
    	mActionButtonsView.setVisibility(View.INVISIBLE);
    	mChangeBetView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Clears the default request and reveals the action row or bet panel, in that priority, if
     * either is still wanted.
     */
    public void hideDefault() {
    	
    	mChangeBetButton.setClickable(false);
    	mChangeBetButton.setBackgroundResource(R.drawable.button_change_bet_inactive);
    	
    	mShouldShowDefault = false;
    	mDefaultView.setVisibility(View.INVISIBLE);
    	
    	if (mShouldShowActionButtons) {
    		mActionButtonsView.setVisibility(View.VISIBLE);
    	} else if (mShouldShowChangeBet) {
    		mChangeBetView.setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    public void showWordButtonsAnimated(boolean show) {
    	
    }
    
    public void showBetButtons() {
    	
    }

    @Override
    public void showBetButtonsAnimated(boolean show) {
    	
    }
    
    @Override
    public void hideBetRaiseOverlays() {
    	
    }
    
    public void hideBetButtons() {
    	
    }

    public void pulseBetButtons(int num) {
    	
    }

    public void showGameButtons() {
    	
    }

    public void hideGameButtons() {
    	
    }

    public void showWordButtons() {
        showGameButtons();
    }

    public void showRaiseButtons() {
    	showChangeBet();
    }

    @Override
    public void showRaiseButtonsAnimated(boolean show) {
    	
    }

    public void hideRaiseButtons() {
    	hideChangeBet();
    }

    public void showNoButtons() {
    	
    }

    @Override
    public void showNoButtonsAnimated(boolean show) {
    	
    }

    public boolean isBettingActive() {
        return false;
    }

    public boolean isRaisingActive() {
        return false;
    }

    /**
     * Both checks return false here, so this is always true.
     */
    public boolean isGameControlActive() {
        return !isBettingActive() && !isRaisingActive();
    }

    @Override
    public void setActionOptions(ArrayList<String> o) {
    }

    /**
     * Stores the bet and shows it in short dollar form on the spinner's selection label; the bet
     * label on the game screen is set separately by setBetLabel.
     */
    @Override
    public void setCurrentBet(int value) {
        mCurrentBet = value;
        TextView v = (TextView) mHudView.findViewById(R.id.bet_current_selection);
        v.setText(Util.dollarsAsShortString(mCurrentBet));
    }
    
    @Override
    public void setBetLabel(int value){
    	mBetLabel.setText(Util.dollarsAsShortString(value));
    }

    @Override
    public void setWordValue(String word, int value) {
       
    }
    
    @Override
    public String getAutoAction(){
    	return mAutoAction;
    }
    
    public int getOldBet(){
    	return mOldBet;
    }

    /**
     * Clamps the target into the range from minimum bet to player's cash and turns it into a
     * scroll offset, where offset 0 is the cash end and the full scrollable width is the minimum
     * end. Example: minimum 10, cash 1000, target 505 gives 1 - 495/990 = 0.5, half the scrollable
     * width. Does nothing without a current player.
     */
    public void scrollToValue(int targetValue)
    {
    	if(PlayerUser.getCurrentUserPlayer() != null){
	        int min = Dealer.getInstance().getMinBet();
	        int max = PlayerUser.getCurrentUserPlayer().getCash();
	        
	        // If cash is below the minimum, Math.min is applied last, so the value becomes the
	        // cash amount.
	        int constrainedValue = Math.min(Math.max(targetValue, min), max);
	        
	        double currentPercent = 1 - ((double) (constrainedValue - min) / (double) (max - min));
	        mScrollToValue = (int) (currentPercent * (mSpinnerContainer.getWidth() - mSpinner.getWidth()));
            mSpinner.smoothScrollTo(mScrollToValue, 0);
	        
	        // The bet is set at once, while the smooth scroll may still be animating.
	        setCurrentBet(constrainedValue);
    	}
    }
    
    /**
     * Ignores null and text equal to what is shown. An empty string while the small balloon is
     * visible keeps the old text and hides the balloon; non-empty text replaces it and shows the
     * balloon. While the large balloon is visible, only the text changes and visibility is left
     * alone.
     */
    public void setSmallDealerSpeech(String speech){
    	if(speech != null && !speech.equals(mDealerSmallSpeechButton.getText())){
    		if(speech.equals("") && mDealerSmallSpeechButton.getVisibility() == View.VISIBLE){
    			//Do nothing, let it expire naturally 
    		}else{
    			mDealerSmallSpeechButton.setText(speech);
    		}
    		if(mDealerSpeechButton.getVisibility() != View.VISIBLE){
	    		if(speech.equals("") && mDealerSmallSpeechButton.getVisibility() == View.VISIBLE){
		    		mDealerSmallSpeechButton.setVisibility(View.INVISIBLE);
		    	}else if(!speech.equals("") && mDealerSmallSpeechButton.getVisibility() != View.VISIBLE){
		    		mDealerSmallSpeechButton.setVisibility(View.VISIBLE);
		    	}
    		}
    	}
    }
    
    @Override
    public void onClick(View v) {
        
        BlackjackHud hud = (BlackjackHud) mHud;
        hud.getHudView();
        
        // bet screen button handling
        float deltaBet;
        switch (v.getId()) {

            case R.id.bet_change_button:
                hud.showChangeBet();
                break;
            
            // Confirm writes the spinner's bet to the player, submits it and updates the bet
            // label; cancel does the same with the bet saved when the panel opened.
            case R.id.bet_button:
            	if(PlayerUser.getCurrentUserPlayer() != null){
            		PlayerUser.getCurrentUserPlayer().setNewBet(hud.getCurrentBet());
            	}
                hud.submitBet(hud.getCurrentBet());
                hud.setBetLabel(hud.getCurrentBet());
                hud.hideChangeBet();
                break;
            case R.id.bet_cancel_button:
            	if(PlayerUser.getCurrentUserPlayer() != null){
            		PlayerUser.getCurrentUserPlayer().setNewBet(hud.getOldBet());
            	}
            	hud.submitBet(hud.getOldBet());
            	hud.setBetLabel(hud.getOldBet());
                hud.hideChangeBet();
                break;
            case R.id.increase_bet:
            	// Step is the bet's power of ten divided by 100, but never below the minimum bet.
            	// With minimum 10, a bet of 25000 steps by 100 (10^(4-2)), while 500 steps by 10
            	// because 10^0 = 1 is raised to the minimum. scrollToValue then clamps the result.
            	deltaBet = (float) Math.pow(10, Math.floor(Math.log10(mCurrentBet))-2);
            	deltaBet = Math.max(deltaBet, Dealer.getInstance().getMinBet());
                scrollToValue((int) (mCurrentBet + deltaBet));
                break;
            case R.id.decrease_bet:
            	deltaBet = (float) Math.pow(10, Math.floor(Math.log10(mCurrentBet))-2);
            	deltaBet = Math.max(deltaBet, Dealer.getInstance().getMinBet());
                scrollToValue((int) (mCurrentBet - deltaBet));
                break;
                
            case R.id.action_button_right:
            case R.id.action_button_center1:
            case R.id.action_button_center2:
            case R.id.action_button_left:
            	
        		// Hides the row first, then reads the button's tag as the option index in text
        		// form and sends the option string at that index in mActionOptions to the dealer.
        		hud.hideActionButtons();
        		Button b = (Button)hud.getHudView().findViewById( v.getId() );
        		String optionIndex = (String)b.getTag();
    			Dealer dealer = Dealer.getInstance();

    			try {
					dealer.doSendBJAction( mActionOptions.getString( Integer.parseInt(optionIndex) ) );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

        }
    }

	public boolean getShouldShowActionButtons()
	{
		return mShouldShowActionButtons;
	}


	public void setDealerStatus(String actionText) {
		
	}


	public void showDealerTalkBubble(String text) {
		
	}


	public void hideDealerTalkBubble() {
		
	}

	/**
	 * While the spinner is dragged, maps its scroll offset back to a bet, the inverse of
	 * scrollToValue. With minimum 10 and cash 1000, an offset at 30% of the scrollable width gives
	 * 1 - 0.3 = 0.7, so 10 + 693 = 703.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
        
        if (v.getId() == R.id.bet_scroller && event.getAction() == MotionEvent.ACTION_MOVE) {
            
            double newPercent = 1 - ((double) mSpinner.getScrollX() / (double) (mSpinnerContainer.getWidth() - mSpinner.getWidth()));
            int newValue = Dealer.getInstance().getMinBet() + (int) (newPercent * (PlayerUser.getCurrentUserPlayer().getCash() - Dealer.getInstance().getMinBet()));
            
            // snap to a multiple of the minimum bet
            if (newValue != PlayerUser.getCurrentUserPlayer().getCash() && newValue != Dealer.getInstance().getMinBet()) {
                // Values other than the two ends snap down to a multiple of the minimum, so 703
                // becomes 700; integer division has already dropped the remainder before
                // Math.floor.
                newValue = (int) (Dealer.getInstance().getMinBet() * Math.floor(newValue / Dealer.getInstance().getMinBet()));
            }
            
            // round down
            newValue = Util.floorInt(newValue, 3);
            setCurrentBet(newValue);
            
        }
        // Returning false leaves the event unconsumed, so the scroll view still performs the drag
        // itself.
        return false;
        
    }

}
