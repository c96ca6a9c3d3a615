/*
 * Draws a sum of money as a pile of chip images in a RelativeLayout. setValue rebuilds the pile by
 * splitting the value into denominations from largest to smallest. Each chip sits a little above
 * the last and, when drop animation is on, falls in after the one below it. move slides the whole
 * pile between two offsets with a sound, and its listener can remove the pile from its parent when
 * the slide ends.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;

public class ChipStack extends RelativeLayout
{
	private static int 					chipCount = 0;
	private int 						mValue = 0;
	private Context						mContext;
	/**
	 * Maps each denomination to a chip drawable. LinkedHashMap keeps insertion order, so iteration
	 * runs from 10000000 down to 1, which the greedy split in setValue depends on.
	 */
	private LinkedHashMap<Integer, Integer>	mChipOptions = new LinkedHashMap<Integer, Integer>()
	{
		{
			put(10000000, R.drawable.chip_purple);
			put(5000000, R.drawable.chip_pink);
			put(2000000, R.drawable.chip_black);
			put(1000000, R.drawable.chip_green);
			put(500000, R.drawable.chip_blue);
			put(200000, R.drawable.chip_white);
			put(100000, R.drawable.chip_red);
			put(50000, R.drawable.chip_yellow);
			put(20000, R.drawable.chip_gray);
			put(10000, R.drawable.chip_orange);
			put(5000, R.drawable.chip_brown);
			put(2000, R.drawable.chip_lightblue);
			put(1000, R.drawable.chip_burgundy);
			put(500, R.drawable.chip_purple);
			put(250, R.drawable.chip_pink);
			put(100, R.drawable.chip_black);
			put(25, R.drawable.chip_green);
			put(10, R.drawable.chip_blue);
			put(5, R.drawable.chip_red);
			put(1, R.drawable.chip_white);				
		}
	};
	private boolean mShouldAnimateDrop = false;
	
	protected class ChipStackAnimationListener implements Animation.AnimationListener
	{
		private boolean mShouldDie = false;
		private ChipStack mChipStack = null;
		
        public ChipStackAnimationListener(ChipStack chipStack, boolean shouldDie)
        {
        	mShouldDie = shouldDie;
        	mChipStack = chipStack;
        }

		@Override
		public void onAnimationEnd(Animation anim)
		{
        	// Removal needs the stack's parent to be a RelativeLayout at this point.
        	if (mShouldDie)
        	{
            	RelativeLayout container = (RelativeLayout)mChipStack.getParent();
    			container.removeView(mChipStack);
        	}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}
	
	public ChipStack(Context ctx)
	{
		super(ctx);

		mContext = ctx;
		mShouldAnimateDrop = true;
	}
	
	private ChipStack()
	{
		super(null);
	}
	
	public void setValue(int value)
	{
		// Setting the current value again leaves the pile and its animations untouched; a value of
		// 0 clears all chips.
		if (mValue != value)
		{	
			boolean shouldAnimate = false;
			
			if (value != mValue && value > 0 && mShouldAnimateDrop)
				shouldAnimate = true;
			
			mValue = value;
	        int border = 0;
	        removeAllViews();
	        
			long startTime = AnimationUtils.currentAnimationTimeMillis();
	
	        // build the stack greedily from the largest chip denomination down
	        for (Integer chipValue : mChipOptions.keySet())
	        {
	        	while (value >= chipValue)
	        	{
	        		value -= chipValue;
		            ImageView chip = new ImageView(mContext);
		    		chip.setImageResource(mChipOptions.get(chipValue));
		            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		            layout.setMargins(0, 0, 0, border);
		            addView(chip, layout);
		            border += Util.dpAsPx(3);
	        		
	        		if (shouldAnimate)
	        		{
	        			TranslateAnimation translate = new TranslateAnimation(0, 0, Util.dpAsPx(40) * -1, 0);
	        			translate.setDuration(500);
	        			translate.setStartTime(startTime);
	        			
	        			chip.setAnimation(translate);
	        			// Each later chip starts its 40 dp drop 100 ms after the one below it.
	        			startTime += 100;
	        		}
	        	}
	        }
		}
	}
	
	public int getValue()
	{
		return mValue;
	}
	
	public void move(Point start, Point finish, boolean shouldDie)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
		
		// Offsets are relative to the stack's laid-out position, and the chip sound starts along
		// with the slide.
		TranslateAnimation animation = new TranslateAnimation(start.x, finish.x, start.y, finish.y);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new ChipStackAnimationListener(this, shouldDie));
		startAnimation(animation);
        SoundEngine.getInstance().play("chips_in", false);
	}
	
	public void setShouldAnimateDrop(boolean shouldAnimate)
	{
		mShouldAnimateDrop = shouldAnimate;
	}
	
	public boolean getShouldAnimateDrop()
	{
		return mShouldAnimateDrop;
	}
	
	/**
	 * A new value is iterated after every existing one, while an existing value keeps its place
	 * and only changes its drawable.
	 */
	public void addChipOption(int value, int chipID)
	{
		mChipOptions.put(value, chipID);
	}
}
