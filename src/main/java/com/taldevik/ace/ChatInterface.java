/*
 * Shows the chat log in a focusable popup inflated from a layout with a scrolling table, a handle
 * label, a close button and a text field. Incoming and locally typed messages both go through
 * addChat, which accepts only messages whose numeric ID exceeds the highest one seen and appends a
 * ChatTableRow for each. Sent text goes to the Dealer singleton. Closing by button or back key
 * hides the keyboard, dismisses the popup and asks the Dealer to show its banner.
 */
package com.taldevik.ace;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInterface extends PopupWindow implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener
{
	private Context					mContext					= null;
	private RelativeLayout			mChatLayout					= null;
	private ImageView				mBackground					= null;
	private EditText				mChatEntryTextField			= null;
	private ScrollView				mChatScroller				= null;
	private TableLayout				mMainTable					= null;
	private TextView				mChatHandleLabel			= null;
	private Button					mTopCloseButton				= null;
	/**
	 * Highest chat ID added so far; it starts at -1 so that a first message with ID 0 or more is
	 * accepted.
	 */
	private double					mCurrentChatID				= 0;

	public ChatInterface(Context context)
	{
		super(context);
		
		mContext = context;
		mCurrentChatID = -1;
		
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        mChatLayout = (RelativeLayout)layoutInflater.inflate(R.layout.chat_table, null, false);

        setContentView(mChatLayout);
        setWidth(Util.dpAsPx(320));
        setHeight(Util.dpAsPx(265));
        setOutsideTouchable(false);
        setBackgroundDrawable(null);
        setFocusable(true);
        
        mChatScroller = (ScrollView)mChatLayout.findViewById(R.id.chat_scroller);
        mMainTable = (TableLayout)mChatLayout.findViewById(R.id.chat_main_table);
        mChatHandleLabel = (TextView)mChatLayout.findViewById(R.id.chat_handle_label);
        mChatHandleLabel.setText(Character.getUserCharacter().getHandle());
        mTopCloseButton = (Button)mChatLayout.findViewById(R.id.chat_close_button);
        mTopCloseButton.setOnClickListener(this);
        mChatEntryTextField = (EditText)mChatLayout.findViewById(R.id.chat_textentry_field);
        mChatEntryTextField.setOnEditorActionListener(this);
        mChatLayout.setOnKeyListener(this);
	}
	
	/**
	 * chatID must parse as a number. The method returns true whenever the ID is new, even if
	 * building the row node fails. For example, with the current ID at 5, ID "6" is added and
	 * returns true, while ID "5" is dropped and returns false.
	 */
	public boolean addChat(String text, String characterID, String chatID, String textColor)
	{
		boolean dealerShouldAlert = false;
		
		if (Double.valueOf(chatID) > mCurrentChatID)
		{
			JSONObject chatNode = new JSONObject();
			
			try
			{
				chatNode.put("text", text);
				chatNode.put("characterID", characterID);
				
				if (textColor != null)
					chatNode.put("color", textColor);
				
				addRow(chatNode);
				mCurrentChatID = Double.valueOf(chatID);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			dealerShouldAlert = true;
		}
		
		return dealerShouldAlert;
	}
	
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		super.showAtLocation(parent, gravity, x, y);
		
		// Posted so it runs after the popup is laid out: it jumps without smooth scrolling to the
		// newest row, then asks for the soft keyboard on the entry field.
		mChatScroller.post(new Runnable()
        {
			public void run()
			{
				mChatScroller.setSmoothScrollingEnabled(false);
				mChatScroller.fullScroll(ScrollView.FOCUS_DOWN);
				mChatScroller.setSmoothScrollingEnabled(true);
				
				InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(mChatEntryTextField, InputMethodManager.SHOW_IMPLICIT);
			}
        });
	}

	public double getCurrentChatID()
	{	
		return mCurrentChatID;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.chat_close_button:
				Log.d("blackjack", "ChatInterface::onClick - close button clicked");
				
				// The keyboard is hidden while the field is still in the popup window, before
				// dismiss detaches it.
				InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mChatEntryTextField.getWindowToken(), 0);
				
				dismiss();
				
				Dealer.getInstance().doShowBanner();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean actionHandled = false;
		
		switch (v.getId())
		{
			case R.id.chat_textentry_field:
				String chatText = v.getText().toString();
				
				if (chatText != null && !chatText.equals(""))
	        	{
	        		Dealer	dealer	= Dealer.getInstance();
	        		dealer.doSendChat(chatText);
	        		dealer.doShowChatInBanner(chatText);
	        		// The local message uses the current ID plus one so that addChat accepts it.
	        		// This also raises the high-water mark, so an incoming chat with that same ID
	        		// is then dropped.
	        		addChat(chatText, Character.getUserCharacter().getCharacterID(), String.valueOf(mCurrentChatID + 1), null);
	        		v.setText("");
	        	}
	        	
				// Any editor action on the field counts as handled, even when the text is empty.
				actionHandled = true;
				break;
		}
		
		return actionHandled;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Every key except an unrepeated back press is reported as consumed. A back press closes
		// the popup if it is showing and returns false so the event continues.
		boolean keyHandled = true;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if (isShowing())
			{
				InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mChatEntryTextField.getWindowToken(), 0);
				
				dismiss();
				
				Dealer.getInstance().doShowBanner();
			}
			
			keyHandled = false;
		}

		return keyHandled;
	}
	
	public void addRow(JSONObject chatNode)
	{	
		ChatTableRow newRow = new ChatTableRow(mContext);
		newRow.update(chatNode);
		mMainTable.addView(newRow.getView());

		// scroll to the newest row once the layout has been updated
        mChatScroller.post(new Runnable()
        {
			public void run()
			{
				mChatScroller.fullScroll(ScrollView.FOCUS_DOWN);
			}
        });
	}
}
