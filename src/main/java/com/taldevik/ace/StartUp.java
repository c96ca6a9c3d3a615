/*
 * Runs the main menu screen of the card game. It shows a loading screen, waits for the user
 * character to download, then enables or disables the online buttons and sends taps to other
 * activities. onCreate wires each button to onClick and schedules finishLoading, which polls the
 * character once a second. When the character is ready, or the wait runs out, finishLoading sets
 * mNoNetworkAvailable and mDoneLoading. dispatchTouchEvent, onClick and onStart read those flags,
 * so taps on disabled buttons bring up a connection popup and the badges and avatar are redrawn on
 * each return. onDestroy sets mShuttingDown so a pending poll stops, then tears down the shared
 * singletons.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.offers.TapjoyOffers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for its own buttons and for the popups it opens, so popup
 * button ids also arrive in onClick.
 */
public class StartUp extends Activity implements View.OnClickListener {
	
	/**
	 * Milliseconds the loading screen stays up before the first finishLoading call, even when the
	 * character has already downloaded.
	 */
	private static final int MIN_LOADSCREEN_SHOW_DURATION = 2000; 
	
	private RelativeLayout mMainContainer;
    private Button mPlayButton; 
    private Button mSelectTableButton;
    private ImageButton mMoreChipsButton;
    private ImageButton mFriendsButton;
    private ImageButton mHowToButton;
    private ImageButton mMoreGamesButton;
    private ImageView mProfileImage;
    private Button mMoreChipsBadge;
    private Button mOnlineFriendsBadge;
    
    private ImageView mMoreChipsButtonOverlay;
    private ImageView mFriendsButtonOverlay;
    private ImageView mLeaderboardButtonOverlay;
    private ImageView mMoreGamesButtonOverlay;
    /**
     * Set by finishLoading once the wait ends. onStart redraws the avatar only when this is true,
     * since before then the character may not exist yet.
     */
    private boolean mDoneLoading = false;
    /**
     * True when the wait ended with a character that is not valid. It gates the connection popup
     * in onClick and the touch handling in dispatchTouchEvent.
     */
    private boolean mNoNetworkAvailable = false;
    /**
     * Decides, while there is no network, whether a tap on an online button shows the connection
     * popup or goes to doShowConfirmOnline.
     */
    private boolean mChoseToPlayOffline = false;
    /**
     * Set in onDestroy. A finishLoading call still queued on a handler then returns at once
     * instead of touching views and a character that onDestroy has torn down.
     */
    private boolean mShuttingDown = false;
    private View mBlackOverlay;
    
    /**
     * Rebuilt on each onClick that reaches the switch, so extras or an action from an earlier tap
     * never carry over.
     */
    private Intent intent;
    /**
     * Reset by onCreate, so each start of this activity counts its own calls. The first call comes
     * 2000 ms after onCreate, then retries every 1000 ms. From call 101, about 101 s after start,
     * the menu stops waiting for the character and comes up with what it has.
     */
    static int checkCount = 0;
    
    // updates the online friends badge once the relationship list has arrived
	protected class GotOnlineFriendsCallBack extends AceCallBackInterface {
	    
	    public GotOnlineFriendsCallBack() {
	        super();
	    }
	    
	    @Override
	    public void onComplete() {
	        // super.onComplete runs first, and the reply is then read from mJSON. For
	        // {"counts":{"online":3}} the count 3 is stored on the character and shown on the
	        // badge; a count of 0 hides the badge; a reply without counts or online leaves both
	        // unchanged.
	        super.onComplete();
	        if(mJSON!=null) {
	        	try {
	        		if(mJSON.has("counts")) {
		    			JSONObject counts = mJSON.getJSONObject("counts");
		    			if(counts.has("online")) {
		    				int count = counts.getInt("online");
		    				// Stored so that onStart can redraw the badge when the menu comes back
		    				// into view, without asking the server again.
		    				Character.getUserCharacter().setOnlineFriendsCount(count);
		    				if(count>0) {
			    				mOnlineFriendsBadge.setText(String.valueOf(count));
								mOnlineFriendsBadge.setVisibility(Button.VISIBLE);
							} else {
								mOnlineFriendsBadge.setVisibility(Button.INVISIBLE);
							}
		    			}
		    		}
        		} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    }
	}

	    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Ace.updateApplicationContextIfNeeded(getApplicationContext());
        checkCount = 0;

