/*
 * Shows a decoration image sized and animated by JSON parameters, for attaching to a
 * PlayerRendered. An animated decoration is one wide strip of frames laid side by side, and this
 * scroll view shows one frame-sized window that nextFrame moves across it. The constructor gets
 * the image from memory, from JSON cached in SharedPreferences under "decoration_" plus the ID, or
 * by download through the Server. On every path loadFromJSON must fill both maps before setup
 * runs, since setup reads the params and bitmap from them. After setup the view is handed to the
 * player.
 */
package com.taldevik.ace;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DecorationView extends HorizontalScrollView
{
	private String mDecorationID;
	private JSONObject mParams; // size and animation parameters of this decoration
	private int mCurrentFrame;
	private int mContainerWidth;
	private int mContainerHeight;
	private ImageView mImage;
	private LinearLayout mImageFrame;
	private PlayerRendered mPlayerToAttachTo;
	
	private HashMap<String, JSONObject> mParamsMap;
	private HashMap<String, Bitmap> mImagesMap;
	
	public DecorationView(Context ctx)
	{
		super(ctx);
	}
	
	public DecorationView(Context ctx, String decorationID, PlayerRendered playerToAttachTo)
	{
		super(ctx);
		
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setEnabled(false);
		setSmoothScrollingEnabled(false);
		
		// Used as the default 44 dp frame size when the params give no positive width or height.
		mContainerWidth = Util.dpAsPx(44);
		mContainerHeight = Util.dpAsPx(44);
		
		mPlayerToAttachTo = playerToAttachTo;
		
		mDecorationID = decorationID;
		
		if(mParamsMap == null)
		{
			mParamsMap = new HashMap<String, JSONObject>();
		}
		
		if(mImagesMap == null)
		{
			mImagesMap = new HashMap<String, Bitmap>();
		}
			
		if(mImagesMap.containsKey(mDecorationID))
		{
			setup();
			if(mPlayerToAttachTo != null)
			{
				mPlayerToAttachTo.attachDecoration(this);
			}
		}
		else
		{
			SharedPreferences localUserData = getContext().getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
			String cachedJSON = localUserData.getString("decoration_" + mDecorationID, "");
			
			// An empty string means nothing is cached. If the cached JSON fails to parse,
			// execution falls through to the download below.
			if(!cachedJSON.equals(""))
			{
				Log.d("blackjack", "DecorationView::DecorationView loading cached image: " + mDecorationID);
				try 
				{
					JSONObject json = new JSONObject(cachedJSON);
					loadFromJSON(json);
					setup();
					if(mPlayerToAttachTo != null)
					{
						mPlayerToAttachTo.attachDecoration(this);
					}
					return;
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			Server server = Server.getInstance();
			server.getDecoration(mDecorationID, new DecorationDownloadedCallback());
		}
	}
	
	public void setup()
	{
		// Is null if loadFromJSON stored nothing; the general catch then stops setup before any
		// view is added.
		mParams = mParamsMap.get(mDecorationID);
		
		mImageFrame = new LinearLayout(getContext());
		LinearLayout.LayoutParams lParams = null;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
		
		try
		{
			if(!mParams.isNull("width") && mParams.getInt("width") > 0)
			{
				mContainerWidth = mParams.getInt("width");
				
				// scale relative to a pixel density of 1.5
				mContainerWidth = (int) (mContainerWidth * Util.getPixelDensity() / 1.5);
			}
			if(!mParams.isNull("height") && mParams.getInt("height") > 0)
			{
				mContainerHeight = mParams.getInt("height");
					
				// scale relative to a pixel density of 1.5
				mContainerHeight = (int) (mContainerHeight * Util.getPixelDensity() / 1.5);
			}
			
			if (!mParams.isNull("numFrames") && mParams.getInt("numFrames") > 1)
			{
				// The inner layout is numFrames frames wide, so the bitmap is stretched across the
				// whole strip. The first frame change is scheduled one frameDuration after setup.
				lParams = new LinearLayout.LayoutParams(mContainerWidth * mParams.getInt("numFrames"), mContainerHeight, Gravity.LEFT);
				mCurrentFrame = 0;
				postDelayed(new Runnable() { public void run() { nextFrame(); } }, mParams.getInt("frameDuration")); // launch animation
			}
			else
			{
				lParams = new LinearLayout.LayoutParams(mContainerWidth, mContainerHeight, Gravity.LEFT);
			}
			
			addView(mImageFrame, params);
			mImage = new ImageView(getContext());
			mImage.setImageBitmap(mImagesMap.get(mDecorationID));
			mImageFrame.addView(mImage, lParams);
		}
		catch (JSONException e) 
		{
			Log.d("blackjack", "DecorationView::setup json problem");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void loadFromJSON(JSONObject dict)
	{
		if(dict == null)
		{
			Log.e("blackjack", "DecorationView::loadFromJSON - unable to turn json data into dict");
		}
		else if(dict.isNull("params"))
		{
			Log.e("blackjack", "DecorationsView::loadFromJSON - invalid params");
		}
		else if(dict.isNull("imageB64"))
		{
			Log.e("blackjack", "DecorationsView::loadFromJSON - invalid image");
		}
		else
		{
			try
			{
				String imageB64 = dict.getString("imageB64");
				// Uses the project's own Base64 class, which reports bad input as an IOException.
				byte[] imageData = com.taldevik.ace.Base64.decode(imageB64);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Gives the decoder a 16 KB scratch buffer to use for this decode.
				options.inTempStorage = new byte[16*1024];
				Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
				if(image == null)
				{
					Log.e("blackjack", "DecorationsView::loadFromJSON - unable to convert image");
				}
				else
				{
					// Both maps are filled together and only after the image decodes, so a bad
					// image leaves setup without params.
					mImagesMap.put(mDecorationID, image);
					mParamsMap.put(mDecorationID, dict.getJSONObject("params"));
				}
			}
			catch (JSONException e)
			{
				Log.e("blackjack", "DecorationsView::loadFromJSON - bad json");
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.e("blackjack", "DecorationsView::loadFromJSON - base64 decode failed");
				e.printStackTrace();
			}
		}
	}
	
	// animation
	public void nextFrame()
	{
		mCurrentFrame++;
		try
		{
			
			// Past the last frame, looping restarts at frame 0; without looping, the animation
			// stops on the last frame shown. A missing "loop" key throws a JSONException and also
			// stops it.
			if(mCurrentFrame >= mParams.getInt("numFrames"))
			{
				// check for looping
				if(mParams.getBoolean("loop"))
				{
					mCurrentFrame = 0; 
				}
				else
				{
					return;
				}
			}
	
			// Moves the window to the frame's offset: width 40 at frame 2 scrolls to x = 80.
			post(new Runnable() { public void run() { scrollTo(mContainerWidth * mCurrentFrame, 0); } });
			if(mCurrentFrame == 0)
			{
				// Adds loopDelay only when wrapping to frame 0, so there is a pause between loops.
				postDelayed(new Runnable() { public void run() { nextFrame(); } }, mParams.getInt("frameDuration") + mParams.getInt("loopDelay"));
			}
			else
			{
				postDelayed(new Runnable() { public void run() { nextFrame(); } }, mParams.getInt("frameDuration"));
			}
		}
		catch(JSONException e)
		{
			Log.e("blackjack", "DecorationView::nextFrame - bad data");
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String getDecorationID()
	{
		return mDecorationID;
	}
	
	public JSONObject getParams()
	{
		return mParams;
	}
	
	public int getContainerHeight()
	{
		return mContainerHeight;
	}
	
	public int getContainerWidth()
	{
		return mContainerWidth;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Touches are never consumed, so the user cannot scroll the strip; only scrollTo in
		// nextFrame moves it.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return false;
	}	
	
	protected class DecorationDownloadedCallback extends AceCallBackInterface
	{
		@Override
		public void onComplete()
		{
			super.onComplete();
			
			if(mJSON != null)
			{
				loadFromJSON(mJSON);
				
				SharedPreferences localUserData = DecorationView.this.getContext().getSharedPreferences("AceUserData", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = localUserData.edit();
				// The whole response is cached once its image has decoded, so a later construction
				// can skip the download; a bad response is fetched again next time.
				if(mImagesMap.containsKey(mDecorationID))
					editor.putString("decoration_" + mDecorationID, mJSON.toString());
				editor.commit();
				
				// The Handler is bound to the looper of the thread running onComplete, and setup
				// and attaching are posted to it. setup still runs if the image failed to decode.
				new Handler().post(new	Runnable()
				{
					public void run()
					{
						setup();
						if(mPlayerToAttachTo != null)
						{
							mPlayerToAttachTo.attachDecoration(DecorationView.this);
						}					
					}
					
				});				
			}
			else
			{
				Log.d("blackjack", "DecorationView::DecorationDownloadedCallback::onComplete - data is invalid for " + mDecorationID);
			}
		}
	}	
}
