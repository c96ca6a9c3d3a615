/*
 * Inflates one chat row showing a speaker handle and a message, and fills it from a JSON node with
 * characterID, text and an optional color. A tap on the handle opens a player info popup.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatTableRow implements View.OnClickListener
{
	private Context		mContext		= null;
	private TableRow 	mRow			= null;
	private TextView	mTextView		= null;
	private TextView	mHandleButton	= null;
	private Character	mCharacter		= null;

    public ChatTableRow(Context context)
    {
    	mContext = context;
    	
    	LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mRow = (TableRow)layoutInflater.inflate(R.layout.chat_row, null);
    	
    	mHandleButton = (TextView)mRow.findViewById(R.id.chat_handle);
    	mHandleButton.setOnClickListener(this);
    	mTextView = (TextView)mRow.findViewById(R.id.chat_text);
     }

    /**
     * A missing characterID or text key ends the update and prints the exception; without a color,
     * the text is white.
     */
    public void update(JSONObject node)
    {
    	try
    	{
    		mCharacter = Character.getCharacterWithID(node.getString("characterID"));
	    	
	    	if (node.has("color"))
	    	{
	    		String colorString = node.getString("color");
	    		int color = Util.getColor(colorString);
	    		mTextView.setTextColor(color);
	    	}
	    	else
	    		mTextView.setTextColor(Color.WHITE);
	    	
	    	mHandleButton.setText(mCharacter.getHandle());
	        mTextView.setText(node.getString("text"));
	        
	        mRow.invalidate();
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public TableRow getView()
    {
    	return mRow;
    }

	@Override
	public void onClick(View v)
	{
		// Builds a Player for the row's character with its total cash, shows its info popup and
		// closes the chat; this relies on update having set mCharacter.
		if (v.getId() == R.id.chat_handle)
		{
			Player player = new Player(mCharacter);
			player.setCash(mCharacter.getTotalCash());
			PlayerRendered.showPopupPlayerInfo(player);
			Dealer.getInstance().doHideChat();
		}
	}
}