        setContentView(R.layout.startup);
        
        // The background follows the game type; if neither check matches, the layout's own
        // background stays.
        if(Ace.isBlackjack()){
        	this.findViewById(R.id.startup_container).setBackgroundResource(R.drawable.bj_startup_bg);
        } else if(Ace.isCardAce()){
        	this.findViewById(R.id.startup_container).setBackgroundResource(R.drawable.ca_startup_bg);
        }
        
        Display display = getWindowManager().getDefaultDisplay();
        // Only a default display of exactly 320 by 480 goes full screen. A 480 by 800 display, or
        // 480 by 320 in landscape, keeps the status bar.
        if((display.getWidth() == 320) && (display.getHeight() == 480)){
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mMainContainer = (RelativeLayout) findViewById(R.id.startup_container);
        
        // add listeners to all of the buttons
        mPlayButton = (Button)findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        
        mSelectTableButton = (Button)findViewById(R.id.select_table_button);
        mSelectTableButton.setOnClickListener(this);
        
        ImageButton button = (ImageButton)this.findViewById(R.id.profile_button);
        button.setOnClickListener(this);
        
        mProfileImage = (ImageView)findViewById(R.id.profile_image);
        mProfileImage.setOnClickListener(this);
        
        button = (ImageButton)this.findViewById(R.id.settings_button);
        button.setOnClickListener(this);
        
        mMoreChipsButton = (ImageButton)this.findViewById(R.id.chips_button);
        mMoreChipsButton.setOnClickListener(this);
        
        mMoreChipsButtonOverlay = (ImageView)findViewById(R.id.chips_button_overlay);
        mMoreChipsButtonOverlay.setVisibility(View.INVISIBLE);

	    mMoreChipsBadge = (Button)this.findViewById(R.id.chip_badge);
	    mMoreChipsBadge.setVisibility(View.INVISIBLE);
	    
        button = (ImageButton)this.findViewById(R.id.spreadtheword_button);
        button.setOnClickListener(this);
        
        mFriendsButton = (ImageButton)this.findViewById(R.id.friends_button);
        mFriendsButton.setOnClickListener(this);
        
        mFriendsButtonOverlay = (ImageView)findViewById(R.id.friends_button_overlay);
        mFriendsButtonOverlay.setVisibility(View.INVISIBLE);
        
        mOnlineFriendsBadge = (Button)this.findViewById(R.id.online_friends_badge);
	    mOnlineFriendsBadge.setVisibility(View.INVISIBLE);
        
        mMoreGamesButton = (ImageButton)this.findViewById(R.id.moregames_button);
        mMoreGamesButton.setOnClickListener(this);
        
        mMoreGamesButtonOverlay = (ImageView)findViewById(R.id.moregames_button_overlay);
        mMoreGamesButtonOverlay.setVisibility(View.INVISIBLE);
        
        mBlackOverlay = findViewById(R.id.startup_overlay);
        mBlackOverlay.setVisibility(View.INVISIBLE);
        
        mDoneLoading = false;
         
        // setup the message interface with our context
        MessageInterface.createInstance(this);
		
        // finishLoading first runs after MIN_LOADSCREEN_SHOW_DURATION. From then on it reschedules
        // itself until the character is ready, for about 100 s.
        new Handler().postDelayed(
			    new Runnable() {
				    public void run() {
				        finishLoading();
				    }
				}, MIN_LOADSCREEN_SHOW_DURATION);
        
        // Connects the offers library using the application context; onDestroy finalizes this
        // instance and the offers instance.
        TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
        
    }
    
