/*
 * Fills an unoccupied seat. It reuses Player with mIsEmpty set, turns the game callbacks into
 * no-ops, and shows an add-player button that starts a friend invite through Dealer. The button
 * appears once setView gives the seat a layout.
 */
package com.taldevik.ace;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class PlayerEmpty extends Player implements View.OnClickListener {

	public PlayerEmpty() {
		super();
		
		mIsEmpty = true;	
	}
	
	@Override
	public boolean setupForNewHand() {
		// Empty seats keep no hand or round state, so they always report success.
		return true;
	}

	@Override
	public boolean setupForNewRound() {
		return true;
	}
	
	@Override
	public void setView(RelativeLayout view) {
		// The layout must be stored first, because setupViews reads mView.
		super.setView(view);
		setupViews();
	}

	public void setupViews() {
		if (mView != null) {
			ImageButton add = new ImageButton(mView.getContext()); 
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);
			add.setPadding(0, 0, 0, 0);
			add.setBackgroundResource(R.drawable.opponent_chiclet_empty);
			// In card-ace mode, seats from position 5 upward use the right-facing image; all other
			// seats use the left-facing one.
			if (Ace.isCardAce() && mPosition >= 5) {
				add.setImageResource(R.drawable.opponent_chiclet_add_player_right);
			} else {
				add.setImageResource(R.drawable.opponent_chiclet_add_player_left);
			}
			mView.addView(add, layout);

			add.setOnClickListener(this);
		}
		
	}
	
	@Override
	public void cleanup() {
		if (mView != null) {
			// Only clears the seat's views; no hand cleanup runs here.
			mView.removeAllViews();
		}
	}
	
	@Override
	public void dealCard(Card card) {
	}

	public void doBetWithDuration() {	
	}

	public void doLockWordWithDuration(int duration) {
	}
	
	public void doBlindBet() {
	}

	@Override
	public void startTimer(int timerDuration) {
	}

	@Override
	public void stopTimer() {
	}

	@Override
	public void betEnded() {
	}
	
	@Override
	public void update() {
		super.update();
	}

	@Override
	public void onClick(View view) {
		Dealer.getInstance().doInviteAFriend();
	}
}
