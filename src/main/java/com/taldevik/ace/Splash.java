/*
 * Runs the app's startup sequence. A logo fades in, stays while the user character and awards are
 * set up, then fades out. A loading screen with a random hint hand then fades in, and after a
 * delay the StartUp activity is launched and this one finishes. Control passes along chained
 * animation listeners and Handler posts: FadeInListener calls splashDidFinishShowing, which
 * schedules the fade-out; FadeOutListener calls splashDidFinishHiding, whose LoadingFadeInListener
 * launches the next screen. The move to StartUp is timed only by these delays, not by whether user
 * setup has finished.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;

public class Splash extends Activity {

    // The logo that will show up first.
    private ImageView mSplashLogo;
    
    // This is the layout for when we're loading the user's info
    private RelativeLayout mLoadingScreen;
    
    // Time to stay on the loading screen.
    private static final long SPLASHTIME = 1000;
    
    /**
     * Set to true by SetupUserCallBack after the server reply has been handled, whatever its
     * outcome.
     */
    private boolean mDoneSettingUpUser = false;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Stores the application context rather than the activity, so the stored context outlives
    	// this short-lived screen.
    	Ace.setApplicationContext(getApplicationContext());
    	
    	Display display = getWindowManager().getDefaultDisplay(); 
    	// Only an exact 320 wide by 480 high display matches, so a 480x320 landscape display keeps
    	// its status bar.
    	if(display.getWidth() == 320 && display.getHeight() == 480) {
    		// Hide the status bar on 320x480 displays.
    		this.getWindow().setFlags(
    				WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
        // Set up our defaults
        Settings.loadDefaults(this.getApplicationContext());
        
        // Create the sound engine
        SoundEngine.createInstance(this.getApplicationContext());

        // Set up the content view.
        this.setContentView(R.layout.splash);
        
        // Fetch the actual logo
        mSplashLogo = (ImageView) findViewById(R.id.splash_screen);
        // The logo stays hidden outside the fade-in animation until splashDidFinishShowing sets it
        // to VISIBLE.
        mSplashLogo.setVisibility(View.INVISIBLE);
        
        // Fetch the loading screen
        mLoadingScreen = (RelativeLayout) findViewById(R.id.splash_loading_screen);
        // The background depends on the game variant; if neither variant applies, the layout's own
        // background remains.
        if (Ace.isBlackjack()) {
            mLoadingScreen.setBackgroundResource(R.drawable.bj_startup_bg);
        } else if (Ace.isCardAce()) {
            mLoadingScreen.setBackgroundResource(R.drawable.ca_startup_bg);
        }
        mLoadingScreen.setVisibility(View.INVISIBLE);
        
        // duration of 200ms
        AlphaAnimation fadeInEffect = new AlphaAnimation(0, 1);
        fadeInEffect.setDuration(200);
        // When this animation ends, its listener starts the rest of the startup chain.
        fadeInEffect.setAnimationListener(new FadeInListener());
        mSplashLogo.startAnimation(fadeInEffect);
        
        // Set up the pixel density
        Util.setPixelDensity(getResources().getDisplayMetrics().density);
        
        // Get the TextView within the layout
        TextView hintTitle = (TextView)mLoadingScreen.findViewById(R.id.hint_text);
        
        // Create the game block that displays the hints
        TextView hintAnswer = (TextView)mLoadingScreen.findViewById(R.id.hint_answer);
        RelativeLayout loadingHintsBlock = (RelativeLayout)mLoadingScreen.findViewById(R.id.loading_hint_game_block);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Get a random hand for the hint screen
        ArrayList<Util.CardInfo> cards;
        
        // If neither variant applies, no hint layout is inflated and the hint text views keep
        // their layout content.
        if (Ace.isBlackjack()) {
            inflater.inflate(R.layout.loading_hint_blackjack, loadingHintsBlock, true);
            // Set the title text
            hintTitle.setText("What's the correct play?");
            // The list needs at least three entries: the two player cards and the dealer's card.
            // The answer is computed from their three values.
            cards = Util.getRandomHandsForLoadingScreen(getResources());
            
            // Set up the image views
            ImageView card1 = (ImageView)mLoadingScreen.findViewById(R.id.hint_card1);
            ImageView card2 = (ImageView)mLoadingScreen.findViewById(R.id.hint_card2);
            ImageView dealerCard = (ImageView)mLoadingScreen.findViewById(R.id.hint_dealer_card);
            
            card1.setImageResource(cards.get(0).getImageID());
            card2.setImageResource(cards.get(1).getImageID());
            dealerCard.setImageResource(cards.get(2).getImageID());
            
            // Set the text view text to the answer
            hintAnswer.setText(Hand.correctPlayWithCards(cards.get(0).getValue(), cards.get(1).getValue(), cards.get(2).getValue()).toUpperCase());
        } else if (Ace.isCardAce()){
            inflater.inflate(R.layout.loading_hint_cardace, loadingHintsBlock, true);
            // Set the title text
            hintTitle.setText("Know your hole cards");
            // In this mode only the first two entries are drawn as cards; the third entry's value
            // is used as the hint text.
            cards = Util.getRandomHandsForLoadingScreen(getResources());        
            
            // Set up the image views
            ImageView card1 = (ImageView)mLoadingScreen.findViewById(R.id.hint_card1);
            ImageView card2 = (ImageView)mLoadingScreen.findViewById(R.id.hint_card2);
            
            Options options = new Options();
            // A 16 KB scratch buffer for decoding, shared by both decodes through the same options
            // object.
            options.inTempStorage = new byte[16384];
            
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), cards.get(0).getImageID(), options);
            Matrix mtx = new Matrix();
            // A rotation of 349 degrees tilts the first card 11 degrees counterclockwise.
            mtx.postRotate(349);
            // Takes the top-left 40x56 dp region of the decoded image and rotates it, so the
            // decoded bitmap must be at least that many pixels in each dimension.
            Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0,  
                    Util.dpAsPx(40), Util.dpAsPx(56), mtx, true);
            // The source can be recycled because createBitmap with a non-identity matrix returns a
            // separate bitmap.
            bmp.recycle();
            card1.setImageBitmap(rotatedBMP);
            
            bmp = BitmapFactory.decodeResource(getResources(), cards.get(1).getImageID(), options);
            // postRotate adds to the existing matrix: 349 + 22 = 371 degrees, which is 11 degrees
            // clockwise, mirroring the first card's tilt.
            mtx.postRotate(22);
            rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, 
                    Util.dpAsPx(40), Util.dpAsPx(56), mtx, true);
            bmp.recycle();
            card2.setImageBitmap(rotatedBMP);
            
            // Set the text view text the answer
            if (cards.get(2).getValue().length() > 20) {
                hintAnswer.setTextSize(12);
            }
            hintAnswer.setText(cards.get(2).getValue());
        }
    }
    
    protected class FadeInListener implements AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Next step in the chain: sets up the user and schedules the logo fade-out.
            Splash.this.splashDidFinishShowing();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }
        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }
    }
    
    protected class FadeOutListener implements AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Next step in the chain: hides the logo and fades in the loading screen.
            Splash.this.splashDidFinishHiding();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }
        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

    }
    
    protected class LoadingFadeInListener implements AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Made VISIBLE once the fade ends, so the loading screen stays on screen after the
            // animation.
            mLoadingScreen.setVisibility(View.VISIBLE);
            // Created on the UI thread inside the animation callback, so the Runnable also runs on
            // the UI thread and can start an activity.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                 public void run() {
                     Log.d("blackjack", "Splash::splashDidFinishHiding - about to start up start menu");
                     Intent mainIntent = new Intent(Splash.this, StartUp.class);
                     Splash.this.startActivity(mainIntent);
                     // Finishing removes the splash from the back stack, so pressing Back in
                     // StartUp does not return here.
                     Splash.this.finish();
                 }
            }, SPLASHTIME);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }
        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }
    }
    
    /**
     * Reads mJSON, which this class inherits from AceCallBackInterface, as the server reply for
     * user setup.
     */
    protected class SetupUserCallBack extends AceCallBackInterface {
        @Override
        public void onComplete() {
            super.onComplete();
            Log.d("blackjack", "Splash::SetupUserCallBack::onComplete - user setup complete!!!");
            
            Character user = Character.getUserCharacter();
            try {
                // Three outcomes: no reply, a reply with an "error" key, or success. Only success
                // saves the user.
                if (mJSON == null) {
                    Log.e("blackjack", "Splash::SetupUserCallBack::onComplete - No content back from server!");
                    user.onDownloadFailure(null);
                } else if (mJSON.has("error")) {
                    Log.e("blackjack", "Splash::SetupUserCallBack::onComplete - did not setup user. Error: " + mJSON.getString("error"));
                    user.onDownloadFailure(mJSON);
                } else {
                    Log.d("blackjack", "Splash::SetupUserCallBack::onComplete - Set up user");
                    user.onDownloadSuccess(mJSON);
                    user.save();
                }
            } catch (JSONException e) {
                // A JSONException is only printed. Execution still reaches the lines below, so the
                // downloading state is cleared in every path.
                e.printStackTrace();
            }
            
            mDoneSettingUpUser = true;
            // Cleared whether setup succeeded, failed or threw.
            user.setIsDownloading(false);
        
        }
    }
    
    // Called once the splash logo has finished fading in.
    public void splashDidFinishShowing() {
        // make the logo visible again
        mSplashLogo.setVisibility(View.VISIBLE);
        
        // setup the user character
        Character.setupUserCharacter(new SetupUserCallBack());
        
        // setup awards
        AwardView.setupAwards();
        
        // Give the logo time to sit there
        Handler handler = new Handler();
        // Logo timeline: a 200 ms fade-in, then SPLASHTIME * 2 = 2000 ms on screen, then a 200 ms
        // fade-out. With the 200 ms loading fade-in and its 1000 ms wait, StartUp opens about 3.6
        // s after launch.
        handler.postDelayed(new Runnable() {
             public void run() {
                 // duration of 200ms
                 AlphaAnimation fadeOutEffect = new AlphaAnimation(1, 0);
                 fadeOutEffect.setDuration(200);
                 fadeOutEffect.setAnimationListener(new FadeOutListener());
                 mSplashLogo.startAnimation(fadeOutEffect);
             }
        }, SPLASHTIME * 2);
    }
    
    /**
     * Runs once the logo's fade-out ends. The logo is set INVISIBLE so it doesn't reappear when
     * the animation clears.
     */
    public void splashDidFinishHiding() {
        mSplashLogo.setVisibility(View.INVISIBLE);
        
        // duration of 200ms
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        fadeIn.setAnimationListener(new LoadingFadeInListener());
        mLoadingScreen.startAnimation(fadeIn);
    }

}
