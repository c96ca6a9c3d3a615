/*
 * Sends a friend code typed by the player to the server and shows the outcome, while displaying
 * the player's own character ID. A click on the add button with a non-empty code locks the field
 * and button, shows a progress bar and calls Server.addFriend. AddedFriendCallBack unlocks them
 * and writes success, the server's error text or a connection failure into the alert label. The
 * code field is looked up only in onClick, which runs before any callback reads it.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;

public class FriendsAdd extends Activity implements View.OnClickListener
{	
	private EditText mFriendCode ;
	private EditText mFriendCodeTextField ;
	private Button mFriendCodeButton ;
	private TextView mFriendCodeAlertLabel ;
	private ProgressBar mSubmittingProgress ;
	
	/**
	 * The controls are unlocked before the reply is parsed, so a JSONException still leaves them
	 * usable.
	 */
	protected class AddedFriendCallBack extends AceCallBackInterface
	{
		@Override
		public void onComplete()
		{
			super.onComplete() ;
			
			try
			{
				mSubmittingProgress.setVisibility( View.INVISIBLE ) ;
				mFriendCodeButton.setEnabled( true ) ;
				mFriendCodeButton.setClickable( true ) ;
				mFriendCodeTextField.setEnabled( true ) ;
				mFriendCodeTextField.setClickable( true ) ;
				
				// A null or empty reply counts as no connection; otherwise "success" true clears
				// the code, and an "error" string is shown in red.
				if( mJSON != null && mJSON.length() > 0 )
				{
					if( mJSON != null && mJSON.has("success") && mJSON.getBoolean("success") )
					{
						Log.d("blackjack", "FriendsAdd::AddedFriendCallBack::onComplete - success!" ) ;
					
						mFriendCodeTextField.setText("") ;									// Clear the code text field
						mFriendCodeAlertLabel.setTextColor( Util.getColor( "white" ) ) ;
						mFriendCodeAlertLabel.setText( "SUCCESS" ) ;
					}
					else if( mJSON.has("error") )
					{
						mFriendCodeAlertLabel.setTextColor( Util.getColor( "red" ) ) ;
						mFriendCodeAlertLabel.setText( mJSON.getString("error") ) ;
					}
				}
				else
				{
					mFriendCodeAlertLabel.setTextColor( Util.getColor( "red" ) ) ;
					mFriendCodeAlertLabel.setText( "UNABLE TO CONNECT" ) ;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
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
		if( display.getWidth() == 320 && display.getHeight() == 480 )
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		setContentView(R.layout.friends_add);
		
		mFriendCodeAlertLabel = (TextView)findViewById( R.id.friends_add_alert ) ;
		mSubmittingProgress = (ProgressBar)findViewById( R.id.friends_add_progress ) ;
		
		mFriendCodeButton = (Button)findViewById( R.id.friends_add_button ) ;
		mFriendCodeButton.setOnClickListener( this ) ;
		
		TextView friendCode = (TextView)findViewById( R.id.friends_add_selfcode ) ;
		// The player's own character ID is shown as their code.
		friendCode.setText( Character.getUserCharacter().getCharacterID() ) ;
	}
	
	public void onClick(View v)
	{
		switch( v.getId() )
		{
			case R.id.friends_add_button:
			{
				Server server = Server.getInstance() ;
				mFriendCodeTextField = (EditText)findViewById( R.id.friends_add_code ) ;
				
				// length() is the number of characters typed; an empty field shows a red error and
				// sends nothing.
				if( mFriendCodeTextField != null && mFriendCodeTextField.length() > 0 )
				{
					mFriendCodeAlertLabel.setTextColor( Util.getColor( "white" ) ) ;
					mFriendCodeAlertLabel.setText( "SUBMITTING TO SERVER" ) ;
					mFriendCodeAlertLabel.setVisibility( View.VISIBLE ) ;
					mSubmittingProgress.setVisibility( View.VISIBLE ) ;
					
					// The field and button stay locked until the callback runs, so the code cannot
					// be resubmitted while a request is waiting.
					mFriendCodeTextField.setEnabled( false ) ;
					mFriendCodeTextField.setClickable( false ) ;
					mFriendCodeButton.setEnabled( false ) ;
					mFriendCodeButton.setClickable( false ) ;
					
					server.addFriend( mFriendCodeTextField.getText().toString(), new AddedFriendCallBack() ) ;
				}
				else
				{
					mFriendCodeAlertLabel.setTextColor( Util.getColor( "red" ) ) ;
					mFriendCodeAlertLabel.setText( "INVALID FRIEND CODE" ) ;
					mFriendCodeAlertLabel.setVisibility( View.VISIBLE ) ;
				}
		
				break ;
			}
		}
	}	
}
