/*
 * Runs the chip-purchase screen: it fetches purchase options from the Server singleton, and
 * loadFromRemote fills in the chip total, the splash text and the options table. Tapping a table
 * row selects it and shows the purchase button. The button either opens ChipPurchaseActivity for a
 * result or asks the server to buy chips directly. Both paths end in buyChipsCompleted, which
 * applies the response and hides the transaction overlay. The selected row is kept in
 * mCurrentlySelectedRow, which onClick reads and selectRow sets or clears.
 */
package com.taldevik.ace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class Chips 	extends Activity 
					implements View.OnClickListener
{
	private static final int PURCHASE_VIA_URL = 1;
	
	// interface members
	private TextView mSplashLabel;
	private ScrollView mMainChiclet;
	private MoreChipsTable mMoreChipsView;
	private TextView mCurrentChipsText;
	private Button mPurchaseButton;
	private TextView mSuccessText;
	private RelativeLayout mTransactionOverlay;
	private MoreChipsTableRow mCurrentlySelectedRow;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Ace.updateApplicationContextIfNeeded(getApplicationContext());
		if(MessageInterface.getInstance() != null)
		{
			MessageInterface.getInstance().setNewContext(this);
		}
    	Display display = getWindowManager().getDefaultDisplay(); 
	   	// Goes fullscreen only when the display is exactly 320 by 480 pixels; any other size keeps
	   	// the status bar.
	   	if (display.getWidth() == 320 && display.getHeight() == 480) 
	   	{
	      	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	   	}
	   	setContentView(R.layout.chips);
        
    	mSplashLabel = (TextView) findViewById(R.id.chips_splash);
    	
    	mMainChiclet = (ScrollView) findViewById(R.id.chips_main_chiclet);
    	
    	// The table wraps the same ScrollView that mMainChiclet holds, so the splash resizing in
    	// loadFromRemote affects the area the rows are drawn in.
    	mMoreChipsView = new MoreChipsTable((ScrollView) findViewById(R.id.chips_main_chiclet));
    	
    	mCurrentChipsText = (TextView) findViewById(R.id.chips_currentchips_value);
    	
		mPurchaseButton = (Button) findViewById(R.id.chips_purchase_button);
		mPurchaseButton.setOnClickListener(this);
		// The button stays hidden until a row is selected, because onClick needs
		// mCurrentlySelectedRow to know what to buy.
		mPurchaseButton.setVisibility(View.INVISIBLE);
		
		mSuccessText = (TextView) findViewById(R.id.chips_purchase_success);
		mSuccessText.setVisibility(View.INVISIBLE);
		
		mTransactionOverlay = (RelativeLayout) findViewById(R.id.chips_transaction_overlay);
		mTransactionOverlay.setVisibility(View.INVISIBLE);
		
		selectRow(null, false); // Turn off the button and text
		
		loadRemoteOptions();
    }
	
	@Override
	public void onResume()
	{	
		super.onResume();
		
		selectRow(null, false); // Turn off the button and text
		
    	loadRemoteOptions();
	}
	
	@Override
	public void onClick(View v) 
	{
		// Only the actions "openURL" and "buychips" are handled; a row with a null or any other
		// action makes the button do nothing.
		if (v.getId() == R.id.chips_purchase_button && mCurrentlySelectedRow != null)
		{
			if(mCurrentlySelectedRow.getButtonAction() != null && mCurrentlySelectedRow.getButtonAction().equals("openURL"))
			{
				Intent i = new Intent(getBaseContext(), ChipPurchaseActivity.class);
				
				i.putExtra("url", mCurrentlySelectedRow.getButtonActionValue());
				Log.i("blackjack", "Chips::onClick about to launch sub-activity");
				// The result comes back through onActivityResult under PURCHASE_VIA_URL; no
				// overlay is shown on this path.
				startActivityForResult(i, PURCHASE_VIA_URL);
				
			}
			else if (mCurrentlySelectedRow.getButtonAction() != null && mCurrentlySelectedRow.getButtonAction().equals("buychips"))
			{
				// The overlay is shown before the request and is hidden by endTransaction once
				// BuyMoreChipsCallBack reaches buyChipsCompleted.
				startTransaction();
				
				Server server = Server.getInstance(); 
				server.buyMoreChips(mCurrentlySelectedRow.getButtonActionValue(), new BuyMoreChipsCallBack());
			}
		}
		else if(v.getClass().equals(MoreChipsTableRow.class))
		{
			mMoreChipsView.unselectRows();
			MoreChipsTableRow row = (MoreChipsTableRow) v;
			selectRow(row, true);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Cancelled or other results are ignored; a RESULT_OK result needs a JSONObject extra
    	// under "json".
    	if (requestCode == PURCHASE_VIA_URL && resultCode == RESULT_OK) 
    	{
    		buyChipsCompleted((JSONObject)data.getExtras().get("json"));
    	}
    }
	
	/**
	 * Counts a purchase as successful only when "success" is present and true. endTransaction runs
	 * on every path, including null data or a JSON error, so the overlay is always hidden.
	 */
	public void buyChipsCompleted(JSONObject data)
	{
		boolean success = false;
		if(data != null)
        {
        	try 
        	{
        		if(data.has("success") && data.getBoolean("success"))
        		{
        			success = true;
        			
        			loadFromRemote(data);
        		}
        	} 
        	catch (JSONException e) 
        	{
				e.printStackTrace();
			}
        }
        endTransaction(success);
	}
	
	public void loadRemoteOptions()
	{
		Server server = Server.getInstance(); 
		server.getPurchaseOptions(new GetPurchaseOptionsCallBack());
	}
	
	/**
	 * Every key is optional, but a JSON error on one key skips all the keys after it. For splash
	 * text "A\nB", split gives 2 lines, so the label becomes 46 px tall and the chiclet's minimum
	 * height drops by 46 px from its current height. Trailing newlines are dropped by split, so
	 * "A\n" counts as 1 line.
	 */
	public void loadFromRemote(JSONObject remoteState)
	{
		try 
    	{
    		if(remoteState.has("totalCash"))
    		{
    			Character.getUserCharacter().setTotalCash(remoteState.getInt("totalCash"));
    			mCurrentChipsText.setText(String.valueOf(remoteState.getInt("totalCash")));
    		}
    		if(remoteState.has("dailyChips"))
    		{
    			Character.getUserCharacter().setDailyChips(remoteState.getInt("dailyChips"));
    		}
    		
    		if(remoteState.has("splashText"))
    		{
    			mSplashLabel.setText(remoteState.getString("splashText"));
    			int numLines = remoteState.getString("splashText").split("\n").length;
    			mSplashLabel.setLines(numLines);
    			mSplashLabel.setHeight(numLines * 23);
    			int oldHeight = mMainChiclet.getHeight();
    			mMainChiclet.setMinimumHeight(oldHeight - numLines * 23);
    		}
    		
    		if(remoteState.has("options"))
    		{
    			mMoreChipsView.loadMainTableArray(remoteState.getJSONArray("options"), this);
    		}
    	} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
	}
	
	public void startTransaction()
	{
		mTransactionOverlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * On failure only the overlay is hidden and the button stays usable. On success the success
	 * text replaces the button, while the row stays selected.
	 */
	public void endTransaction(boolean success)
	{
		mTransactionOverlay.setVisibility(View.INVISIBLE);
		if (success)
		{
			mSuccessText.setVisibility(View.VISIBLE);
			mPurchaseButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Always hides the button first; it reappears only for a selection with a non-null row.
	 * Deselecting leaves the success text as it is.
	 */
	private void selectRow(MoreChipsTableRow row, boolean selected) 
	{
		mPurchaseButton.setVisibility(View.INVISIBLE);
		
		if (selected)
		{
			mSuccessText.setVisibility(View.INVISIBLE);
			
			mCurrentlySelectedRow = row;
			
			if(mCurrentlySelectedRow != null)
			{
				mCurrentlySelectedRow.setBackgroundResource(R.drawable.list_tile_active);
				mPurchaseButton.setText(mCurrentlySelectedRow.getButtonText());
				mPurchaseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mCurrentlySelectedRow = null;
		}
	}
	
	/**
	 * Passes mJSON on even when it is null, so a failed request still ends the transaction;
	 * toString(4) only pretty-prints it for the log.
	 */
	protected class BuyMoreChipsCallBack extends AceCallBackInterface
	{
		@Override
		public void onComplete()
		{
			super.onComplete();
			
			if(mJSON != null)
			{
				try 
				{
					Log.d("blackjack", "Chips::BuyMoreChips::onComplete - mJSON: " + mJSON.toString(4));
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			buyChipsCompleted(mJSON);
		}
	}
	
	/**
	 * Applies only responses whose "success" is true; anything else leaves the screen as it was.
	 */
	protected class GetPurchaseOptionsCallBack extends AceCallBackInterface
	{
		@Override
		public void onComplete()
		{
			super.onComplete();

			try
			{
				if(mJSON != null && mJSON.has("success") && mJSON.getBoolean("success"))
				{
					loadFromRemote(mJSON);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