    public void finishLoading() {
        if (mShuttingDown) return;
        
        // checkCount is static and only onCreate resets it. Example: the call at about 2 s is
        // number 1. If the character is still missing or downloading at each check, numbers 2 to
        // 100 follow a second apart. Number 101 fails the checkCount test, so the code below runs
        // with whatever character exists.
        checkCount++;
        Log.d("blackjack", "StartUp::finishLoading - number of calls: " + checkCount);
        // retry every second until the user character has finished downloading, for 100 calls
        if (checkCount <= 100 && (!Character.hasUserCharacter() || Character.getUserCharacter().isDownloading())) {
            new Handler().postDelayed(
			    new Runnable() {
				    public void run() {
				        finishLoading();
				    }
				}, 1000);
            return;
        } 
        Log.d("blackjack", "StartUp::finishLoading - character is done loading!");
        // From here on, onStart may redraw the avatar.
        mDoneLoading = true;

        // A character that is not valid counts as having no connection. This covers a failed
        // download and, once the wait has run out, one that never finished.
        if (!Character.getUserCharacter().isValid()) {            
            mNoNetworkAvailable = true;
            
            // set the buttons to look disabled 
            mPlayButton.setEnabled(false);
            // Each online button is disabled but keeps its clickable flag. The friends, chips and
            // more-games buttons also get their overlay shown. dispatchTouchEvent turns taps on
            // these buttons into onClick calls that show the popup.
            mPlayButton.setClickable(true);             
            mSelectTableButton.setEnabled(false);
            mSelectTableButton.setClickable(true);
            
            mFriendsButtonOverlay.setVisibility(View.VISIBLE);
            mFriendsButton.setEnabled(false);
            mFriendsButton.setClickable(true);
            
            mMoreChipsButtonOverlay.setVisibility(View.VISIBLE);
            mMoreChipsButton.setEnabled(false);
            mMoreChipsButton.setClickable(true);
            
            mMoreGamesButtonOverlay.setVisibility(View.VISIBLE);
            mMoreGamesButton.setEnabled(false); 
            mMoreGamesButton.setClickable(true);
            
            Log.e("blackjack", "StartUp::finishLoading - unable to connect");

            // Reconnecting of the message interface is switched off here and switched back on in
            // the valid branch below.
            MessageInterface.setConnectAgain(false);

            // The character's failure text, if there is one, is shown once right away; later taps
            // on disabled buttons show it again through onClick.
            if (Character.getUserCharacter().getEditFailedString() != null) {
                  PopupModalDialogueView dialogueView = new PopupModalDialogueView(this, 160);
                  dialogueView.setShouldRemoveAfterHiding(true);
                  dialogueView.setTitle("Connection Failed");
                  dialogueView.setText(Character.getUserCharacter().getEditFailedString());
                  dialogueView.show();
            }
        }
        
        else { 
            Server server = Server.getInstance();
            // The online friend count is fetched asynchronously. GotOnlineFriendsCallBack updates
            // the badge when the reply arrives, which may be after the loading screen has gone.
            server.getRelationships("online", "RECENT", new GotOnlineFriendsCallBack());
            
            // Clearing the flag stops dispatchTouchEvent and onClick from treating taps as
            // offline.
            mNoNetworkAvailable = false;
            
            // set buttons to look enabled
            mPlayButton.setEnabled(true);
            mSelectTableButton.setEnabled(true);
            
            mFriendsButtonOverlay.setVisibility(View.INVISIBLE);
            mFriendsButton.setEnabled(true);
            
            mMoreChipsButtonOverlay.setVisibility(View.INVISIBLE);
            mMoreChipsButton.setEnabled(true);
            
            mMoreGamesButtonOverlay.setVisibility(View.INVISIBLE);
            mMoreGamesButton.setEnabled(true);
            
            MessageInterface.setConnectAgain(true);
                        
            // Alerts are fetched only if the message interface instance exists. General alerts are
            // requested first, then those of type "start".
            if (MessageInterface.getInstance() != null) {
                MessageInterface.getInstance().downloadGeneralAlerts();
                MessageInterface.getInstance().downloadAlertForType("start");
            }
            
            PopupBuyGift.loadData();
            
            // update the daily chips badge
            if (Character.getUserCharacter().getDailyChips() > 0) {
            	// A daily chip count of zero or less leaves the badge hidden, as onCreate set it.
            	mMoreChipsBadge.setText(String.valueOf(Character.getUserCharacter().getDailyChips()));
            	mMoreChipsBadge.setVisibility(Button.VISIBLE);
            }
        }
        
        // Runs on both branches. A non-null avatar image is registered to fill mProfileImage when
        // it loads; without one, the default picture is shown.
        AsyncImage avatar = Character.getUserCharacter().getAvatarNeutral();
		if (avatar != null) {
			avatar.registerForUpdate(mProfileImage);
			
        } else {
        	mProfileImage.setImageResource(R.drawable.avatar_default);
        }
        		
        // fade away the loading screen
        Log.d("blackjack", "StartUp::finishLoading - about to hide loading screen");

        // This is reached once the character has finished downloading, or once the waiting has run
        // out; then an unfinished character counts as offline.
        Util.hideLoadingScreenAnimated(true);
        

    }    
    


