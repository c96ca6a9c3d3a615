/*
 * Displays a vertical column of pot rows, each made of a background field, a dollar label and a
 * chip stack, and keeps the current pot, current bet and previous pot as plain numbers. The
 * constructors build every row through setupView, and three parallel lists then reach a row by its
 * index. Row 0 is written by both setPreviousPot and setSideBet and stays visible, while any
 * higher row shows only while its side bet is positive.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PotView extends RelativeLayout
{
	/**
	 * 8 rows when Ace.isCardAce(), else 5 when Ace.isWordAce(), else 1; fixed once when the class
	 * loads.
	 */
	private static final int MAX_SIDE_POTS = Ace.isCardAce() ? 8 : (Ace.isWordAce() ? 5 : 1); 
	private int mPreviousPot = 0;
	private int mCurrentPot = 0;
	private int mCurrentBet = 0;

	/**
	 * Index i in each of these three lists belongs to row i; setupView appends to all three in
	 * step, and setSideBet relies on that.
	 */
	private ArrayList<ImageView> mSideBetViews = new ArrayList<ImageView>(MAX_SIDE_POTS);
	private ArrayList<TextView> mSideBetLabels = new ArrayList<TextView>(MAX_SIDE_POTS);
	private ArrayList<ChipStack> mSideBetChipStacks = new ArrayList<ChipStack>(MAX_SIDE_POTS);
	
	
	public PotView(final Context ctx)
	{
		super(ctx);
		setupView(ctx);
	}
	
	public PotView(final Context ctx,  AttributeSet attrs) 
	{
		super(ctx, attrs);
		setupView(ctx);
	}
	
	public void setupView(final Context ctx)
	{
		for(int i = 0; i < MAX_SIDE_POTS; ++i)
		{
			final int viewId = i+1;
			//this is the background for the whole pot
			ImageView tmpView = new ImageView(ctx);
			tmpView.setImageResource(R.drawable.potvalue_field);
			tmpView.setId(viewId);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Util.dpAsPx(108), Util.dpAsPx(15));
			// Rows are 19dp apart starting 111dp down; e.g. row 2 sits at 111 + 2·19 = 149dp, and
			// its background is drawn 2dp lower at 151dp.
			final int yValue = Util.dpAsPx(111) + (i * Util.dpAsPx(19));
			lp.setMargins(0, yValue + Util.dpAsPx(2), 0, 0);
			addView(tmpView, lp);
			mSideBetViews.add(tmpView);
			
			//this is the textview with the pot value
			TextView tmpTextView = new TextView(ctx);
			tmpTextView.setBackgroundColor(Color.TRANSPARENT);
			tmpTextView.setTextColor(Color.YELLOW);
			tmpTextView.setTypeface(Typeface.SANS_SERIF);
			tmpTextView.setTextSize(14);
			tmpTextView.setPadding(0, 0, 0, 0);
			tmpTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tmpTextView.setText("$" + mPreviousPot);
			lp = new RelativeLayout.LayoutParams(Util.dpAsPx(82), Util.dpAsPx(15));
			// Even and odd rows mirror each other: even rows keep the label left with the chip
			// stack at 91dp, odd rows push the label right and put the chip stack at 4dp.
			if(i % 2 == 0)
			{
				lp.setMargins(3, yValue, 0, 0);
			}
			else
			{
				lp.setMargins(23, yValue, 0, 0);
			}
			addView(tmpTextView, lp);
			mSideBetLabels.add(tmpTextView);
			
			//this is the chipstack
			ChipStack tmpChipStack = new ChipStack(ctx);			
			lp = new RelativeLayout.LayoutParams(Util.dpAsPx(13), Util.dpAsPx(100));
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);
			if(i % 2 == 0)
			{
				lp.setMargins(Util.dpAsPx(91), 0, 0, Util.dpAsPx(1));
			}
			else
			{
				lp.setMargins(Util.dpAsPx(4), 0, 0, Util.dpAsPx(1));
			}
			addView(tmpChipStack, lp);
			mSideBetChipStacks.add(tmpChipStack);
			
			if(i > 0)
			{
				mSideBetViews.get(i).setVisibility(View.INVISIBLE);
				mSideBetLabels.get(i).setVisibility(View.INVISIBLE);
				mSideBetChipStacks.get(i).setVisibility(View.INVISIBLE);
			}
			else
			{
				mSideBetViews.get(i).setVisibility(View.VISIBLE);
				mSideBetLabels.get(i).setVisibility(View.VISIBLE);
				mSideBetChipStacks.get(i).setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	public void reset()
	{
		
	}

	/**
	 * A null object is ignored, and absent keys keep their current values. When sideBets is
	 * present every row is rewritten, with rows past the array's end set to 0 and so hidden; e.g.
	 * [50, 20] with 8 rows shows rows 0 and 1 and hides rows 2 to 7.
	 */
	public void loadState(JSONObject state)
	{
		if(state != null)
		{
			try
			{
				if(state.has("currentPot"))
				{
					mCurrentPot = state.getInt("currentPot");
				}
				if(state.has("currentBet"))
				{
					mCurrentBet = state.getInt("currentBet");
				}
				if(state.has("sideBets"))
				{
					JSONArray sideBetsArray = state.getJSONArray("sideBets");
					for(int i = 0; i < MAX_SIDE_POTS; ++i)
					{
						if(sideBetsArray.length() > i)
						{
							setSideBet(i, sideBetsArray.getInt(i));
						}
						else
						{
							setSideBet(i, 0);
						}
					}
				}
				
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public int getCurrentBet() 
	{
		return mCurrentBet;
	}

	public void cleanup() 
	{
		
	}

	public int getCurrentPot() 
	{
		return mCurrentPot;
	}

	public void setCurrentPot(int value) 
	{
		mCurrentPot = value;		
	}
	
	public void clearAllSideBets()
	{
		for(int i = 0; i < mSideBetViews.size(); ++i)
		{
			setSideBet(i, 0);
		}
	}
	
	/**
	 * Positions at or past the row count are ignored. The sound plays only when a positive value
	 * differs from what the chip stack already holds, so repeating a value is silent; rows other
	 * than 0 hide at 0 or less.
	 */
	public void setSideBet(final int position, final int value)
	{
		if(position < mSideBetViews.size() &&
		   mSideBetLabels != null && mSideBetLabels.get(position) != null &&
		   mSideBetViews != null && mSideBetViews.get(position) != null &&
		   mSideBetChipStacks != null && mSideBetChipStacks.get(position) != null)
		{
			mSideBetLabels.get(position).setText("$" + value);
			ChipStack tmpView = mSideBetChipStacks.get(position);
			if(value > 0 && value != tmpView.getValue())
			{
				SoundEngine.getInstance().play("chips_in", false);
			}
			tmpView.setValue(value);
			
			if(value <= 0 && position != 0)
			{
				mSideBetViews.get(position).setVisibility(View.INVISIBLE);
				mSideBetLabels.get(position).setVisibility(View.INVISIBLE);
				mSideBetChipStacks.get(position).setVisibility(View.INVISIBLE);
			}
			else
			{
				mSideBetViews.get(position).setVisibility(View.VISIBLE);
				mSideBetLabels.get(position).setVisibility(View.VISIBLE);
				mSideBetChipStacks.get(position).setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	public int getPreviousPot()
	{
		return mPreviousPot;
	}
	
	/**
	 * Shares row 0 with setSideBet, so whichever runs last decides what that row shows; this one
	 * plays no sound and leaves visibility as it is.
	 */
	public void setPreviousPot(int newValue)
	{
		mPreviousPot = newValue;
		mSideBetLabels.get(0).setText("$" + mPreviousPot);
		mSideBetChipStacks.get(0).setValue(mPreviousPot);
	}

	public void setCurrentBet(int bet) 
	{
		mCurrentBet = bet;
	}
}
