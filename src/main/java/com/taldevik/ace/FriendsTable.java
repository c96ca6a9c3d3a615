/*
 * A TableLayout that lists friends as FriendsTableViewRow children built from a JSON array,
 * keeping any other children above them. setFriendsData replaces all rows, alternating two
 * background tiles, and uses the invite layout and an optional checkbox listener when the table is
 * a popup. unselectRows restores the plain tiles, and getAllSelectedFriendIDs collects the IDs of
 * selected rows. setIsPopup affects only rows built after it is called.
 */
package com.taldevik.ace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsTable extends TableLayout 
{
	public static final int MAIN_SECTION = 0 ;
	public static final int OFFLINE_SECTION = 1 ;
	
	private boolean mIsPopup = false ;
	private static final int[] ROW_BG = { R.drawable.list_tile02, R.drawable.list_tile01 } ;
	private static final int[] INVITE_ROW_BG = { R.drawable.invite_list_tile02, R.drawable.invite_list_tile01 } ;
	
	private TextView mDownloadingLabel ;
	private ProgressBar mSpinner ;
	
	public FriendsTable( Context ctx )
	{
		super( ctx ) ;
	}
	
	public FriendsTable( Context context, AttributeSet attrs )
	{
		super( context, attrs ) ;
	}
	
	/**
	 * Builds an empty table that takes only the given table's context; nothing else from that
	 * table is used.
	 */
	public FriendsTable( TableLayout originalTable )
	{
		super( originalTable.getContext() ) ;
	}
	
	public void setIsPopup( boolean isPopup )
	{
		mIsPopup = isPopup ;
	}
	
	public void setFriendsData( JSONArray friends, View.OnClickListener listener )
	{
		setFriendsData( friends, listener, null ) ;
	}
	
	/**
	 * Null friends only clears the rows. Each entry needs a "characterID", and a JSONException
	 * stops the loop, keeping the rows added so far.
	 */
	public void setFriendsData( JSONArray friends, View.OnClickListener listener, CompoundButton.OnCheckedChangeListener checkedListener )
	{
		int i ;
		
		// Walk backwards so removing a row does not skip the next one
		for( i = getChildCount() - 1 ; i >= 0 ; i-- )
			if( getChildAt( i ).getClass().equals( FriendsTableViewRow.class ) )
				removeViewAt( i ) ;
		
		if( friends != null )
		{
			JSONObject newFriendInfo ;
			String characterID ;
			int inflaterID ;
			
			Character newFriend ;
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
			FriendsTableViewRow newRow ;
			
			// Rows were removed above, so this counts only the other children, and new rows go
			// after them. Example: with two such children, friend 0 goes to index 2 and friend 1
			// to index 3.
			int sectionHeadingCount = getChildCount() ;
			
			try
			{
				for( i = 0 ; i < friends.length() ; i++ )
				{
					newFriendInfo = friends.getJSONObject(i) ;
					characterID = newFriendInfo.getString("characterID") ;
					
					newFriend = Character.getCharacterWithID( characterID, newFriendInfo ) ;
					
					if( mIsPopup )
						inflaterID = R.layout.invite_friends_row ;
					else
						inflaterID = R.layout.friends_row ;
					newRow = (FriendsTableViewRow)inflater.inflate( inflaterID , null ) ;
					newRow.setIsPopup(mIsPopup) ;
					
					if( mIsPopup )
					{
						// Backgrounds alternate by friend index: even entries get the first tile
						// and odd entries the second.
						newRow.setBackgroundResource( INVITE_ROW_BG[ i % 2 ] ) ;
						
						if( checkedListener != null )
						{
							CheckBox checkBox = (CheckBox)newRow.findViewById(R.id.friends_row_checkbox) ;
							checkBox.setOnCheckedChangeListener( checkedListener  ) ;
						}
					}
					else
						newRow.setBackgroundResource( ROW_BG[ i % 2 ] ) ;
							
					newRow.updateWithCharacter( newFriend ) ;
					newRow.setOnClickListener( listener ) ;
					this.addView( newRow, (i + sectionHeadingCount) ) ;
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace() ;
			}
		}
	}
	
	/**
	 * Sets every row back to a plain alternating tile, chosen by the child's position in the
	 * table, which counts any non-row children before it.
	 */
	public void unselectRows()
	{
		FriendsTableViewRow row ;
		
		for( int i = 0 ; i < getChildCount() ; i++ )
			if( getChildAt(i).getClass().equals( FriendsTableViewRow.class ))
			{
				row = (FriendsTableViewRow)getChildAt(i) ;
				row.setBackgroundResource( ROW_BG[ i % 2 ] ) ;
			}
	}
	
	/**
	 * Returns the character IDs of rows whose isSelected() is true, in table order; the list is
	 * empty when none are selected.
	 */
	public ArrayList<String> getAllSelectedFriendIDs()
	{
		ArrayList<String> selections = new ArrayList<String>() ;
		FriendsTableViewRow row ;
		
		for( int i = 0 ; i < this.getChildCount() ; i++ )
			if( getChildAt(i).getClass().equals( FriendsTableViewRow.class ) )
			{
				row = (FriendsTableViewRow)getChildAt( i ) ;
				if( row.isSelected() )
					selections.add( row.getCharacter().getCharacterID() ) ;
			}
		
		return selections ;
	}
}