    /**
     * A disabled view takes no taps, so a tap that lands on one of the online buttons that
     * finishLoading disabled is handed to onClick here, which brings up the no-network popup.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_UP is checked, so one tap opens at most one popup. The tap point is tested
        // against each button's visible rectangle from getGlobalVisibleRect, and bounds is reused
        // for each button.
        if (mNoNetworkAvailable && event.getAction() == MotionEvent.ACTION_UP) {
            Rect bounds = new Rect();
            for (View button : new View[] {mPlayButton, mSelectTableButton, mFriendsButton, mMoreChipsButton, mMoreGamesButton}) {
                if (!button.isEnabled() && button.getGlobalVisibleRect(bounds) && bounds.contains((int) event.getX(), (int) event.getY())) {
                    // Enabled buttons are skipped here, so for them only the normal click path
                    // fires.
                    onClick(button);
                }
            }
        }
        // The event always continues to the normal dispatch afterwards, whether or not a popup was
        // opened.
        return super.dispatchTouchEvent(event);
    }

    // use this function to bring up the AlertView for first time instruction
    public void doShowConfirmPlayFromButton(Button b) { 
    	// The activity is passed as the listener for both buttons, so PLAY and TUTORIAL come back
    	// to onClick as popup_modal_left_button and popup_modal_right_button. The close button is
    	// hidden, so the prompt offers only those two buttons.
    	PopupModalDialogueView dialogueView = new PopupModalDialogueView(this, 160);
		dialogueView.setShowCloseButton(false);
		dialogueView.setTitle("Welcome");
		dialogueView.setText("Would you like to see the tutorial before starting? (You can also see it by clicking HowTo on the main screen.)");
		dialogueView.setupRightButton("TUTORIAL", this, true);
		dialogueView.setupLeftButton("PLAY", this, true);
		dialogueView.show();
        
   }
    
    public void doShowConfirmOnline() { 
        
    }
    
    public void showConfirmOnlineClickedYes() {

    }

     public void showConfirmOnlineClickedYesAlways() {
    	 
     }
    
    public void showConfirmOnlineClickedNo() {
    	
    }
    
    public void doSpreadTheWord() {
    	
    }
    
    public void showBlackOverlay() {
    	mBlackOverlay.setVisibility(View.VISIBLE);
    }
    
    public void hideBlackOverlay() {
    	mBlackOverlay.setVisibility(View.INVISIBLE);
    }
    
    public void setDoneLoading(boolean done) {
    	mDoneLoading = done;
    }
    
    public boolean isDoneLoading() {
    	return mDoneLoading;
    }
    
    public String getSpreadTheWordText() {
    	// Builds the HTML body of the share message. It picks the blackjack or hold 'em text by
    	// game type and inserts the user's character ID as the friend code; onClick converts the
    	// result with Html.fromHtml.
    	return Ace.isBlackjack() ? "<p>I just downloaded a new game I thought you might enjoy.</p><p>Check out Card Ace: Blackjack - a free, online, multiplayer version of Blackjack for Android, webOS, the iPhone, and Facebook!</p><p>Add my friend code <b>" + Character.getUserCharacter().getCharacterID() + "</b> and join me online.</p><p>&bull; <a href=\"http://www.brightleaf.example/games/cardace/androidBlackjack.php\">Android Version</a><br/>&bull; <a href=\"http://www.brightleaf.example/games/cardace/itunesBlackjack.php\">iPhone Version</a><br/>&bull; <a href=\"http://www.brightleaf.example/games/cardace/facebookBlackjack.php\">Facebook Version</a><br/>&bull; <a href=\"http://www.brightleaf.example/games/cardace/palmBlackjack.php\">Palm version</a></p><hr/><p>Card Ace: Blackjack, from Brightleaf Studio, brings the strategy of Blackjack to a FREE game you can play with people all over the globe!</p><p>Already have Card Ace: Hold 'Em or Word Ace? Your Friend List, XP, and chips all carry over between games!</p><p>&bull; Play online with your friends <br/>&bull; Free to play <br/>&bull; Earn chips every day <br/>&bull; Friend Lists, and the ability to track and join your friends' games <br/>&bull; Buy cool gifts for everyone at the table <br/>&bull; A unique picture-based \"emote\" system and full text chat <br/>&bull; Hop into a public game, or set up a private game for you and your friends <br/>&bull; Earn dozens of Awards! </li><li> Endlessly replayable!</p>" : "<p>I just downloaded a new game I thought you might enjoy.</p><p>Check out Card Ace - a free online version of Texas Hold 'Em for for Android, webOS, the iPhone, and Facebook!</p><p>Add my friend code <b>" + Character.getUserCharacter().getCharacterID() + "</b> and join me online.</p><p>&bull; <a href=\"http://www.brightleaf.example/games/cardace/androidCardAce.php\">Android Version</a><br/>&bull; <a href=\"http://www.brightleaf.example/games/cardace/itunesCardAce.php\">iPhone Version</a><br/>&bull; <a href=\"http://www.brightleaf.example/games/cardace/facebookCardAce.php\">Facebook Version</a><br/>&bull; <a href=\"http://www.brightleaf.example/games/cardace/palmCardAce.php\">Palm version</a></p><hr/><p>Card Ace, from Brightleaf Studio, brings the strategy of Texas Hold 'Em into a <b>FREE</b> game you can play against people all over the globe!</p><p>Already have Card Ace: Blackjack or Word Ace? Your Friend List, XP, and chips all carry over between games!</p><p>&bull; Play online with your friends <br/>&bull; Free to play <br/>&bull; Earn chips every day <br/>&bull; Friend Lists, and the ability to track and join your friends' games <br/>&bull; Buy cool gifts for everyone at the table <br/>&bull; A unique picture-based \"emote\" system and full text chat <br/>&bull; Hop into a public game, or set up a private game for you and your friends <br/>&bull; Earn dozens of Awards! </li><li> Endlessly replayable!</p>";
    }

    
    @Override
    public void onStart() {
        super.onStart();

        Log.d("blackjack", "StartUp::onStart - calling SoundEngine::play");
        
        // Runs on each return to the menu, such as after closing the chips or friends screen, so
        // the badges show the counts stored on the character. It is skipped while offline or
        // before a character exists.
        if (!mNoNetworkAvailable && Character.hasUserCharacter()) {
	        if (Character.getUserCharacter().getDailyChips() > 0) {
	        	mMoreChipsBadge.setText(String.valueOf(Character.getUserCharacter().getDailyChips()));
	        	mMoreChipsBadge.setVisibility(Button.VISIBLE);
	        } else {
	        	mMoreChipsBadge.setVisibility(Button.INVISIBLE);
	        }
	        
	        if (Character.getUserCharacter().getOnlineFriendsCount() > 0) {
	        	mOnlineFriendsBadge.setText(String.valueOf(Character.getUserCharacter().getOnlineFriendsCount()));
	        	mOnlineFriendsBadge.setVisibility(Button.VISIBLE);
	        } else {
	        	mOnlineFriendsBadge.setVisibility(Button.INVISIBLE);
	        }
        }
        
        if (SoundEngine.getInstance() != null) {
            // Menu music starts here and stops in onStop, so it plays only while the menu is
            // visible.
            SoundEngine.getInstance().play("menu",true);
        }
        
        if(MessageInterface.getInstance() != null){
        	// Points the message interface back at this activity each time the menu becomes
        	// visible.
        	MessageInterface.getInstance().setNewContext(this);
        }
        
        
        // Before finishLoading completes the character may be missing, so the avatar is only
        // redrawn after loading.
        if (mDoneLoading) {
            
        	AsyncImage avatar = Character.getUserCharacter().getAvatarNeutral();
			if (avatar != null) {
				avatar.registerForUpdate(mProfileImage);
	        } else {
	        	mProfileImage.setImageResource(R.drawable.avatar_default);
	        }

        }
    }
    
    @Override
    public void onStop() {
        if (SoundEngine.getInstance() != null) {
            SoundEngine.getInstance().stop("menu",0);
        }
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        // The offers and connect instances are finalized first. mShuttingDown is then set before
        // the singletons and the user character are destroyed, so a finishLoading still queued on
        // a handler returns at once.
        TapjoyOffers.getTapjoyOffersInstance().finalize();
        TapjoyConnect.getTapjoyConnectInstance(this).finalize();
        mShuttingDown = true;
        Table.destroyInstance();
        Dealer.destroyInstance();
        Server.destroyInstance();
        HudFactory.removeInstance();
        Character.destroyUserCharacter();

        AwardView.cleanAwards();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press stops the music and turns off reconnecting. Repeats
        // from a held key, like every other key, go straight to the default handling.
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (SoundEngine.getInstance() != null) {
                SoundEngine.getInstance().stop("menu",0);
            }
            MessageInterface.setConnectAgain(false);
            
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    
	public void onClick(View view) {
        
        // There are three paths. Offline taps on the five online buttons show a connection popup.
        // Offline taps after choosing to play offline go to doShowConfirmOnline. All other taps
        // reach the switch, including popup buttons and the profile, settings and share buttons.
        int viewID = view.getId(); 
        
        
        //  show a dialogue if we do not have a network connection      
          if (mNoNetworkAvailable && !mChoseToPlayOffline && (viewID == R.id.play_button 
                    || viewID == R.id.select_table_button
                    || viewID == R.id.friends_button
                    || viewID == R.id.chips_button
                    || viewID == R.id.moregames_button)) {
              
            Log.d("blackjack", "StartUp::onClick - clicked on a disabledbutton");
              // bring up a popup if the user clicks on a disabled button while we have no network connection 
              PopupModalDialogueView dialogueView = new PopupModalDialogueView(this, 160);
              dialogueView.setShouldRemoveAfterHiding(true);
              // The character's failure text is used when there is one. Otherwise the popup shows
              // a generic no-network message with an OK button that has no listener.
              if (Character.hasUserCharacter() && Character.getUserCharacter().getEditFailedString() != null) {
                  dialogueView.setTitle("Connection Failed");
                  dialogueView.setText(Character.getUserCharacter().getEditFailedString());
                  dialogueView.setShowCloseButton(true);
              }
              else {
                  dialogueView.setTitle("No Network");
                  dialogueView.setText("An internet connection is required for this option. Please enable a connection and then restart.");
                  dialogueView.setupRightButton("OK", null, true);
              }
              dialogueView.show();
          }

          // no network, but the user chose to play offline
         else if (mNoNetworkAvailable && mChoseToPlayOffline && (viewID == R.id.play_button
                     || viewID == R.id.select_table_button
                     || viewID == R.id.friends_button
                     || viewID == R.id.chips_button)) {
             doShowConfirmOnline();   
         }
         // no network problems
         else {  
             // More-games opens the offers wall with the character's combo ID before the switch
             // runs.
             if(viewID == R.id.moregames_button && Character.hasUserCharacter()){
                 TapjoyOffers.getTapjoyOffersInstance().showOffers(this, Character.getUserCharacter().getComboID());
             }
    		
    		intent = new Intent();
    		// Private preferences that remember whether Play has been tapped before.
    		SharedPreferences localUserData = getSharedPreferences("AceUserData", MODE_PRIVATE);
            
            switch (viewID) {
            	case R.id.play_button:
                    // Example: on a fresh install the flag reads false, is written as true, and
                    // the prompt is shown. The flag is saved before any choice is made, so even if
                    // the prompt is dismissed, the next tap goes straight to the game.
                    boolean clickedPlayButtonAlready = localUserData.getBoolean("clickedPlayButton", false);
                    if (clickedPlayButtonAlready == false) {
                        SharedPreferences.Editor editor = localUserData.edit();
                        editor.putBoolean("clickedPlayButton", true);
                        editor.commit();
                        // The first tap asks first: TUTORIAL or PLAY.
                        doShowConfirmPlayFromButton(mPlayButton);
                        break;
                    }
                    // Later taps fall through to the game, as PLAY in the prompt does.
				case R.id.popup_modal_left_button:
                    // Reached from a repeat Play tap or from PLAY in the first-time prompt.
                    intent.setClass(this, Game.class);
                    intent.putExtra("type", "blackjack");
                    startActivity(intent);
					
					break;
				// TUTORIAL in the first-time prompt
				case R.id.popup_modal_right_button:
					intent.setClass(this, HowTo.class);
					startActivity(intent);
					break;
				case R.id.select_table_button:
					intent.setClass(this, TableMenu.class);
                    intent.putExtra("type", "blackjack");
					startActivity(intent);

					break;
				case R.id.settings_button:
					intent.setClass(this, Settings.class);
                    intent.putExtra("type", "blackjack");
					startActivity(intent);
										
					break;
				case R.id.spreadtheword_button:
                    
					// share the message through any app that accepts it
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    // No target class is set, so the system picks the app that receives the
                    // message.
                    intent.setType("text/html");
                                        
                    if(Ace.isBlackjack()){
                    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Card Ace: Blackjack!");
                    } else {
                    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Card Ace: Hold 'Em!");
                    }
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getSpreadTheWordText()));
                    intent.putExtra("type", "blackjack");
                    startActivity(intent);
                    
					break;
				case R.id.profile_button:
				// The profile button and the avatar image both open the profile.
				case R.id.profile_image:
					intent.setClass(this, Profile.class);
					intent.putExtra("type", "blackjack");
					startActivity(intent);
					break;				
				case R.id.friends_button:
					intent.setClass(this, Friends.class);
					intent.putExtra("type", "blackjack");
					startActivity(intent);
					break;
				case R.id.chips_button:
					intent.setClass(this, Chips.class);
					intent.putExtra("type", "blackjack");
					startActivity(intent);
					break;
				default:
					// Ids without a case, such as more-games, end here without starting an
					// activity.
					return;
            }
        }
	
	}
	
}
