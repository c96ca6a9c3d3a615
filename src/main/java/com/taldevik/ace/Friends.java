/*
 * Shows the player's relationships in three tabs (online, offline and pending), each backed by its
 * own FriendsTable, with a row of filter buttons whose choice is sent to the server with each
 * request. Every tab or filter change goes through loadFriendDataInBackground. It redraws at once,
 * clears the requested tab's rows and asks the Server for that tab's type and filter.
 * GotRelationshipsCallBack then fills the rows, updates the tab counts and the allowed filters,
 * and redraws. Clicking a row selects it through selectRow, which decides which action buttons
 * show for the current tab; the tab index, filter, filter options and selected row are state
 * shared by all these methods.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Friends extends Activity implements View.OnClickListener
{
	/**
	 * Server type names, looked up by the current tab index when a request is sent.
	 */
	private static final String TAB_NAME[] = { "online", "offline", "pending", null } ;
	private static final int ONLINE_INDEX  = 0 ;
	private static final int OFFLINE_INDEX = 1 ;
	private static final int PENDING_INDEX = 2 ;
	private static final int TAB_COUNT	   = 3 ;
	
	/**
	 * Resource IDs of the 28 filter buttons, stored in mFilterButtons in this order; the filter
	 * each one stands for is read from the button's text by filterOfButton, not from its position
	 * here.
	 */
	private static final int[] FILTER_BUTTON =
	{
		R.id.friends_recent_button, 
		R.id.friends_a_button,
		R.id.friends_b_button,
		R.id.friends_c_button,
		R.id.friends_d_button,
		R.id.friends_e_button,
		R.id.friends_f_button,
		R.id.friends_g_button,
		R.id.friends_h_button,
		R.id.friends_i_button,
		R.id.friends_j_button,
		R.id.friends_k_button,
		R.id.friends_l_button,
		R.id.friends_m_button,
		R.id.friends_n_button,
		R.id.friends_o_button,
		R.id.friends_p_button,
		R.id.friends_q_button,
		R.id.friends_r_button,
		R.id.friends_s_button,
		R.id.friends_t_button,
		R.id.friends_u_button,
		R.id.friends_v_button,
		R.id.friends_w_button,
		R.id.friends_x_button,
		R.id.friends_y_button,
		R.id.friends_z_button,
		R.id.friends_number_button
	 };
	
	private RelativeLayout mMainChiclet ;
	private TextView mActionLabel ;
	
	private Button mAddFriendButton ;
	private Button mDeclineButton ;
	private Button mTableFullButton ;
	private Button mJoinTableButton ;
	private Button mOtherGameButton ;
	private Button mPlayerInfoButton ;
	
	/** Filter Buttons */
	private ArrayList<Button> mFilterButtons = new ArrayList<Button>(FILTER_BUTTON.length);
	/**
	 * Filter sent with each request: "RECENT", "NUMBER" or a button's text; a tab change resets it
	 * to "RECENT".
	 */
	private String mSelectionFilter ; 
	/**
	 * Filter names from the server's "filters" object, mapped to booleans. updateSelectionViews
	 * enables a letter or number button only when its name is here and true, and null disables all
	 * of them except the recent button.
	 */
	private JSONObject mFilterOptions ;
	
	/** Main Table Views */
	private ArrayList<FriendsTable> mSelectionViews = new ArrayList<FriendsTable>(TAB_COUNT);					// Each selection has a table
	/**
	 * Tab labels at the same positions as mSelectionViews, so the index of a clicked tab picks the
	 * matching table.
	 */
	private ArrayList<TextView> mSelectionButtons = new ArrayList<TextView>(TAB_COUNT);
	private int mSelectionViewsIndex ;	
	/**
	 * The row the action buttons act on; null when nothing is selected, and cleared on every
	 * redraw.
	 */
	private FriendsTableViewRow mCurrentlySelectedRow ;
	/**
	 * Set from the online count; when it is true, selectRow shows "No friends online." instead of
	 * the usual prompt.
	 */
	private boolean mNoFriendsOnline ;
	
	/**
	 * Handles the reply to getRelationships: it fills the requested tab, sets the tab labels and
	 * the user's friend counts from "counts", replaces the filter options and redraws. A missing
	 * count leaves its label unchanged, but a missing "filters" clears the options.
	 */
	protected class GotRelationshipsCallBack extends AceCallBackInterface
	{
		// The tab that asked: its rows go there even if another tab is shown by the time they come.
		private final int mRequestedIndex = mSelectionViewsIndex ;
		
		@Override
		public void onComplete()
		{
			super.onComplete();
			
			try
			{
				if( mJSON != null )
				{
					if( mJSON.has("result") && !mJSON.isNull("result") && mSelectionViews != null )
					{
						// The rows are posted to a Handler on this thread's looper, so they are
						// filled after updateSelectionViews below has run, into the tab that
						// made the request.
						new Handler().post( new Runnable() {
							public void run() {
								try
								{
									mSelectionViews.get( mRequestedIndex ).setFriendsData( mJSON.getJSONArray("result"), Friends.this );
								}
								catch (Exception e)
								{
									e.printStackTrace() ;
								}
							} });
						
					}
					
					if( mJSON.has("counts") && !mJSON.isNull("counts") )
					{
						JSONObject counts = mJSON.getJSONObject("counts") ;
						
						if( counts.has("online") && !counts.isNull("online") )
						{
							// Example: a count of 3 gives the label "ONLINE (3)"; a count of 0
							// also sets mNoFriendsOnline.
							mSelectionButtons.get( ONLINE_INDEX ) .setText( "ONLINE (" + counts.getInt("online") + ")" ) ;
							mNoFriendsOnline = counts.getInt("online") == 0 ;
							Character.getUserCharacter().setOnlineFriendsCount(counts.getInt("online")) ;
						}
						if( counts.has("offline") && !counts.isNull("offline") )
							mSelectionButtons.get( OFFLINE_INDEX ).setText( "OFFLINE (" + counts.getInt("offline") + ")" ) ;
						
						if( counts.has("pending") && !counts.isNull("pending") )
						{
							mSelectionButtons.get( PENDING_INDEX ).setText( "PENDING (" + counts.getInt("pending") + ")" );
							Character.getUserCharacter().setPendingFriendsCount(counts.getInt("pending")) ;
						}							
					}
					
					if( mJSON.has( "filters") && !mJSON.isNull("filters") )
					{	
						// Only a JSON object is kept; any other value, such as an array, clears
						// the options as if the key were absent.
						if( mJSON.get( "filters" ).getClass() == JSONObject.class )
							mFilterOptions = mJSON.getJSONObject( "filters" ) ;
						else
							mFilterOptions = null ;
					}
					else
						mFilterOptions = null ;
					
					// Runs even when the reply has no result, so the selection and action area are
					// reset and the filter buttons follow the new options.
					updateSelectionViews() ;
				}
			}
			catch( Exception e )
			{
				e.printStackTrace() ;
			}
		}
	}

	/** Once a new friend is added, the list of relationships is updated */
	protected class AddedFriendCallBack extends AceCallBackInterface
	{
		@Override
		public void onComplete()
		{
			super.onComplete();
			// The reload uses the tab and filter current when the reply arrives, not those current
			// when the request was sent.
			loadFriendDataInBackground() ;
		}
	}	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Ace.updateApplicationContextIfNeeded( getApplicationContext() ) ;
		if( MessageInterface.getInstance() != null )
			MessageInterface.getInstance().setNewContext( this ) ;
	
		Display display = getWindowManager().getDefaultDisplay();
		// Only a display of exactly 320 by 480 pixels gets the full-screen flag; any other size
		// keeps the default window.
		if( display.getWidth() == 320 && display.getHeight() == 480 )
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		setContentView(R.layout.friends);
		
		// Find new friend button:
		Button newFriendButton = (Button)findViewById(R.id.friends_find_new_button) ;
		newFriendButton.setOnClickListener(this) ;
		
		// The main chiclet
		mMainChiclet = (RelativeLayout)findViewById(R.id.friends_main_chiclet) ;
		
		// Action Text:
		mActionLabel = (TextView)findViewById(R.id.friends_action_text) ;
		mActionLabel.setText("Select friend to view profile and/or join their game.") ;
		// Hidden until selectRow(null, false) picks the text for the current tab.
		mActionLabel.setVisibility( View.INVISIBLE ) ;	
			
		// Buttons
		mDeclineButton = (Button)findViewById(R.id.friends_decline_button) ;
		mDeclineButton.setOnClickListener(this) ;
		mDeclineButton.setVisibility(View.INVISIBLE) ;
		
		mPlayerInfoButton = (Button)findViewById(R.id.friends_playerinfo_button) ;
		mPlayerInfoButton.setOnClickListener(this) ;
		mPlayerInfoButton.setVisibility(View.INVISIBLE) ;
		
		mAddFriendButton = (Button)findViewById(R.id.friends_addfriend_button) ;
		mAddFriendButton.setOnClickListener(this) ;
		mAddFriendButton.setVisibility(View.INVISIBLE) ;
		
		mJoinTableButton = (Button)findViewById(R.id.friends_jointable_button) ;
		mJoinTableButton.setOnClickListener(this) ;
		mJoinTableButton.setVisibility(View.INVISIBLE) ;
		
		mTableFullButton = (Button)findViewById(R.id.friends_tablefull_button) ;
		mTableFullButton.setVisibility(View.INVISIBLE) ;
		
		mOtherGameButton = (Button)findViewById(R.id.friends_othergame_button) ;
		mOtherGameButton.setVisibility(View.INVISIBLE) ;
		
		// Buttons to filter friends:
		Button newButton ;
		
		// Every filter button shares this activity as its click listener, so onClick tells them
		// apart by membership in mFilterButtons.
		for( int i = 0 ; i < FILTER_BUTTON.length ; i++ )
		{
			newButton = (Button)findViewById(FILTER_BUTTON[i]) ;
			newButton.setOnClickListener(this) ;
			mFilterButtons.add(i, newButton) ;
		}
		
		// Main Views:
		mSelectionViews.add( ONLINE_INDEX, (FriendsTable)findViewById(R.id.friends_online_table) ) ;
		// Each table goes in at its index constant, so list positions match ONLINE_INDEX,
		// OFFLINE_INDEX and PENDING_INDEX, which every lookup by mSelectionViewsIndex relies on;
		// the tab labels below follow the same order.
		mSelectionViews.add( OFFLINE_INDEX, (FriendsTable)findViewById(R.id.friends_offline_table) ) ;
		mSelectionViews.add( PENDING_INDEX, (FriendsTable)findViewById(R.id.friends_pending_table) ) ;
		
		// Online:
		TextView onlineTab = (TextView)findViewById( R.id.friends_online_tab ) ;
		onlineTab.setOnClickListener( this ) ;
		mSelectionButtons.add( ONLINE_INDEX, onlineTab ) ;
		
		// Offline:
		TextView offlineTab = (TextView)findViewById( R.id.friends_offline_tab ) ;
		offlineTab.setOnClickListener( this ) ;
		mSelectionButtons.add( OFFLINE_INDEX, offlineTab ) ;
		
		// Pending:
		TextView pendingTab = (TextView)findViewById( R.id.friends_pending_tab ) ;
		pendingTab.setOnClickListener( this ) ;
		mSelectionButtons.add( PENDING_INDEX, pendingTab ) ;
		
		mSelectionViewsIndex = ONLINE_INDEX ;						// Default
		// The filter must be set before the first load, because that load calls length() on it.
		mSelectionFilter = "RECENT" ;
		
		loadFriendDataInBackground() ;
	}
	
	public void setFilterOptions( JSONObject filterOptions )
	{
		mFilterOptions = filterOptions ;
	}
	
	public JSONObject getFilterOptions()
	{
		return mFilterOptions ;
	}
	
	public void onClick(View v)
	{
		
		try
		{
			// Filter buttons are checked first; a filter click keeps the current tab and only
			// changes the filter.
			if( mFilterButtons.contains( v ) )
			{
				mSelectionFilter = filterOfButton( (Button)v ) ;
						
				loadFriendDataInBackground() ;
			}
			else if( v.getId() == R.id.friends_find_new_button )
			{
				Intent intent = new Intent( this, FriendsAdd.class );
				startActivity( intent ) ;
			}
			else if( mSelectionButtons.contains( v ))
			{
				mSelectionViewsIndex = mSelectionButtons.indexOf( (TextView)v ) ;
				mSelectionFilter = "RECENT" ;
				loadFriendDataInBackground() ;
			}
			else if( v.getId() == R.id.friends_addfriend_button )
			{
				Server server = Server.getInstance() ;
				// Accepting a request adds the selected row's character; AddedFriendCallBack
				// reloads the list when the server answers.
				server.addFriend( mCurrentlySelectedRow.getCharacter().getCharacterID(), new AddedFriendCallBack() ) ;
			}
			else if( v.getId() == R.id.friends_decline_button )
			{
				Server server = Server.getInstance() ;
				// The list is reloaded after a decline, as after an add.
				server.declineFriend( mCurrentlySelectedRow.getCharacter().getCharacterID(), new AddedFriendCallBack() ) ;				
			}
			else if( v.getId() == R.id.friends_jointable_button )
			{
				Intent intent = new Intent() ;
				intent.setClass( this, Game.class ) ;
				intent.putExtra( "tableID", String.valueOf( mCurrentlySelectedRow.getCharacter().getTableID() ) ) ;
				startActivity( intent ) ;
			}
			else if( v.getId() == R.id.friends_playerinfo_button )
			{
				boolean isFriend = true ;
				// Rows on the pending tab are not friends yet, so the profile opens with isFriend
				// set to false.
				if( mSelectionViewsIndex == PENDING_INDEX )
					isFriend = false ;
				
				Intent intent = new Intent() ;
				intent.setClass( this, GenericProfile.class ) ;
				intent.putExtra( "characterID", mCurrentlySelectedRow.getCharacter().getCharacterID() ) ;
				intent.putExtra( "isFriend", isFriend ) ;
				startActivity( intent );
			}
			else if( v.getClass().equals(FriendsTableViewRow.class) )
			{
				// Every row of the shown table gets its plain tile back before the clicked row is
				// marked active.
				mSelectionViews.get(mSelectionViewsIndex).unselectRows() ;
				FriendsTableViewRow row = (FriendsTableViewRow)v ;
				selectRow( row, true );
			}
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}		
	}
	
	/**
	 * Redraws for the current state: drops the selection, shows only the current tab's table,
	 * colors that tab blue and the rest light gray, resets the action area, and colors and enables
	 * the filter buttons. Example: with filter "A" and options {"A": true, "B": false}, button A
	 * is blue and enabled, and B is dark gray and disabled. A current filter that is not allowed
	 * ends up dark gray, because that color is set last.
	 */
	public void updateSelectionViews()
	{
		if( mCurrentlySelectedRow != null )
		{
			mCurrentlySelectedRow.setSelected(false, false) ;
			mCurrentlySelectedRow = null ;
		}
		
		for( TableLayout table : mSelectionViews )
			 table.setVisibility( View.INVISIBLE ) ;
		
		mSelectionViews.get(mSelectionViewsIndex).setVisibility( View.VISIBLE ) ;
		
		for( TextView button : mSelectionButtons )
			button.setTextColor(Util.getColor("lightGray")) ;
		
		mSelectionButtons.get( mSelectionViewsIndex ).setTextColor(Util.getColor("blue")) ;
			
		selectRow( null, false ) ;
		
		for( Button filterButton : mFilterButtons )
		{
			String filter = filterOfButton( filterButton ) ;
			
			if( filter.equals( mSelectionFilter ) )
				filterButton.setTextColor(Util.getColor("blue")) ;
			else
				filterButton.setTextColor(Util.getColor("white")) ;
			
			try
			{
				// The recent button is never disabled or grayed here; the number button is looked
				// up under "NUMBER".
				if( !filter.equals( "RECENT" ) )
				{
					if( mFilterOptions == null || !mFilterOptions.has(filter) || mFilterOptions.getBoolean(filter) == false )
					{
						filterButton.setEnabled(false) ;
						filterButton.setTextColor(Util.getColor( "darkGray" ) ) ;
					}
					else
						filterButton.setEnabled(true) ;
				}
			}
			catch( JSONException e )
			{
				// A value under a filter name that is not a boolean makes getBoolean throw, and
				// that button is then treated as not allowed.
				e.printStackTrace() ;
				filterButton.setEnabled(false) ;
				filterButton.setTextColor(Util.getColor( "darkGray" ) ) ;
				
			}
		}
	}
		
	/**
	 * Starts a reload of the current tab: copies the tab and filter, redraws, empties that tab's
	 * rows and sends the request. The callback is built after the index is read, so it records
	 * this same tab as the one to fill.
	 */
	public void loadFriendDataInBackground()
	{
		int    currentSelectionIndex = mSelectionViewsIndex ;
		String currentFilter		 = mSelectionFilter ;
		
		// An empty filter is sent as "RECENT"; mSelectionFilter itself is left unchanged.
		if( currentFilter.length() == 0 )
			currentFilter = "RECENT" ;
		
		if( currentSelectionIndex > PENDING_INDEX || currentSelectionIndex < 0 )
			Log.e("blackjack", "Friends::loadFriendsDataInBackground - Unrecognized selectin index: " + currentSelectionIndex ) ;
		
		String currentType = TAB_NAME[ currentSelectionIndex ] ;
		// Redrawing before the request makes the tab switch and the cleared selection show while
		// the request is pending; the filter buttons keep the previous reply's options until the
		// callback redraws.
		updateSelectionViews() ;
		
		mSelectionViews.get( currentSelectionIndex ).setFriendsData( null, null );			// Clear the current rows
		
		Server server = Server.getInstance() ;
		server.getRelationships( currentType, currentFilter, new GotRelationshipsCallBack() ) ;
	}
	
	/**
	 * The filter that a filter button stands for: "!" is "RECENT", "#" is "NUMBER", and any other
	 * button its own text, e.g. "A".
	 */
	private static String filterOfButton( Button button )
	{
		String text = button.getText().toString() ;
		if( text.equals("!") )
			return "RECENT" ;
		else if( text.equals("#") )
			return "NUMBER" ;
		else
			return text ;
	}
	
	/**
	 * Hides every action widget, then records or clears the selected row and shows what fits the
	 * current tab. With a row, it shows the profile button plus join, table-full or other-game on
	 * the online tab, or accept and decline on the pending tab; without one, it shows a prompt.
	 * The online branch reads the row's character whenever selected is true.
	 */
	private void selectRow( FriendsTableViewRow row, boolean selected )
	{
		mActionLabel.setVisibility( View.INVISIBLE ) ;
		mPlayerInfoButton.setVisibility( View.INVISIBLE ) ;
		mDeclineButton.setVisibility( View.INVISIBLE ) ;
		mAddFriendButton.setVisibility( View.INVISIBLE ) ;
		mJoinTableButton.setVisibility( View.INVISIBLE ) ;
		mTableFullButton.setVisibility( View.INVISIBLE ) ;
		mOtherGameButton.setVisibility( View.INVISIBLE ) ;
		
		if( selected && row != null )
		{
			mCurrentlySelectedRow = row ;
			mCurrentlySelectedRow.setBackgroundResource( R.drawable.list_tile_active ) ;
		}
		else
			mCurrentlySelectedRow = null ;
		
		if( row != null )
			row.setSelected( selected ) ;
		
		if( mSelectionViewsIndex == ONLINE_INDEX )
		{
			if( selected )
			{
				mPlayerInfoButton.setVisibility( View.VISIBLE ) ;
				
				// Example: an online friend with fewer than Table.MAX_PLAYERS players at the table
				// can be joined; at Table.MAX_PLAYERS or more, the table-full button shows
				// instead; a friend who is not online gets "In " plus their game type.
				if( row.getCharacter().isOnline() && row.getCharacter().getPlayersAtTable() < Table.MAX_PLAYERS )
					mJoinTableButton.setVisibility( View.VISIBLE ) ;
				else if( row.getCharacter().isOnline() )
					mTableFullButton.setVisibility( View.VISIBLE ) ;
				else
				{
					mOtherGameButton.setVisibility( View.VISIBLE ) ;
					mOtherGameButton.setText( "In " + row.getCharacter().getGameType() ) ;
				}
			}
			else
			{
				if( mNoFriendsOnline )
					mActionLabel.setText("No friends online." ) ;
				else
					mActionLabel.setText("Select friend to view profile and/or join their game." ) ;
				mActionLabel.setVisibility( View.VISIBLE ) ;
			}
		}
		else if( mSelectionViewsIndex == OFFLINE_INDEX )
		{
			if( selected )
				mPlayerInfoButton.setVisibility( View.VISIBLE ) ;
			else
			{
				mActionLabel.setText("Select friend to view profile." ) ;
				mActionLabel.setVisibility( View.VISIBLE ) ;
			}
		}
		else if( mSelectionViewsIndex == PENDING_INDEX )
		{
			if( selected )
			{
				mPlayerInfoButton.setVisibility( View.VISIBLE ) ;
				mDeclineButton.setVisibility(View.VISIBLE) ;
				mAddFriendButton.setVisibility(View.VISIBLE) ;
			}
			else
			{
				mActionLabel.setText("No Pending Requests" ) ;
				mActionLabel.setVisibility( View.VISIBLE ) ;
			}
		}
	}
	
	/**
	 * True when v has the same ID as any tab label; the loop checks every tab without stopping
	 * early.
	 */
	protected boolean isTabView( View v )
	{
		boolean result = false ;
		int id = v.getId() ;
		
		for( TextView selection : mSelectionButtons )
			if( selection.getId() == id )
				result = true ;
		
		return result ;
	}
}
