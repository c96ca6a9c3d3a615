/*
 * A popup that announces one award at a time, plus a static award catalog that other classes read.
 * setupAwards asks Server for award info, and the callback's dataFinishedLoading replaces the
 * catalog of names, descriptions and icons. getInstance returns one shared popup, rebuilt when the
 * context changes. showAward displays an award if the popup is idle or queues it; tapping the
 * popup after one second dismisses it and shows the most recently queued award.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardView extends PopupWindow implements OnClickListener
{
	
	private static AwardView m_sharedInstance;
	private RelativeLayout m_view;
	private TextView m_currentAwardName;
	private ImageView m_currentAwardIcon;
	private TextView m_currentAwardDescription;
	private ArrayList<String> m_awardsToShow;
	private long m_showStartTimeMS;

	private static ArrayList<String> m_awardNames = new ArrayList<String>();
	private static HashMap<String, String> m_awardIcons = new HashMap<String, String>();
	private static HashMap<String, String> m_awardDescriptions = new HashMap<String, String>();
	private static Context				   mContext;
		
	public AwardView(Context context)
	{
		super(context);
		mContext = context;
		m_awardsToShow = new ArrayList<String>();
		m_showStartTimeMS = 0;
	}
	
	/**
	 * A different context replaces the shared popup and updates the static context that showAward
	 * checks.
	 */
	public static AwardView getInstance(Context context)
	{
		if (m_sharedInstance == null)
		{
			m_sharedInstance = new AwardView(context);
		}
		
		if (context != mContext)
		{
			if (m_sharedInstance.isShowing())
			{
				
			}
			m_sharedInstance = new AwardView(context);
			mContext = context;
		}
		
		return m_sharedInstance;
	}
	
	/**
	 * Inflates a fresh award layout on each call, 320×120dp on a 90%-opaque black background
	 * (alpha 0xE6), starting non-clickable until createAwardViews enables it.
	 */
	public void setupView(Context context)
	{
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout inflatedView = m_view = (RelativeLayout) layoutInflater.inflate(R.layout.award, null, false);
		setContentView(inflatedView);
		setAnimationStyle(android.R.style.Animation_Dialog);
		
		// Grab references to the views we need later on
		m_currentAwardName = (TextView)inflatedView.findViewById(R.id.award_name);
		m_currentAwardIcon = (ImageView)inflatedView.findViewById(R.id.award_icon);
		m_currentAwardDescription = (TextView)inflatedView.findViewById(R.id.award_description);
		
		setWidth(Util.dpAsPx(320));
		setHeight(Util.dpAsPx(120));
		m_view.setBackgroundColor(Color.parseColor("#E6000000"));
		m_view.setClickable(false);
		m_view.setEnabled(false);
		m_view.setOnClickListener(this);
	}
	
	public static void setupAwards()
	{
		Server server = Server.getInstance();
		server.getAwardInfo(new GotAwardInfoCallBack());
	}
		
	/**
	 * The catalog is cleared before parsing, so a missing key in one entry ends the loop and
	 * leaves only the entries before it.
	 */
	protected static void dataFinishedLoading(JSONObject jRoot)
	{
		// Are we valid?
		if( null == jRoot || jRoot.length() == 0 )
		{
			Log.i("blackjack","AwardView::dataFinishedLoading - data is invalid");
			return;
		}

		// Get the array of awards
		if( !jRoot.has("arrayresult") )
		{
			Log.i("blackjack","AwardView::dataFinishedLoading - data doesn't have the award array");
			return;
		}
		
		try
		{
			cleanAwards();

			JSONArray jAwardsArray = jRoot.getJSONArray("arrayresult");
			
			int numAwards = jAwardsArray.length();
		    for (int i=0; i<numAwards; ++i)
			{
				JSONObject singleAward = jAwardsArray.getJSONObject(i);
				addAward(singleAward.getString("name"), singleAward.getString("description"), singleAward.getString("icon"));
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A repeated name is listed twice, while its description and icon are overwritten with the
	 * latest values.
	 */
	public static void addAward(String awardName, String descripton, String icon)
	{
		m_awardNames.add(awardName);
		m_awardDescriptions.put(awardName, descripton);
		m_awardIcons.put(awardName, icon);
	}

	/**
	 * Names outside the catalog are ignored, and a name already queued is not queued again.
	 */
	public void showAward(String awardName)
	{
		if( m_awardNames.contains(awardName) && null != mContext )
		{
			if( !isShowing() )
			{
				createAwardViews(awardName);
			}
			else
			{
				if( !m_awardsToShow.contains(awardName) )
				{
					m_awardsToShow.add(awardName);
				}
			}
		}
		else if( null == mContext )
		{
			Log.d("blackjack", "AwardView::showAward - no context, returning");
		}
	}
	
	/**
	 * Rebuilds the content view via setupView before filling it; the show time recorded here
	 * drives onClick's one-second guard.
	 */
	public void createAwardViews(String awardName)
	{
		setupView(mContext);
		m_view.setEnabled(true);
		m_view.setClickable(true);
		m_currentAwardName.setText(awardName);
		m_currentAwardDescription.setText(m_awardDescriptions.get(awardName));
		AsyncImage icon = AsyncImage.getImage(mContext, m_awardIcons.get(awardName), true);
		if( null != icon )
		{
			icon.registerForUpdate(m_currentAwardIcon);
		}
		
		showAtLocation(m_view, Gravity.BOTTOM, 0, 0);
		m_showStartTimeMS = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Returns null for unknown names, which AwardList uses to skip icons.
	 */
	public static String iconForAward(String awardName)
	{
		if( m_awardIcons.containsKey(awardName) )
		{
			return m_awardIcons.get(awardName);
		}
		else
		{
			return null;
		}
		
	}
	
	public static String descriptionForAward(String awardName)
	{
		return m_awardDescriptions.get(awardName);
	}	
	
	/**
	 * Returns the live static list, not a copy, so changes by callers alter the catalog.
	 */
	public static ArrayList <String> allAwards()
	{
		return m_awardNames;
	}
	
	public static void cleanAwards()
	{
		m_awardNames.clear();
		m_awardDescriptions.clear();
		m_awardIcons.clear();
	}
	
	protected static class GotAwardInfoCallBack extends AceCallBackInterface
	{
		/**
		 * Unlike AwardList's callback, this parses directly on the thread calling onComplete.
		 */
		@Override
		public void onComplete()
		{
			super.onComplete();
			dataFinishedLoading(mJSON);
		}
		
	}

	/**
	 * Queued awards are shown last-in first-out, since each dismissal removes the final entry.
	 * Example: a queue of [A, B] shows B next, then A.
	 */
	@Override
	public void onClick(View v)
	{
		if( isShowing() )
		{
			// ignore clicks during the first second after showing
			long currentTimeMS = Calendar.getInstance().getTimeInMillis();
			if (currentTimeMS >= m_showStartTimeMS+1000)
			{
				dismiss();
				m_view.setEnabled(false);
				m_view.setClickable(false);
				if( m_awardsToShow.size() > 0 )
				{
					showAward(m_awardsToShow.remove(m_awardsToShow.size() -1));
				}
			}
		}
	}
}
