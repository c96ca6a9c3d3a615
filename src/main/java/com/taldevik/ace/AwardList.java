/*
 * Fills two layouts with award icons for one character: a row of recent awards and a full list.
 * The constructor immediately asks Server for the character's awards, and GotAwardListCallBack
 * posts the reply through a Handler to dataFinishedLoading, which builds the views. For the user's
 * own character every catalogued award is shown, with locked ones dimmed; for anyone else only
 * awards they hold appear. cancel stops a pending reply from adding views.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardList 
{
	private Context mContext;
	private String mCharacterID;

	private LinearLayout mAllAwardsView;
	private LinearLayout mMostRecentView;
	private boolean mIsUserCharacter;
	private ProgressBar mSpinner;
	private boolean mCancelled;
	
	/**
	 * Loading starts inside the constructor, so both layouts must be non-null before this is
	 * called.
	 */
	public AwardList(Context context, String characterID, boolean isUserCharacter, LinearLayout mostRecentView, LinearLayout allAwardsView)
	{
		mContext = context;
		mCharacterID = characterID;
		mIsUserCharacter = isUserCharacter;
		mCancelled = false;
		mMostRecentView = mostRecentView;
		mAllAwardsView = allAwardsView;
		
		loadRemoteAwards();
	}
	
	public void loadRemoteAwards()
	{
		Server server = Server.getInstance();
		server.getAwardsForCharacter(mCharacterID, new GotAwardListCallBack());
	}
	
	/**
	 * Expects "arrayresult" to be an array of award name strings; names are matched against the
	 * catalog AwardView loaded, so with an empty catalog no icons or list rows appear.
	 */
	protected void dataFinishedLoading(JSONObject jRoot)
	{
		// If we are cancelled, bail!
		if (mCancelled != false)
		{
			return;
		}
		
		// Are we valid?
		if( null == jRoot || jRoot.length() == 0 )
		{
			Log.i("blackjack","AwardList::dataFinishedLoading - data is invalid");
			return;
		}

		
		// Get the array of awards
		if( !jRoot.has("arrayresult") )
		{
			Log.i("blackjack","AwardList::dataFinishedLoading - data doesn't have the award array");
			return;
		}
		
		try
		{
			Log.d("blackjack","AwardList::dataFinishedLoading - awards: " + jRoot.toString(4));
			JSONArray jAwardsArray = jRoot.getJSONArray("arrayresult");
			
			int numAwards = jAwardsArray.length();
			ArrayList <String> arrayResults = new ArrayList <String> (numAwards);
			
			// 56dp square icons with a 7dp left gap, shared by every icon in the recent row.
			LinearLayout.LayoutParams iconView_param = new LinearLayout.LayoutParams(Util.dpAsPx(56), Util.dpAsPx(56));
			iconView_param.setMargins(Util.dpAsPx(7), 0, 0, 0);
			
		    for (int i=0; i<numAwards; ++i)
			{
				String singleAward = jAwardsArray.getString(i);
				
				// the first three awards go into the most recent row
				if (i<3 && AwardView.iconForAward(singleAward) != null)
				{
					ImageView iconView = new ImageView(mContext);
					String iconDrawable = AwardView.iconForAward(singleAward);
					AsyncImage icon = AsyncImage.getImage(mContext, iconDrawable, true);
					icon.registerForUpdate(iconView);
					mMostRecentView.addView(iconView, iconView_param);
				}
				
				// and for the character's unlocked awards, keep an array
				arrayResults.add(singleAward);
			}
		    
		    ArrayList <String> all = AwardView.allAwards();
		    // decide whether we are viewing the merits of ourselves or someone else
		    if (!mIsUserCharacter)
		    {
		    	// if someone else, then we only show the awards they've got
		    	ArrayList<String> viewableArray = new ArrayList <String> ();
		    	for (int i=0; i<all.size(); ++i)
				{
					String awardName = all.get(i);
					if (arrayResults.contains(awardName))
					{
						viewableArray.add(awardName);
					}
				}
		    	all = viewableArray;
		    }
		    
			int numAllAwards = all.size();
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for (int i=0; i < numAllAwards; ++i)
			{
				final String singleAward = all.get(i);
				
				String textColorString = "#ffffffff";
				int imageTransparency = 255;

				// awards the user hasn't unlocked yet are dimmed
				if ((mIsUserCharacter == true) && !arrayResults.contains(singleAward))
				{
				    textColorString = "#59ffffff";
				    imageTransparency = 89;
				}
	
				// and add each to the bottom
				RelativeLayout inflatedView = (RelativeLayout) layoutInflater.inflate(R.layout.award, null, false);
				TextView award_title_view = (TextView) inflatedView.findViewById(R.id.award_title);
				TextView award_name_view = (TextView) inflatedView.findViewById(R.id.award_name);
				ImageView award_icon_view = (ImageView) inflatedView.findViewById(R.id.award_icon);
				TextView award_description_view = (TextView) inflatedView.findViewById(R.id.award_description);
				 
				award_title_view.setTextColor(Color.parseColor(textColorString));
				award_name_view.setTextColor(Color.parseColor(textColorString));
				award_description_view.setTextColor(Color.parseColor(textColorString));
				award_icon_view.setAlpha(imageTransparency);
				
				String iconDrawable = AwardView.iconForAward(singleAward);
				// Icons are cached after their first download, so later lists load them from the
				// cache directory.
				AsyncImage icon = AsyncImage.getImage(mContext, iconDrawable, true);
				icon.registerForUpdate(award_icon_view);
				
				award_name_view.setText(singleAward);// set text for textview
				award_description_view.setText(AwardView.descriptionForAward(singleAward)); // set text for description
						
				mAllAwardsView.addView(inflatedView);
			}
			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only checked when the reply is handled; views already added are not removed.
	 */
	public void cancel()
	{
		mCancelled = true;
	}
	
	protected class GotAwardListCallBack extends AceCallBackInterface
	{
		@Override
		public void onComplete()
		{
			super.onComplete();
			// The Handler binds to the looper of the thread running onComplete and defers view
			// building to it.
			Handler h = new Handler();
			h.post(new Runnable(){
				@Override
				public void run() {
					dataFinishedLoading(mJSON);
				}
			});
		}
		
	}
}
