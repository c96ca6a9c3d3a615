/*
 * Shows one playing card as an image that starts face down and turns face up either at once or by
 * a two-stage flip. The constructor turns the card's letter into a face drawable through getResID,
 * and loadState and deal then call reveal. An animated reveal shows the back and squeezes it to
 * zero width. RevealHalfwayListener then swaps in the face and expands it, and RevealFullyListener
 * makes the card visible. These steps share mIsFaceUp and mCardFaceResource, and a rotated or
 * cropped card is drawn from a decoded bitmap instead of the drawable.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class Card extends ImageView
{
	/**
	 * Each half of the flip lasts this long, so a full animated reveal takes 500 ms in blackjack
	 * and 1000 ms otherwise.
	 */
	private static final long CARD_REVEAL_DURATION_MS = Ace.isBlackjack() ? 250 : 500;
	
	private String		mLetter					= null;
	private int 			mValue					= 0;
	/**
	 * reveal does nothing while this is true, and loadState clears it before flipping to a new
	 * letter.
	 */
	private boolean		mIsFaceUp				= false;
	private boolean		mIsInRack				= false;
	private boolean		mIsMoving				= false;
	private boolean		mShouldReveal			= false;
	private int			mPosition				= 0;
	private boolean		mIsActive				= false;
	private boolean		mUserInteractionEnabled	= false;
	private Animation		mOldTransform			= null;
	
	public static final	int		CARD_WIDTH	= Util.dpAsPx(40);
	public static final int		CARD_HEIGHT = Util.dpAsPx(56);
	private int mCardFaceResource = 0;
	private int mCardBackResource = 0;
	private int mRotationAngle = 0;
	/**
	 * Number of rows kept from the top of the image; the full card height means no crop.
	 */
	private int mCropHeight = CARD_HEIGHT;
	
	private Context mCtx = null;

	public Card(Context ctx)
	{
		super(ctx);
		
		mCtx = ctx;
	}
	
	public Card(String card, Context ctx)
	{
		this(ctx);
		
		mLetter = card;
		mCropHeight = CARD_HEIGHT;
		
		Log.d("blackjack", "Card::init called for " + mLetter);
		
		// A single character is used only in card-ace mode, where "a" is appended, so "H" becomes
		// "Ha" and maps to heart_a. Any other single character, or a length above two, leaves the
		// face resource at 0, so reveal draws nothing until loadState supplies a new letter.
		if (mLetter.length() == 1)
		{
			if (Ace.isCardAce())
			{
				mLetter = mLetter + "a";
				
				mCardFaceResource = getResID();
				mCardBackResource = R.drawable.cardback;
			}
		}
		else if (mLetter.length() == 2)
		{
			mCardFaceResource = getResID();
			mCardBackResource = R.drawable.cardback;
		}
		
		if (Ace.isCardAce() || Ace.isBlackjack())
			mUserInteractionEnabled = false;
		else if (Ace.isWordAce())
			mUserInteractionEnabled = true;

		mIsFaceUp = false;
		setVisibility(View.VISIBLE);
		
		mShouldReveal = false;
	}
	
	public void setShouldReveal(boolean shouldReveal)
	{
		mShouldReveal = shouldReveal;
	}
	
	public boolean shouldReveal()
	{
		return mShouldReveal;
	}
	
	public String getLetter()
	{	
		return mLetter;
	}
	
	public void setPosition(int position)
	{
		mPosition = position;
	}
	
	public Point getCenter()
	{
		return null;
	}
	
	public void setActive(boolean active)
	{
		mIsActive = active;
	}
	
	public boolean isActive()
	{
		return mIsActive;
	}
	
	public void setCropHeight(int cropHeight)
	{
		mCropHeight = cropHeight;
	}
	
	public void remove()
	{	
		cleanup();
	}
	
	/**
	 * A null state, a state without "letter", or a JSON error leaves the card unchanged.
	 */
	public void loadState(JSONObject state)
	{	
		if (state != null && state.has("letter"))
		{
			try
			{
				String newLetter = state.getString("letter");
				
				if (newLetter.equals(mLetter))
				{	
					/// card has already been dealt, make sure it's un-animated and face up
					reveal(false);
				}
				else
				{
					/// the card was dealt since the last state update, animate it in
					mLetter = newLetter;
					// The new letter's face, shown after a flip from the back.
					mCardFaceResource = getResID();
					// Cleared so that reveal's face-up guard lets the new face through.
					mIsFaceUp = false;
					reveal(true);
				}
			}
			catch (JSONException e)
			{	
				e.printStackTrace();
			}
		}
	}
	
	public void reveal(boolean animated)
	{
		// reveal changes nothing if the card has no parent or no face resource, or if it is
		// already face up.
		if (getParent() != null && !mIsFaceUp && mCardFaceResource != 0)
		{
			int resourceToShow = animated ? mCardBackResource : mCardFaceResource;

			// Rotation turns the full card-size area of the decoded image, then cropping keeps the
			// top mCropHeight rows; for example, a crop height of 20 px leaves a 20 px strip.
			if (mRotationAngle != 0 || mCropHeight != CARD_HEIGHT)
			{
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inTempStorage = new byte[16 * 1024];
		        
		        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceToShow, options);
		        
		        if (mRotationAngle != 0)
		        {
					Matrix mtx = new Matrix();
					mtx.postRotate(mRotationAngle);
					
					bmp = Bitmap.createBitmap(bmp, 0, 0, CARD_WIDTH, CARD_HEIGHT, mtx, true);
		        }
		        
		        if (mCropHeight != CARD_HEIGHT)
		        {
		        	bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), mCropHeight);	
		        }
		        
		        // The view is resized to the bitmap's width by the crop height, keeping its old
		        // margins. The current layout params must be RelativeLayout.LayoutParams, or the
		        // cast throws.
		        RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams)getLayoutParams();
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bmp.getWidth(), mCropHeight);
				params.setMargins(oldParams.leftMargin, oldParams.topMargin, oldParams.rightMargin, oldParams.bottomMargin);
	    		setLayoutParams(params);
	    		
	    		setImageBitmap(bmp);
				setScaleType(ImageView.ScaleType.CENTER);
			}
			else
				setImageResource(resourceToShow);
			
			if (animated)
			{
				// The card stays invisible until RevealFullyListener runs after the second half.
				setVisibility(View.INVISIBLE);
				// first half of the flip: squeeze the card to zero width, then swap to the face
				ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, CARD_WIDTH/2, 0.0f);
				scaleAnim.setAnimationListener(new RevealHalfwayListener());
				scaleAnim.setDuration(CARD_REVEAL_DURATION_MS);
				startAnimation(scaleAnim);				
			}
			else
			{
				mIsFaceUp = true;
				setVisibility(View.VISIBLE);
			}
	    }
	}
	
	public void cleanup()
	{
		if (getParent() != null)
			((ViewGroup)getParent()).removeView(this);
	}
	
	protected class RevealHalfwayListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation anim)
		{
			// Set before the face is drawn, so a reveal call during the second half does nothing.
			mIsFaceUp = true;

			if (mRotationAngle != 0 || mCropHeight != CARD_HEIGHT)
			{
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inTempStorage = new byte[16 * 1024];
		        
		        Bitmap bmp = BitmapFactory.decodeResource(getResources(), mCardFaceResource, options);
		        
		        if (mRotationAngle != 0)
		        {
					Matrix mtx = new Matrix();
					mtx.postRotate(mRotationAngle);
					
					bmp = Bitmap.createBitmap(bmp, 0, 0, CARD_WIDTH, CARD_HEIGHT, mtx, true);
		        }
		        
		        if (mCropHeight != CARD_HEIGHT)
		        {
		        	bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), mCropHeight);	
		        }
		        
		        RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams)getLayoutParams();
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bmp.getWidth(), mCropHeight);
				params.setMargins(oldParams.leftMargin, oldParams.topMargin, oldParams.rightMargin, oldParams.bottomMargin);
	    		setLayoutParams(params);
	    		
	    		setImageBitmap(bmp);
				setScaleType(ImageView.ScaleType.CENTER);
			}
			else
				setImageResource(mCardFaceResource);
			
			// second half of the flip: expand the face back to full width
			ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Util.dpAsPx(20), 0.0f);
			scaleAnim.setAnimationListener(new RevealFullyListener());
			scaleAnim.setDuration(CARD_REVEAL_DURATION_MS);
			startAnimation(scaleAnim);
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
	
	protected class RevealFullyListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation anim)
		{	
			mIsFaceUp = true;
			setVisibility(View.VISIBLE);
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
	
	public void deal(double delay)
	{
		reveal(true);
	}
	
	/**
	 * The letter needs at least two characters: the first picks the suit and the lowercased second
	 * picks the rank. For example, "HK" gives heart_k, and with alternate cards on, "D7" gives
	 * alt_diamond_7; only clubs and diamonds have alternates. getIdentifier returns 0 when the
	 * package has no drawable of that name, and a null letter also gives 0.
	 */
	public int getResID()
	{
		int resID = 0;
		if (mLetter != null)
		{
			String filename = new String();
			char suit = mLetter.charAt(0);
			char number = java.lang.Character.toLowerCase(mLetter.charAt(1));

			boolean showAltCard = Settings.getShowAltCards();
			
			switch (suit)
			{
				case 'C':
					filename = "club_" + number;

					if (showAltCard)
						filename = "alt_" + filename;
					break;
					
				case 'S':
					filename = "spade_" + number;
					break;
					
				case 'H':
					filename = "heart_" + number;
					break;
					
				case 'D':
					filename = "diamond_" + number;

					if (showAltCard)
						filename = "alt_" + filename;
					break;
					
				case 'X':
					filename = "cardback";
					break;
			}
			
			resID = mCtx.getResources().getIdentifier(filename, "drawable", "com.taldevik.ace");
		}
		
		return resID;
	}
	
	public void setUserInteractionEnabled(boolean enabled)
	{
		mUserInteractionEnabled = enabled;
	}
	
	public int valueForLetter(String letter)
	{
		return 0;
	}
	
	public static String valueForWord(String word)
	{
		return null;
	}
	
	public void setRotationAngle(int angle)
	{
		mRotationAngle = angle;
	}
}
