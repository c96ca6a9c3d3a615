/*
 * Base class for the in-game heads-up display that the game variants share. The constructor finds
 * hud_view inside the dealer's game screen, and subclasses supply the buttons, labels and setup
 * through the abstract methods. A bet is sent as a bet activity uploaded through the Dealer.
 * setCurrentBet keeps the bet label and the current user's raise amount in step.
 */
package com.taldevik.ace;

import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class Hud implements View.OnClickListener, View.OnTouchListener {
	
	protected View mGameScreen;	
	protected RelativeLayout mHudView;
	protected String mAutoAction;
	protected int mScrollToValue;
	protected int mCurrentBet;
	protected HorizontalScrollView mSpinner;
	protected LinearLayout mSpinnerContainer;
	protected static Hud mHud;

	/**
	 * When no Dealer exists, both views stay null; setCurrentBet needs mHudView to be set.
	 */
	public Hud() {
		Dealer dealer = Dealer.getInstance();
		if(dealer != null)
		{
			mGameScreen = dealer.getGameScreen();
			mHudView = (RelativeLayout)mGameScreen.findViewById(R.id.hud_view);
		}
    }
	    
	public RelativeLayout getHudView() {
		return mHudView;
	}

	public abstract void startNewHand();
	public abstract void setHudView(RelativeLayout view);
	public abstract void initialSetup();
	public abstract void setPlayer(Player player);
	
	/**
	 * Needs a Dealer instance; the bet is sent in its string form.
	 */
	public void submitBet(int bet) {
		Dealer dealer = Dealer.getInstance();
		AceActivity activity = dealer.createAceActivityWithType("bet", String.valueOf(bet));
		Log.i("blackjack", "Hud::submitBet - uploading new bet value " + bet);
		dealer.uploadAceActivity(activity);
	}
	
	public abstract void setBetLabel(int value);
	
	public void setCurrentBet(int currentBet)
	{		
		mCurrentBet = currentBet;
		TextView betView = (TextView)mHudView.findViewById(R.id.bet_current_selection);
		// The label shows the short dollar form, and the current user player, if there is one,
		// gets the same value as its raise amount.
		betView.setText(Util.dollarsAsShortString(mCurrentBet));
		
		if (PlayerUser.getCurrentUserPlayer() != null)
			PlayerUser.getCurrentUserPlayer().setRaiseAmount(mCurrentBet);
	}
	
	public abstract void setActionOptions(ArrayList<String> options);
	public abstract void setWordValue(String word, int value);
	
	public String getAutoAction() { return mAutoAction;}
	public void setAutoAction(String action) { mAutoAction = action;}
	public abstract void cleanup();
	public int getCurrentBet() { return mCurrentBet;}
	public abstract void showBetButtonsAnimated(boolean animate);
	public abstract void showNoButtonsAnimated(boolean animate);
	public abstract void showRaiseButtonsAnimated(boolean animate);
	public abstract void showWordButtonsAnimated(boolean animate);
	public abstract void hideBetRaiseOverlays();
}
