/*
 * Runs the table screen. onCreate picks the blackjack or card-ace layout, shows a loading screen
 * with a random hint on the first activation, and hands both screens plus the buy-in and table id
 * from the launching intent to a new Dealer. It then calls startGame with GameStartedCallBack,
 * which fades the loading screen out on success or shows the unable-to-join dialog on failure. The
 * lifecycle methods hold the screen wake lock between onResume and onPause, pause the Dealer on
 * stop and leave the table on destroy. The static mIsInForeground flag lets onResume detect a
 * return from the background with no game running, and intents reaching onNewIntent drive popup
 * dialogs.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Game extends Activity implements View.OnClickListener{
	private static final int DIALOG_CHAT_ID = 1;

	// flag for whether this activity has been in the foreground yet
	private static boolean mHasActivatedOnce = false;
	/**
	 * Static, so the value outlives any one instance. It is set true at the end of onCreate and
	 * onResume, set false in onPause, onStop and onDestroy, and read by isInForeground and
	 * onResume.
	 */
	private static boolean mIsInForeground = false;
	
	// wakelock to keep the screen on
	private PowerManager.WakeLock mWakeLock;
	
	// what type of table are we joining
	private int mNetworkType = Dealer.NETWORK_TYPE_CLIENT;
	/**
	 * Buy-in option sent to the Dealer; it stays 100 when the intent has no buyInID extra.
	 */
	private int mBuyInOption = 100;
	
	// dialog handling (probably remove this)
	private Dialog mConfirmLeaveTableDialog = null;
	private RelativeLayout mLoading = null;
	private RelativeLayout mGameScreen = null;
	
	// this value lets games know the maximum number of cards that can get dealt with shared cards	
	public static final int MAX_SHARED_CARDS = 5;
	
	/**
	 * Posted by onNewIntent with a delay, so the replacement activity starts after this one has
	 * been asked to finish.
	 */
	protected class RestartActivityWithNewIntent implements Runnable {
		private Intent mSavedIntent;
		
		public RestartActivityWithNewIntent(Intent intent) {
			mSavedIntent = intent;
		}
		
		@Override
		public void run() {
			startActivity(mSavedIntent);  
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	
    @Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Ace.updateApplicationContextIfNeeded(getApplicationContext());

		// this is a kluge to deal with problems with low-res, less powerful droids
		// the screen is made full-screen on droids with 320x480 resolutions that
		// should leave enough space
		int w = this.getWindowManager().getDefaultDisplay().getWidth();
		int h = this.getWindowManager().getDefaultDisplay().getHeight();
		if((w==320) && (h==480))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Created here but held only between onResume and onPause, so onResume can rely on it
		// being non-null.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "blackjack");
		
		// set the new context in messageInterface
		if(MessageInterface.getInstance() != null)
			MessageInterface.getInstance().setNewContext(this);
		
		// bit of a kluge, we're stopping the music here but should actually use a fade and queue it back up
		if(SoundEngine.getInstance() != null)
			SoundEngine.getInstance().stop("menu", 0);
		
		// bring up our layout
		if(Ace.isBlackjack())
			setContentView(R.layout.game_blackjack);
		else if(Ace.isCardAce())
			setContentView(R.layout.game_cardace);
		
		// get our main screens out
		mLoading = (RelativeLayout)findViewById(R.id.game_loading_screen);
		
		if(Ace.isBlackjack())
			mLoading.setBackgroundResource(R.drawable.bj_startup_bg);
		else if(Ace.isCardAce())
			mLoading.setBackgroundResource(R.drawable.ca_startup_bg);
		
		mGameScreen = (RelativeLayout)findViewById(R.id.game_screen);
		
		// setup chat button
		ImageButton chatButton = (ImageButton)findViewById(R.id.chat_button);
		chatButton.setOnClickListener(this);
		
		// figure out still what mode to play in and which table id to use
		String tableID = null;
		// Missing extras leave tableID null and mBuyInOption at 100; tableID is passed to the
		// Dealer only when present.
		Bundle extras = this.getIntent().getExtras();
		if((extras != null) && (!extras.isEmpty())) {
			if(extras.containsKey("tableID"))
				tableID = extras.getString("tableID");
			if (extras.containsKey("buyInID"))
				mBuyInOption = extras.getInt("buyInID");
		}
		
		// create our table and dealer
		Table table = new Table();
		Dealer dealer = new Dealer();
			
		dealer.setGameScreen(mGameScreen);
		dealer.setLoadingScreen(mLoading);

		
		
		// create the HUD factory which handles creating and shutting down all the visible HUDs
		Hud hudFactory = HudFactory.getInstance();
		
        // setup the new screens we slide in and out (only the first time)
        if(!mHasActivatedOnce) {
	        // On the first activation both screens start hidden and only the loading screen fades
	        // in over 200 ms; fill-after keeps it at full opacity once the fade ends.
	        mLoading.setVisibility(View.INVISIBLE);
	        mGameScreen.setVisibility(View.INVISIBLE);

			AlphaAnimation animation = new AlphaAnimation(0.00f, 1.00f);
			animation.setDuration(200);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);
			mLoading.startAnimation(animation);
			
			// setup the hints - only do this once and we won't worry about it
	        TextView hintTitle = (TextView)mLoading.findViewById(R.id.hint_text);
	        TextView hintAnswer = (TextView)mLoading.findViewById(R.id.hint_answer);
	        RelativeLayout loadingHintsBlock = (RelativeLayout)mLoading.findViewById(R.id.loading_hint_game_block);
	        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
	        // get a pseudo-random hand for display	
			if(Ace.isBlackjack())
			{
				// The hint layout is inflated into the block first, so the card ImageViews looked
				// up below through mLoading exist.
				inflater.inflate(R.layout.loading_hint_blackjack, loadingHintsBlock, true);
				hintTitle.setText("What's the correct play?");
				
				
				// generate the three numbers we need to make our correct play call	
				ArrayList<Util.CardInfo> hintCards = Util.getRandomHandsForLoadingScreen(getResources());
				ImageView card1 = (ImageView)mLoading.findViewById(R.id.hint_card1);
				ImageView card2 = (ImageView)mLoading.findViewById(R.id.hint_card2);
				ImageView dealerCard = (ImageView)mLoading.findViewById(R.id.hint_dealer_card);

				card1.setImageResource(hintCards.get(0).getImageID());
				card2.setImageResource(hintCards.get(1).getImageID());
				dealerCard.setImageResource(hintCards.get(2).getImageID());
				
				hintAnswer.setText(Hand.correctPlayWithCards(hintCards.get(0).getValue(), hintCards.get(1).getValue(), hintCards.get(2).getValue()).toUpperCase());
			}
			else if(Ace.isCardAce())
			{
				inflater.inflate(R.layout.loading_hint_cardace, loadingHintsBlock, true);
				hintTitle.setText("Know your hole cards");

				// pick the two hole cards and the hint text
				ArrayList<Util.CardInfo> hintCards = Util.getRandomHandsForLoadingScreen(getResources());
				ImageView card1 = (ImageView)mLoading.findViewById(R.id.hint_card1);
				ImageView card2 = (ImageView)mLoading.findViewById(R.id.hint_card2);

				// rotate card 1

				BitmapFactory.Options options = new BitmapFactory.Options();
				// A 16 KB scratch buffer for the decoder, reused by both decodes through the same
				// options object.
				options.inTempStorage = new byte[16 * 1024];
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), hintCards.get(0).getImageID(), options);
		        
				Matrix mtx = new Matrix();
		    	mtx.postRotate(349);
		    	
		    	// recreate the new Bitmap
		    	Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, Util.dpAsPx(40), Util.dpAsPx(56), mtx, true);
		    	bmp.recycle();
		    	card1.setImageBitmap(rotatedBMP);

		    	
		        // rotate second card
				bmp = BitmapFactory.decodeResource(getResources(), hintCards.get(1).getImageID(), options);
				
		    	// mtx still holds the first rotation, so postRotate adds to it: the second card is
		    	// drawn at 349 + 22 = 371 degrees, a net 11.
		    	mtx.postRotate(22);

		    	// recreate the new Bitmap
		    	rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, Util.dpAsPx(40), Util.dpAsPx(56), mtx, true);
		    	bmp.recycle();
		    	card2.setImageBitmap(rotatedBMP);
		    	
		    	// Hint text longer than 20 characters drops to 12 sp, the unit
		    	// TextView.setTextSize uses, so it fits.
		    	if(hintCards.get(2).getValue().length() > 20)
		    		hintAnswer.setTextSize(12);
		    	
				hintAnswer.setText(hintCards.get(2).getValue());
			}
        }
        // otherwise skip the fade-in and show the game screen right away
        else {
        	// On later activations there is no fade, and the game screen shows at once.
        	mLoading.setVisibility(View.INVISIBLE);
	        mGameScreen.setVisibility(View.VISIBLE);
        }
        
        Log.i("blackjack", "-------------------------------------------- Game::onCreate ------------");
		// The buy-in and the optional table id must be on the Dealer before startGame, which
		// receives the callback that ends the loading phase.
		dealer.setBuyInID(mBuyInOption);
		
		if(tableID != null)
			dealer.setTableID(tableID);
		
		dealer.startGame(new GameStartedCallBack());
		
		// Set here so the first onResume, which follows onCreate, does not treat the launch as a
		// return from the background.
		mIsInForeground = true;
	}	
    
	@Override
	protected void onPause() {
		super.onPause();
	
		// Balances the acquire in onResume, so the screen may dim once the activity is paused.
		mWakeLock.release();
		mIsInForeground = false;
		Log.i("blackjack", "-------------------------------------------- Game::onPause ------------");
	}

	@Override
	protected void onResume() {
		super.onResume();

		mWakeLock.acquire();
		Log.i("blackjack", "-------------------------------------------- Game::onResume ------------");
		
		// Offers to rejoin only when onPause or onStop cleared the flag and the Dealer reports no
		// game in progress.
		if(Dealer.getInstance() != null && !mIsInForeground && !Dealer.getInstance().isInGame())
			doDisconnectedFromTable();
		
		mIsInForeground = true;
	}

	public void onStop() {
		super.onStop();
		Log.i("blackjack", "-------------------------------------------- Game::onStop ------------");

		// just pause for now
		Dealer dealer = Dealer.getInstance();
		// The Dealer is paused, not torn down; teardown waits for onDestroy.
		if (dealer != null) {
			dealer.pause();
		}
		
		mIsInForeground = false;
	}
	
	public void onDestroy(){
		super.onDestroy();
		Log.i("blackjack", "-------------------------------------------- Game::onDestroy ------------");

		// Table and Dealer cleanup runs first; doLeaveTable then runs only if Dealer.getInstance
		// still returns an instance.
		cleanup();

		Dealer d = Dealer.getInstance();
		if(d != null)
			d.doLeaveTable();

		// Restarts the menu music that onCreate stopped.
		if(SoundEngine.getInstance() != null)
			SoundEngine.getInstance().play("menu");
		
		mIsInForeground = false;
	}
	
	protected void cleanup() {
		Table t = Table.getInstance();
		if(t!=null)
			t.cleanup();
				
		// delete any global singletons that may exist
		Dealer d = Dealer.getInstance();
		if(d != null)
			d.cleanup();
	}
	
	protected void confirmLeaveTable() {
	}

	
	/**
	 * Only the chat button is routed here; other view ids are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()){
		
		case R.id.chat_button:
			Log.d("Ace:Game::onClick", "clicked chat button");
            Dealer d = Dealer.getInstance();
            if(d != null)
            	d.doShowChat();
            break;
		}
	}
	
	
	protected class LeaveTableDialogListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
	    	switch(v.getId()) {
	    	// Only LEAVE has a case; STAY matches nothing, so this listener does nothing for it.
	    	// Game.super.finish calls Activity.finish on the enclosing activity.
	    	case R.id.popup_modal_right_button:
	    		if(SoundEngine.getInstance() != null)
	    			SoundEngine.getInstance().play("click", false);
	
				Game.super.finish();
				break;
			}
		}
	}

	protected class DisconnectedFromTableDialogListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
	    	switch(v.getId()) {
	    	// REJOIN restarts the game with a null callback, so GameStartedCallBack's fade and
	    	// error handling do not run again.
	    	case R.id.popup_modal_right_button:
	    		if(Dealer.getInstance() != null)
	    			Dealer.getInstance().startGame(null);
				break;
	    	case R.id.popup_modal_left_button:
				// take them to main menu
				Game.this.finish();
				break;
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only the first press of back, with repeat count 0, opens the confirm dialog. Super is
	    // skipped for that press, so the activity stays until LEAVE is chosen. Held-key repeats
	    // and other keys go to super.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			PopupModalDialogueView modalDialogue = new PopupModalDialogueView(Game.this);
			LeaveTableDialogListener diagListener = new LeaveTableDialogListener();
			modalDialogue.setShouldRemoveAfterHiding(true);
			modalDialogue.setShowCloseButton(false);
			modalDialogue.setTitle("Leave Table");
			modalDialogue.setText("Are you sure you want to leave the table?");
			modalDialogue.setupRightButton("LEAVE", diagListener, true);
			modalDialogue.setupLeftButton("STAY", diagListener, true);
			modalDialogue.show();
			return false;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	

	
	public void doDisconnectedFromTable() {
		PopupModalDialogueView modalDialogue = new PopupModalDialogueView(Game.this);
		DisconnectedFromTableDialogListener diagListener = new DisconnectedFromTableDialogListener();
		modalDialogue.setShouldRemoveAfterHiding(true);
		modalDialogue.setShowCloseButton(false);
		modalDialogue.setTitle("Left Table");
		modalDialogue.setText("You appear to have run out of chips or been disconnected from the table.  Would you like to rejoin?");

		modalDialogue.setupRightButton("REJOIN TABLE", diagListener, true);
		modalDialogue.setupLeftButton("MAIN MENU", diagListener, true);
		modalDialogue.show();
	}

	/**
	 * Maps known error strings to messages. Null, empty and unknown strings get the generic retry
	 * text, Table Empty gets no right button so only MAIN MENU remains, and Insufficient Cash
	 * labels it GET CHIPS. What the right button does depends on showMoreChipsOption, not on the
	 * error text.
	 */
	public void doUnableToConnect(String error, boolean showMoreChipsOption) {
		PopupModalDialogueView modalDialogue = new PopupModalDialogueView(mGameScreen.getContext());
		UnableToConnectToTable diagListener = new UnableToConnectToTable(showMoreChipsOption);
		modalDialogue.setShouldRemoveAfterHiding(true);
		modalDialogue.setShowCloseButton(false);
		modalDialogue.setTitle("Unable to Join");

		if(error == null || error.equals("")) {
			modalDialogue.setText("Unable to connect to table.  Would you like to retry?");
			modalDialogue.setupRightButton("REJOIN TABLE", diagListener, true);
		}
		else if(error.equals("Table Full")) {
			modalDialogue.setText("Table is currently full.  Would you like to retry?");
			modalDialogue.setupRightButton("REJOIN TABLE", diagListener, true);
		}
		else if(error.equals("Table Empty")) {
			modalDialogue.setText("Everyone has left this table.");
		}
		else if(error.equals("Insufficient Cash")) {
			modalDialogue.setText("You don't have enough chips to play at this table.  Would you like to get more?");
			modalDialogue.setupRightButton("GET CHIPS", diagListener, true);
		}
		else if(error.equals("Server Full")) {
			modalDialogue.setText("The server is experiencing heavy load. Try again, or come back later.");
			modalDialogue.setupRightButton("REJOIN TABLE", diagListener, true);
		}
		else {
			modalDialogue.setText("Unable to connect to table.  Would you like to retry?");
			modalDialogue.setupRightButton("REJOIN TABLE", diagListener, true);
		}
		modalDialogue.setupLeftButton("MAIN MENU", diagListener, true);
		modalDialogue.show();
	}
	
	protected class UnableToConnectToTable implements View.OnClickListener {
		private boolean mMoreChipsOption;
		
		public UnableToConnectToTable(boolean moreChipsOption) {
			mMoreChipsOption = moreChipsOption;
		}
		
		@Override
		public void onClick(View v) {
	    	switch(v.getId()) {
	    	case R.id.popup_modal_right_button:
	    		// With the chips option, the Chips activity is started and this one finished;
	    		// otherwise the Dealer retries the join.
	    		if (mMoreChipsOption) {
                    Intent i = new Intent();
                    i.setClass(Game.this, Chips.class);
                    startActivity(i);
                    finish();
	    		}
	    		else {
					if(Dealer.getInstance() != null) {
						// pass a null callback here since we're already at the game screen and just going to have to bail back to it
						Dealer.getInstance().startGame(null);
					}
	    		}
				break;
	    	case R.id.popup_modal_left_button:
				// take them to main menu
				Game.this.finish();
				break;
			}
		}
	}
		
	// callback once the communication with the server has completed
	protected class GameStartedCallBack extends AceCallBackInterface {
		@Override
		public void onComplete(){
			// super.onComplete runs before mSuccess is read.
			super.onComplete();
			
			if(mSuccess) {
				 // On success the loading screen fades out over 1000 ms. LoadingFadeOutListener
				 // hides the game screen again when the fade starts, then shows it and hides the
				 // loading screen when the fade ends.
				 AlphaAnimation fadeout = new AlphaAnimation(1.00f, 0.00f);
				 fadeout.setDuration(1000);
				 fadeout.setAnimationListener(new LoadingFadeOutListener());
				 mLoading.startAnimation(fadeout);
				
		        mGameScreen.setVisibility(View.VISIBLE);
			}
			else {
				// On failure the loading screen is dropped at once and the error dialog opens over
				// the game screen. The text Unable to connect matches none of the special cases in
				// doUnableToConnect, so the generic retry message appears without the chips
				// option.
				mLoading.setVisibility(View.INVISIBLE);
		        mGameScreen.setVisibility(View.VISIBLE);
				doUnableToConnect("Unable to connect", false);
			}
		}
	}
	
	protected class LoadingFadeOutListener implements Animation.AnimationListener {
		
		public void onAnimationEnd(Animation animation) {
			mLoading.setVisibility(View.INVISIBLE);
			mGameScreen.setVisibility(View.VISIBLE);
		}
		
		public void onAnimationRepeat(Animation animation) {}
		
		public void onAnimationStart(Animation animation) {
			mLoading.setVisibility(View.VISIBLE);
			mGameScreen.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onNewIntent(Intent i) {
		// getIntExtra falls back to 0 when popupType is absent, so the log shows 0 for intents
		// without a popup.
		Log.d("blackjack", "Game::onNewIntent - got intent: " + i.getIntExtra("popupType", 0));
		
		// An intent with popupType shows its dialog in this instance, and an unrecognized type
		// shows nothing. Any other intent restarts the activity: the Handler, made on the calling
		// thread, starts the new intent 1000 ms later while this instance finishes.
		if(i.hasExtra("popupType")) {
			switch(i.getIntExtra("popupType", 0)) {
			case PopupModalDialogueView.DISCONNECTED_FROM_TABLE:
				doDisconnectedFromTable();
				break;
			case PopupModalDialogueView.UNABLE_TO_CONNECT:
				doUnableToConnect(i.getStringExtra("popupErrorText"), i.getBooleanExtra("popupShowChipsOption", false));
				break;
			}

			super.onNewIntent(i);
		}
		else {
			Handler handler = new Handler();
			handler.postDelayed(new RestartActivityWithNewIntent(i), 1000);
			finish();
		}
	}
	
	/**
	 * Static, so it reports the shared flag as last set by whichever Game instance changed it.
	 */
	public static boolean isInForeground() {
		return mIsInForeground;
	}
}
