/*
 * Drives the betting controls of a card game's heads-up display, switching among three button
 * groups: the lock-option checkboxes, the fold/call/raise buttons, and the raise panel with its
 * horizontal scroller. Each show method stops running slides, slides groups out or in, and sets
 * their final visibility in a delayed runnable once the slide ends. Three hidden flags change at
 * once to record which group is logically shown. onClick acts on the current PlayerUser only while
 * the tapped button's group is flagged shown, and scrollToValue and onTouch convert between a
 * raise amount and the scroller's offset in opposite directions. startNewHand writes hints off to
 * shared preferences after two counted betting actions, and one instance is kept in the inherited
 * mHud, created lazily by getInstance.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CardAceHud extends Hud
{
    // ------------------------

    public static final int HUD_BUTTON_ANIMATION_DURATION_MS = 500;
    public static final int RACK_TIMER_PULSE_DURATION_MS = 350;

    /**
     * Each translation is measured in fractions of the animated view's own size: right-out moves
     * from 0 to +1 widths, sliding the view off to the right, and right-in goes from +1 back to 0.
     * The instances are shared between views, and each show method sets their duration just before
     * starting them.
     */
    private TranslateAnimation mRightOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, +1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
    private TranslateAnimation mRightInAnim  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
    /**
     * The left pair mirrors the right pair with -1 widths, so left-side groups leave and enter
     * over the left edge.
     */
    private TranslateAnimation mLeftOutAnim  = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
    private TranslateAnimation mLeftInAnim   = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
    /**
     * Down moves from 0 to +1 of the view's own height, so the raise panel drops off below; up
     * reverses this from +1 to 0.
     */
    private TranslateAnimation mDownAnim     = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, +1f);
    private TranslateAnimation mUpAnim       = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, +1f, Animation.RELATIVE_TO_SELF, 0f);

    private RelativeLayout mBetLockButtonsLeft;
    private RelativeLayout mBetLockButtonsRight;

    private RelativeLayout mBetButtonsLeft;
    private RelativeLayout mBetButtonsRight;

    private RelativeLayout mRaiseButtons;

    private ImageView mRaiseLeftButton;
    private ImageView mRaiseRightButton;

    private Button mBetFoldButton;
    private ImageView mBetFoldButtonOverlay;
    private Button mBetCallButton;
    private ImageView mBetCallButtonOverlay;
    private Button mBetRaiseButton;
    private ImageView mBetRaiseButtonOverlay;

    private ImageButton mRaiseCancelButton;
    private ImageButton mRaiseConfirmButton;

    private Button mBetLockFoldButton;
    private ImageView mBetLockFoldButtonIcon;
    private Button mBetLockCheckButton;
    private ImageView mBetLockCheckButtonIcon;

    private Button mHintBet;

    /**
     * True while a group is logically hidden. The show methods change these flags at once, while
     * view visibility lags until the delayed runnable fires, so onClick tests the flags and not
     * visibility.
     */
    private boolean mBetButtonsHidden;
    private boolean mRaiseButtonsHidden;
    private boolean mBetLockButtonsHidden;

    /**
     * mShouldShowHints starts true and is cleared only by startNewHand; mHintBetCount counts fold,
     * call and confirmed raise taps.
     */
    private boolean mShouldShowHints;
    private int mHintBetCount;

    // ------------------------

    public CardAceHud()
    {
        super();

        // Views are looked up and listeners set only when the inherited mHudView exists; otherwise
        // every view field keeps its default.
        if( mHudView != null )
        {
            // find views...
            mBetLockButtonsLeft = (RelativeLayout) mHudView.findViewById(R.id.bet_lock_buttons_left);
            mBetLockButtonsRight = (RelativeLayout) mHudView.findViewById(R.id.bet_lock_buttons_right);

            mBetButtonsLeft = (RelativeLayout) mHudView.findViewById(R.id.bet_buttons_left);
            mBetButtonsRight = (RelativeLayout) mHudView.findViewById(R.id.bet_buttons_right);
            
            mRaiseButtons = (RelativeLayout) mHudView.findViewById(R.id.raise_buttons);

            mSpinner = (HorizontalScrollView) mHudView.findViewById(R.id.bet_scroller);
            mSpinnerContainer = (LinearLayout) mHudView.findViewById(R.id.bet_scroller_container);
            
            mRaiseLeftButton = (ImageView) mHudView.findViewById(R.id.decrease_bet);
            mRaiseRightButton = (ImageView) mHudView.findViewById(R.id.increase_bet);

            mBetFoldButton = (Button)mHudView.findViewById(R.id.bet_fold_button);
            mBetFoldButtonOverlay = (ImageView)mHudView.findViewById(R.id.bet_fold_button_overlay);
            mBetCallButton = (Button)mHudView.findViewById(R.id.bet_call_button);
            mBetCallButtonOverlay = (ImageView)mHudView.findViewById(R.id.bet_call_button_overlay);
            mBetRaiseButton = (Button)mHudView.findViewById(R.id.bet_raise_button);
            mBetRaiseButtonOverlay = (ImageView)mHudView.findViewById(R.id.bet_raise_button_overlay);
            
            mRaiseCancelButton = (ImageButton) mHudView.findViewById(R.id.raise_cancel_button);
            mRaiseConfirmButton = (ImageButton) mHudView.findViewById(R.id.raise_confirm_button);

            mBetLockFoldButton = (Button) mHudView.findViewById(R.id.bet_lock_fold_button);
            mBetLockFoldButtonIcon = (ImageView) mHudView.findViewById(R.id.bet_lock_fold_button_icon);
            mBetLockCheckButton = (Button) mHudView.findViewById(R.id.bet_lock_check_button);
            mBetLockCheckButtonIcon = (ImageView) mHudView.findViewById(R.id.bet_lock_check_button_icon);

            // The bet hint is looked up in mGameScreen rather than in mHudView.
            mHintBet = (Button)mGameScreen.findViewById(R.id.hint_bet);

            // This class listens to every button itself, so onClick tells them apart by view id.
            mBetFoldButton.setOnClickListener(this);
            mBetCallButton.setOnClickListener(this);
            mBetRaiseButton.setOnClickListener(this);

            mRaiseCancelButton.setOnClickListener(this);
            mRaiseConfirmButton.setOnClickListener(this);

            mRaiseLeftButton.setOnClickListener(this);
            mRaiseRightButton.setOnClickListener(this);

            mBetLockFoldButton.setOnClickListener(this);
            mBetLockCheckButton.setOnClickListener(this);

            // Touches on the scroller go to onTouch, which reads the scroll position while the
            // user drags.
            mSpinner.setOnTouchListener(this);
            
            // The overlays start fully transparent; the flash methods fade them in and out.
            mBetFoldButtonOverlay.setAlpha(0);
            mBetCallButtonOverlay.setAlpha(0);
            mBetRaiseButtonOverlay.setAlpha(0);

            mBetLockButtonsLeft.setVisibility(View.VISIBLE);
            mBetLockButtonsRight.setVisibility(View.VISIBLE);

            // All three flags start true, so the showWordButtonsAnimated(false) call below passes
            // its guard through mBetLockButtonsHidden. It then makes both lock groups visible
            // without animation, hides the rest and leaves only the lock flag false.
            mBetButtonsHidden = true;
            mRaiseButtonsHidden = true;
            mBetLockButtonsHidden = true;

            mShouldShowHints = true;
            mHintBetCount = 0;

            showWordButtonsAnimated(false);
        }
    }

    /**
     * Builds the HUD on first use and returns the same object until removeInstance clears it.
     */
    public static Hud getInstance()
    {
        if( mHud == null )
        {
            mHud = new CardAceHud();
        }

        return mHud;
    }
    
    /**
     * Clearing the reference makes the next getInstance build a new HUD with fresh view lookups.
     */
    public static void removeInstance()
    {
        if( mHud != null )
        {
            mHud = null;
        }
    }

    // ------------------------

    private void cancelAllRunningAnimations()
    {
        // Stopping the in-flight slides on every group keeps a new transition from starting while
        // an earlier one is still moving a view.
        mBetLockButtonsLeft.clearAnimation();
        mBetLockButtonsRight.clearAnimation();

        mBetButtonsLeft.clearAnimation();
        mBetButtonsRight.clearAnimation();
        
        mRaiseButtons.clearAnimation();
    }

    @Override
    public void hideBetRaiseOverlays()
    {
        Log.d("blackjack", "CardAceHud::hideBetRaiseOverlays");
        
        mBetFoldButtonOverlay.setAlpha(0);
        mBetCallButtonOverlay.setAlpha(0);
        mBetRaiseButtonOverlay.setAlpha(0);
    }

    /**
     * Fades the fold and call overlays in over 87 ms; the raise overlay is not animated here. One
     * AlphaAnimation object is started on both views, so they fade together.
     */
    public void flashBetRaiseOverlaysOn()
    {
        Log.d("blackjack", "CardAceHud::flashBetRaiseOverlaysOn");
        
        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
        alphaAnim.setDuration(87);
        
        mBetFoldButtonOverlay.startAnimation(alphaAnim);
        mBetCallButtonOverlay.startAnimation(alphaAnim);
    }
    
    /**
     * Mirrors the fade-in, from alpha 1 to 0 over the same 87 ms.
     */
    public void flashBetRaiseOverlaysOff()
    {
        Log.d("blackjack", "CardAceHud::flashBetRaiseOverlaysOff");
        
        AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
        alphaAnim.setDuration(87);
        
        mBetFoldButtonOverlay.startAnimation(alphaAnim);
        mBetCallButtonOverlay.startAnimation(alphaAnim);
    }
    
    // ------------------------

    @Override
    public void startNewHand()
    {
        Log.d("blackjack", "CardAceHud::startNewHand");
        
        // Runs at most once per instance because the flag is cleared inside. Once two betting
        // actions have been counted, hints are turned off in memory and showHints=false is written
        // to the private AceUserData preferences; commit() writes synchronously.
        if( mShouldShowHints && mHintBetCount >= 2 )
        {
            mShouldShowHints = false;

            SharedPreferences localUserData = mHudView.getContext().getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = localUserData.edit();
            editor.putBoolean("showHints", false);
            editor.commit();
        }
    }
    
    // ------------------------
    
    @Override
    public void initialSetup(){}
    
    /**
     * These Hud overrides have empty bodies, so calling them on this class has no effect.
     */
    @Override
    public void cleanup(){}
    
    @Override
    public void setHudView(RelativeLayout hudView){}

    @Override
    public void setPlayer(Player player){}

    @Override
    public void setWordValue(String newWord, int value){}

    @Override
    public void setActionOptions(ArrayList<String> actionOptions){}

    @Override
    public void setBetLabel(int bet){}
    
    // ------------------------
    
    @Override
    public void showNoButtonsAnimated(boolean animated)
    {
        // The bet hint is hidden even when the guard below finds nothing to do.
        Log.d("blackjack", "CardAceHud::showNoButtonsAnimated");
        
        mHintBet.setVisibility(View.INVISIBLE);

        PlayerUser.showChiclet();
        
        // Does nothing when every group is already flagged hidden; otherwise it slides out
        // whichever groups are visible and flagged shown.
        if( mBetLockButtonsHidden == false || mBetButtonsHidden == false || mRaiseButtonsHidden == false )
        {
            cancelAllRunningAnimations();
            hideBetRaiseOverlays();
            
            if( animated == true )
            {
                mRightOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);
                mLeftOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);

                // A group animates only when it is both visible and flagged shown, so a group that
                // is already gone is not slid out again.
                if( mBetLockButtonsRight.getVisibility() == View.VISIBLE && mBetLockButtonsHidden == false )
                    mBetLockButtonsRight.startAnimation(mRightOutAnim);
                
                if( mBetLockButtonsLeft.getVisibility() == View.VISIBLE && mBetLockButtonsHidden == false )
                    mBetLockButtonsLeft.startAnimation(mLeftOutAnim);
                
                if( mBetButtonsRight.getVisibility() == View.VISIBLE && mBetButtonsHidden == false )
                    mBetButtonsRight.startAnimation(mRightOutAnim);
                
                if( mBetButtonsRight.getVisibility() == View.VISIBLE && mBetButtonsHidden == false )
                    mBetButtonsLeft.startAnimation(mLeftOutAnim);

                // The slides do not change visibility, so this runnable makes the bet and lock
                // groups invisible at 500 ms, when the slides end. Setting visibility at once
                // would hide the views before the slide is seen.
                mHudView.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mBetLockButtonsRight.setVisibility(View.INVISIBLE);
                        mBetLockButtonsLeft.setVisibility(View.INVISIBLE);

                        mBetButtonsRight.setVisibility(View.INVISIBLE);
                        mBetButtonsLeft.setVisibility(View.INVISIBLE);
                    }
                }, HUD_BUTTON_ANIMATION_DURATION_MS);
            }
            else
            {
                mBetLockButtonsRight.setVisibility(View.INVISIBLE);
                mBetLockButtonsLeft.setVisibility(View.INVISIBLE);

                mBetButtonsRight.setVisibility(View.INVISIBLE);
                mBetButtonsLeft.setVisibility(View.INVISIBLE);
            }
            
            // The raise panel drops over 1000 ms and is hidden when the drop ends; a panel that is
            // not showing is simply made invisible.
            if( animated == true )
            {
                if( mRaiseButtons.getVisibility() == View.VISIBLE && mRaiseButtonsHidden == false )
                {
                    mDownAnim.setDuration(1000);
                    mRaiseButtons.startAnimation(mDownAnim);
                
                    mHudView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mRaiseButtons.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                }
                else
                {
                    mRaiseButtons.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                mRaiseButtons.setVisibility(View.INVISIBLE);
            }
            
            // The flags change now, ahead of the delayed visibility changes, so onClick already
            // ignores taps on groups that are still sliding out.
            mBetButtonsHidden = true;
            mRaiseButtonsHidden = true;
            mBetLockButtonsHidden = true;
        }
    }
    
    /**
     * Shows only the lock group. It does nothing when that group is already the only one flagged
     * shown; otherwise the lock groups slide in from their sides while the bet groups slide out,
     * and the raise panel drops away.
     */
    @Override
    public void showWordButtonsAnimated(boolean animated)
    {
        Log.d("blackjack", "CardAceHud::showWordButtonsAnimated");
        
        mHintBet.setVisibility(View.INVISIBLE);

        PlayerUser.showChiclet();
        
        if( mBetLockButtonsHidden == true || mBetButtonsHidden == false || mRaiseButtonsHidden == false )
        {
            cancelAllRunningAnimations();
            hideBetRaiseOverlays();
            
            if( animated == true )
            {
                mRightInAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);
                mRightOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);

                mLeftInAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);
                mLeftOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);

                // Lock groups slide in only when they are not visible and flagged hidden. Bet
                // groups slide out under the usual visible-and-shown test, and both slides end at
                // 500 ms, when the runnable sets the final visibility.
                if( mBetLockButtonsRight.getVisibility() != View.VISIBLE && mBetLockButtonsHidden == true )
                    mBetLockButtonsRight.startAnimation(mRightInAnim);
                
                if( mBetLockButtonsLeft.getVisibility() != View.VISIBLE && mBetLockButtonsHidden == true )
                    mBetLockButtonsLeft.startAnimation(mLeftInAnim);
                
                if( mBetButtonsRight.getVisibility() == View.VISIBLE && mBetButtonsHidden == false )
                    mBetButtonsRight.startAnimation(mRightOutAnim);
                
                if( mBetButtonsLeft.getVisibility() == View.VISIBLE && mBetButtonsHidden == false )
                    mBetButtonsLeft.startAnimation(mLeftOutAnim);

                mHudView.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mBetLockButtonsRight.setVisibility(View.VISIBLE);
                        mBetLockButtonsLeft.setVisibility(View.VISIBLE);

                        mBetButtonsRight.setVisibility(View.INVISIBLE);
                        mBetButtonsLeft.setVisibility(View.INVISIBLE);
                    }
                }, HUD_BUTTON_ANIMATION_DURATION_MS);
            }
            else
            {
                mBetLockButtonsRight.setVisibility(View.VISIBLE);
                mBetLockButtonsLeft.setVisibility(View.VISIBLE);

                mBetButtonsRight.setVisibility(View.INVISIBLE);
                mBetButtonsLeft.setVisibility(View.INVISIBLE);
            }

            if( animated == true )
            {
                if( mRaiseButtons.getVisibility() == View.VISIBLE && mRaiseButtonsHidden == false )
                {
                    mDownAnim.setDuration(1000);
                    mRaiseButtons.startAnimation(mDownAnim);
                
                    mHudView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mRaiseButtons.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                }
                else
                {
                    mRaiseButtons.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                mRaiseButtons.setVisibility(View.INVISIBLE);
            }

            // Afterwards only the lock group is flagged shown.
            mBetButtonsHidden = true;
            mRaiseButtonsHidden = true;
            mBetLockButtonsHidden = false;
        }
    }
    
    // ------------------------
    
    @Override
    public void showBetButtonsAnimated(boolean animated)
    {
        // Shows only the fold/call/raise buttons. It is skipped when that group is already the
        // only one flagged shown.
        Log.d("blackjack", "CardAceHud::showBetButtonsAnimated");
        
        if( mShouldShowHints )
        {
            
        }

        PlayerUser.showChiclet();
        
        if( mBetButtonsHidden == true || mBetLockButtonsHidden == false || mRaiseButtonsHidden == false )
        {
            cancelAllRunningAnimations();
            
            // The labels follow the amount to call. With nothing to call, the middle button reads
            // CHECK on one line and the raise button reads BET; with betToCall 40 it reads "CALL
            // 40" on two lines beside RAISE.
            if( PlayerUser.getCurrentUserPlayer().betToCall() == 0 )
            {
                mBetCallButton.setLines(1);
                mBetCallButton.setText("CHECK");
                mBetRaiseButton.setText("BET");
            }
            else
            {
                mBetCallButton.setLines(2);
                mBetCallButton.setText("CALL " + PlayerUser.getCurrentUserPlayer().betToCall());
                mBetRaiseButton.setText("RAISE");
            }
            
            if( animated == true )
            {
                mRightInAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);
                mRightOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);

                mLeftInAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);
                mLeftOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);

                if( mBetLockButtonsRight.getVisibility() == View.VISIBLE && mBetLockButtonsHidden == false )
                    mBetLockButtonsRight.startAnimation(mRightOutAnim);
                
                if( mBetLockButtonsLeft.getVisibility() == View.VISIBLE && mBetLockButtonsHidden == false )
                    mBetLockButtonsLeft.startAnimation(mLeftOutAnim);
                
                // Bet groups slide in from their sides only when they are not visible and flagged
                // hidden, while the lock groups slide out; at 500 ms the runnable swaps their
                // visibility.
                if( mBetButtonsRight.getVisibility() != View.VISIBLE && mBetButtonsHidden == true )
                    mBetButtonsRight.startAnimation(mRightInAnim);
                
                if( mBetButtonsLeft.getVisibility() != View.VISIBLE && mBetButtonsHidden == true )
                    mBetButtonsLeft.startAnimation(mLeftInAnim);

                mHudView.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mBetLockButtonsRight.setVisibility(View.INVISIBLE);
                        mBetLockButtonsLeft.setVisibility(View.INVISIBLE);

                        mBetButtonsRight.setVisibility(View.VISIBLE);
                        mBetButtonsLeft.setVisibility(View.VISIBLE);
                    }
                }, HUD_BUTTON_ANIMATION_DURATION_MS);
            }
            else
            {
                mBetLockButtonsRight.setVisibility(View.INVISIBLE);
                mBetLockButtonsLeft.setVisibility(View.INVISIBLE);

                mBetButtonsRight.setVisibility(View.VISIBLE);
                mBetButtonsLeft.setVisibility(View.VISIBLE);
            }

            if( animated == true )
            {
                if( mRaiseButtons.getVisibility() == View.VISIBLE && mRaiseButtonsHidden == false )
                {
                    mDownAnim.setDuration(1000);
                    mRaiseButtons.startAnimation(mDownAnim);
                
                    mHudView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mRaiseButtons.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                }
                else
                {
                    mRaiseButtons.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                mRaiseButtons.setVisibility(View.INVISIBLE);
            }

            // Afterwards only the bet group is flagged shown.
            mBetButtonsHidden = false;
            mRaiseButtonsHidden = true;
            mBetLockButtonsHidden = true;
        }
    }
        
    @Override
    public void showRaiseButtonsAnimated(boolean animated)
    {
        Log.d("blackjack", "CardAceHud::showRaiseButtonsAnimated");

        // This method calls hideChiclet, while the other show methods call showChiclet.
        PlayerUser.hideChiclet();
        
        // Runs unless the raise panel is already the only group flagged shown.
        if( mRaiseButtonsHidden == true || mBetButtonsHidden == false || mBetLockButtonsHidden == false )
        {
            cancelAllRunningAnimations();
            
            // The initial raise's place in the raise range, inverted: with min 20, max 100 and
            // initial 40 it is 1 - 20/80 = 0.75. When max equals min the denominator is zero, so
            // the value is forced to 1, and the clamp below keeps it within 0..1.
            float initialPercent = 1f - ((float)(PlayerUser.getCurrentUserPlayer().getInitialRaise() - PlayerUser.getCurrentUserPlayer().getMinRaise()) / (float)(PlayerUser.getCurrentUserPlayer().getMaxRaise() - PlayerUser.getCurrentUserPlayer().getMinRaise())); 
            if( PlayerUser.getCurrentUserPlayer().getMaxRaise() == PlayerUser.getCurrentUserPlayer().getMinRaise() )
            {
                initialPercent = 1f;
            }
            initialPercent = Math.max(Math.min(initialPercent, 1f),0f);
            int widthDelta = mSpinner.getWidth() - mSpinnerContainer.getWidth(); 
            int initialOffset = (int)Math.ceil(widthDelta*initialPercent);
            initialOffset = Math.min(initialOffset, widthDelta);
            // scrollToValue clamps 0 up to minRaise when minRaise is not negative, so the panel
            // opens at the minimum raise. That gives percent 1, a scroll offset of the full
            // container-minus-scroller width, and setCurrentBet(minRaise).
            scrollToValue(0);
            // Without animation, every other group is hidden and the panel is shown at once.
            if( animated == false )
            {
                mBetLockButtonsRight.setVisibility(View.INVISIBLE);
                mBetLockButtonsLeft.setVisibility(View.INVISIBLE);

                mBetButtonsRight.setVisibility(View.INVISIBLE);
                mBetButtonsLeft.setVisibility(View.INVISIBLE);
                mRaiseButtons.setVisibility(View.VISIBLE);
            }
            else
            {
                mRightOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);
                mLeftOutAnim.setDuration(HUD_BUTTON_ANIMATION_DURATION_MS);

                if( mBetLockButtonsRight.getVisibility() == View.VISIBLE && mBetLockButtonsHidden == false )
                    mBetLockButtonsRight.startAnimation(mRightOutAnim);
                
                if( mBetLockButtonsLeft.getVisibility() == View.VISIBLE && mBetLockButtonsHidden == false )
                    mBetLockButtonsLeft.startAnimation(mLeftOutAnim);
                
                if( mBetButtonsRight.getVisibility() == View.VISIBLE && mBetButtonsHidden == false )
                    mBetButtonsRight.startAnimation(mRightOutAnim);
                
                if( mBetButtonsLeft.getVisibility() == View.VISIBLE && mBetButtonsHidden == false )
                    mBetButtonsLeft.startAnimation(mLeftOutAnim);

                mHudView.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mBetLockButtonsRight.setVisibility(View.INVISIBLE);
                        mBetLockButtonsLeft.setVisibility(View.INVISIBLE);

                        mBetButtonsRight.setVisibility(View.INVISIBLE);
                        mBetButtonsLeft.setVisibility(View.INVISIBLE);
                    }
                }, HUD_BUTTON_ANIMATION_DURATION_MS);

                // The up slide gets a start time 500 ms ahead, so it begins as the bet groups
                // finish leaving. setAnimation attaches it to wait for that time instead of
                // starting now, and the runnable at 1500 = 500 + 1000 ms makes the panel visible
                // when the 1000 ms slide ends.
                if( mRaiseButtons.getVisibility() != View.VISIBLE && mRaiseButtonsHidden == true )
                {
                    mUpAnim.setDuration(1000);
                    mUpAnim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + HUD_BUTTON_ANIMATION_DURATION_MS);

                    mHudView.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mRaiseButtons.setVisibility(View.VISIBLE);
                        }
                    }, 1500);
                    
                    mRaiseButtons.setAnimation(mUpAnim);
                }
            }
            
            // Afterwards only the raise panel is flagged shown.
            mBetButtonsHidden = true;
            mRaiseButtonsHidden = false;
            mBetLockButtonsHidden = true;
        }
    }
    
    // ------------------------

    @Override
    public void onClick(View v)
    {
        Log.d("blackjack", "CardAceHud::onClick");
        
        // Only the ids handled below play the click, because the default case clears this flag.
        // The sound still plays when a guard below ignores the tap.
        boolean playClickSound = true;

        switch( v.getId() )
        {
            case R.id.bet_fold_button:
            {
                // Each action runs only while its group is flagged shown and a current player
                // exists, so taps on a group that is sliding out do nothing.
                if( mBetButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        PlayerUser.getCurrentUserPlayer().doFold();

                        mHintBet.setVisibility(View.INVISIBLE);
                        // Fold, call and confirmed raise each add to the count that startNewHand
                        // compares with 2.
                        mHintBetCount++;
                    }
                }
            }
            break;

            case R.id.bet_call_button:
            {
                if( mBetButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        PlayerUser.getCurrentUserPlayer().doCall();

                        mHintBet.setVisibility(View.INVISIBLE);
                        mHintBetCount++;
                    }
                }
            }
            break;

            case R.id.bet_raise_button:
            {
                if( mBetButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        // The raise button hands off to the player's showRackRaise and does not
                        // add to the hint count.
                        PlayerUser.getCurrentUserPlayer().showRackRaise();
                    }
                }
            }
            break;
                
            case R.id.bet_lock_fold_button:
            {
                if( mBetLockButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        // Toggles the player's lock flag, then redraws the checkbox icons and
                        // recomputes which locks are enabled.
                        PlayerUser.getCurrentUserPlayer().setLockFold(!PlayerUser.getCurrentUserPlayer().lockFold());
                        Log.d("blackjack", "CardAceHud::onClick - bet_lock_fold_button set to " + PlayerUser.getCurrentUserPlayer().lockFold());
                        updateBetLockButtonImages();
                    }
                }
            }
            break;
                
            case R.id.bet_lock_check_button:
            {
                if( mBetLockButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        PlayerUser.getCurrentUserPlayer().setLockCheck(!PlayerUser.getCurrentUserPlayer().lockCheck());
                        Log.d("blackjack", "CardAceHud::onClick - bet_lock_check_button set to " + PlayerUser.getCurrentUserPlayer().lockCheck());
                        updateBetLockButtonImages();
                    }
                }
            }
            break;
                
            case R.id.decrease_bet:
            {
                if( mRaiseButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        // Steps down by minRaise: a raise of 60 with min 20 asks for 40.
                        // scrollToValue clamps the request, so stepping below the minimum stays at
                        // the minimum.
                        scrollToValue(PlayerUser.getCurrentUserPlayer().getRaiseAmount() - PlayerUser.getCurrentUserPlayer().getMinRaise()); 
                    }
                }
            }
            break;
            
            case R.id.increase_bet:
            {
                if( mRaiseButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        // Steps up by minRaise; a request above maxRaise is clamped to maxRaise by
                        // scrollToValue.
                        scrollToValue(PlayerUser.getCurrentUserPlayer().getRaiseAmount() + PlayerUser.getCurrentUserPlayer().getMinRaise()); 
                    }
                }
            }
            break;

            case R.id.raise_cancel_button:
            {
                Log.d("blackjack", "CardAceHud::onClick - raise_cancel_button clicked");
                if( mRaiseButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        // Cancelling is handed to the player and does not add to the hint count.
                        PlayerUser.getCurrentUserPlayer().cancelRackRaise();
                    }
                }
            }
            break;
                
            case R.id.raise_confirm_button:
            {
                Log.d("blackjack", "CardAceHud::onClick - raise_confirm_button clicked");
                if( mRaiseButtonsHidden == false )
                {
                    if( PlayerUser.getCurrentUserPlayer() != null )
                    {
                        // Confirming the raise is handed to the player's doRaise, which the bet
                        // hint then treats as a counted action.
                        PlayerUser.getCurrentUserPlayer().doRaise();

                        mHintBet.setVisibility(View.INVISIBLE);
                        mHintBetCount++;
                    }
                }
            }
            break;

            default:
                playClickSound = false;
                break;
        }
        
        // The sound is played only when a SoundEngine instance exists.
        if( (playClickSound == true) && (SoundEngine.getInstance() != null) )
        {
            SoundEngine.getInstance().play("click");
        }
    }
    
    // ------------------------

    public void scrollToValue(int pValue)
    {
        // Does nothing, not even scrolling, when there is no current player.
        if( PlayerUser.getCurrentUserPlayer() != null )
        {
            int minRaise = PlayerUser.getCurrentUserPlayer().getMinRaise();
            int maxRaise = PlayerUser.getCurrentUserPlayer().getMaxRaise();
            // Clamps pValue to min..max, then maps it to a scroll offset with the maximum at x 0
            // and the minimum at the far right. Min 20, max 100 and value 60 give percent 0.5;
            // with a 1000 px container in a 300 px scroller the offset is (int)(0.5*700) = 350.
            int betValue = Math.max(pValue, minRaise );
            betValue = Math.min(betValue, maxRaise);
            double currentPercent = 1-((double)(betValue-minRaise)/(double)(maxRaise-minRaise));
            // The target offset is kept in the inherited mScrollToValue as well as passed to the
            // smooth scroll.
            mScrollToValue = (int)(currentPercent*(mSpinnerContainer.getWidth()-mSpinner.getWidth()));
            mSpinner.smoothScrollTo(mScrollToValue,0); 
            // The bet is set from the clamped amount, not from the rounded pixel offset.
            setCurrentBet(betValue);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if( v.getId() == R.id.bet_scroller )
        {
            // Only drag moves change the bet; down and up events pass through unchanged.
            if( event.getAction() == MotionEvent.ACTION_MOVE )
            {
                // The inverse of scrollToValue: scroll x 350 in a 700 px range gives percent 0.5,
                // so with min 20 and max 100 the value is 20 + (int)(80*0.5) = 60.
                double newPercent = 1-((double)mSpinner.getScrollX()/(double)(mSpinnerContainer.getWidth()-mSpinner.getWidth()));
                int newValue = PlayerUser.getCurrentUserPlayer().getMinRaise() + (int)((PlayerUser.getCurrentUserPlayer().getMaxRaise() - PlayerUser.getCurrentUserPlayer().getMinRaise())*newPercent); 
                // Values strictly between the ends are rounded down to a multiple of the small
                // blind, so 57 with a small blind of 10 becomes 50. The exact min and max skip
                // this step, so dragging to an end keeps that amount.
                if( newValue != PlayerUser.getCurrentUserPlayer().getMaxRaise() && newValue != PlayerUser.getCurrentUserPlayer().getMinRaise())
                {
                    newValue = (int)(Dealer.getInstance().getSmallBlind() * Math.floor(newValue/Dealer.getInstance().getSmallBlind()));
                }
                
                newValue = Util.floorInt(newValue, 3);

                // Simply set the bet without scrolling to the value.
                setCurrentBet(newValue);
            }            
        }
        
        // Returning false leaves the event unconsumed, so the scroller still performs its own
        // scrolling.
        return false;
    }

    // ------------------------

    public void updateBetLockButtonImages()
    {
        // Brings the lock checkboxes in line with the current player's lock flags, then decides
        // which lock options the player may use right now.
        Log.d("blackjack", "CardAceHud::updateBetLockButtonImages");
        
        if( PlayerUser.getCurrentUserPlayer() != null )
        {
            PlayerUser player = PlayerUser.getCurrentUserPlayer();

            // Each icon shows the on or off checkbox to match the player's matching lock flag.
            if( player.lockFold() )
            {
                mBetLockFoldButtonIcon.setImageResource(R.drawable.red_checkbox_on);
            }
            else
            {
                mBetLockFoldButtonIcon.setImageResource(R.drawable.red_checkbox_off);
            }

            if( player.lockCheck() )
            {
                mBetLockCheckButtonIcon.setImageResource(R.drawable.red_checkbox_on);
            }
            else
            {
                mBetLockCheckButtonIcon.setImageResource(R.drawable.red_checkbox_off);
            }
            
            // Both locks are disabled first and re-enabled only when every test holds. The dealer
            // must be in STATE_BET, and the table state must be neither STATE_NONE nor
            // STATE_POST_RIVER. The player must also be active with cash above 0 and must not be
            // the table's current player.
            player.setLockCheckEnabled(false);
            player.setLockFoldEnabled(false);

            if( (Dealer.getInstance().getDealerState() == Dealer.STATE_BET) &&
                (player.getTable().getGameState() != Table.STATE_NONE) &&
                (player.getTable().getGameState() != Table.STATE_POST_RIVER) &&
                (player.isActive() == true) &&
                (player.getCash() > 0) &&
                (player.equals(player.getTable().currentPlayer()) == false) )
            {
                player.setLockFoldEnabled(true);

                // The check lock also needs the pot's current bet to equal the player's round
                // total, that is, nothing left to call: a pot bet of 40 with 40 already put in
                // qualifies, while 40 against 20 does not.
                if( player.getTable().getPot().getCurrentBet() == player.getTotalRoundBet() )
                {
                    player.setLockCheckEnabled(true);
                }
            }

            // When its guard passes, showWordButtonsAnimated(false) makes both lock groups
            // visible, so each side is then set on its own. If only the fold lock is enabled, the
            // right group is made invisible again below.
            if( player.lockFoldEnabled() )
            {
                showWordButtonsAnimated(false);
                mBetLockButtonsLeft.setVisibility(View.VISIBLE);
            }
            else
            {
                mBetLockButtonsLeft.setVisibility(View.INVISIBLE);
            }

            if( player.lockCheckEnabled() )
            {
                showWordButtonsAnimated(false);
                mBetLockButtonsRight.setVisibility(View.VISIBLE);
            }
            else
            {
                mBetLockButtonsRight.setVisibility(View.INVISIBLE);
            }
        }
    }
}
