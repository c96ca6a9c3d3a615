package com.taldevik.ace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the player pick a buy-in option and start a new public or private table. Options are
 * fetched from the server at creation. Until they arrive the loading view is shown and the play
 * controls stay hidden.
 */
public class TableMenu extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    private TextView		mMinBetView;
    private TextView		mTotalCash;
    private TextView		mBuyInView;
    private TextView		mBlindsView;
    private Button			mPlayButton;
    private RelativeLayout	mLoading;
    private RelativeLayout	mLoadedScreen;
    private TextView		mLowCashLabel;
    private JSONArray		mBuyInOptions;
    private boolean			mShouldMakePrivateTable;
    private int				mBuyIn;
    private HorizontalScrollView	mScroller;
    private LinearLayout	mScrollerContainer;
    private int				mScrollStepSize;
    private int				mCurrentBuyInOption;
    /**
     * -1 means no option has been picked yet; the play button then starts the game without a
     * buyInID extra.
     */
    private int				mBuyInID = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Ace.updateApplicationContextIfNeeded(getApplicationContext());
        if (MessageInterface.getInstance() != null)
        {
        	MessageInterface.getInstance().setNewContext(this);
        }
        
        // check the screen size
        Display d = getWindowManager().getDefaultDisplay();
        if (d != null)
        {
        	if ((d.getWidth() == 320) && (d.getHeight() == 480))
        	{
        		// small 320x480 screen
        		// remove the status bar to gain the extra space
        		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	}
        }
        
        setContentView(R.layout.table);
        
        mLoading = (RelativeLayout)findViewById(R.id.tablemenu_loading);
        
        mLowCashLabel = (TextView)findViewById(R.id.tablemenu_lowcash_text);
        
        mLoadedScreen = (RelativeLayout)findViewById(R.id.tablemenu_loaded_page);
        
        mLoading.setVisibility(View.VISIBLE);
        mLowCashLabel.setVisibility(View.INVISIBLE);
        mLoadedScreen.setVisibility(View.INVISIBLE);
        mMinBetView = (TextView)findViewById(R.id.tablemenu_min_bet);
        mBuyInView = (TextView)findViewById(R.id.tablemenu_buy);
        mBlindsView = (TextView)findViewById(R.id.tablemenu_blinds);
        
        // Blackjack shows only the minimum bet; other games show buy-in and blinds instead.
        if (Ace.isBlackjack())
        {
        	mBuyInView.setVisibility(View.INVISIBLE);
        	mBlindsView.setVisibility(View.INVISIBLE);
        	findViewById(R.id.tablemenu_buy_label).setVisibility(View.INVISIBLE);
        	findViewById(R.id.tablemenu_blinds_label).setVisibility(View.INVISIBLE);
        	mMinBetView.setVisibility(View.VISIBLE);
        }
        else
        {
        	mMinBetView.setVisibility(View.INVISIBLE);
        	findViewById(R.id.tablemenu_min_bet_label).setVisibility(View.INVISIBLE);
        	mBuyInView.setVisibility(View.VISIBLE);
        	mBlindsView.setVisibility(View.VISIBLE);
        }
        
        mTotalCash = (TextView)findViewById(R.id.tablemenu_cash_value);
        mTotalCash.setText(Util.moneyString(Character.getUserCharacter().getTotalCash()));
        
        CheckBox privateOption = (CheckBox)findViewById(R.id.tablemenu_private_checkbox);
        privateOption.setOnCheckedChangeListener(this);
        
        mPlayButton = (Button)findViewById(R.id.tablemenu_play_button);
        mPlayButton.setOnClickListener(this);
        
        ImageView raiseDecreaseButton = (ImageView)findViewById(R.id.tablemenu_decrease_bet);
        raiseDecreaseButton.setOnClickListener(this);
        
        ImageView raiseIncreaseButton = (ImageView)findViewById(R.id.tablemenu_increase_bet);
        raiseIncreaseButton.setOnClickListener(this);
        
        mScroller = (HorizontalScrollView)findViewById(R.id.tablemenu_bet_scroller);
        // Start fully scrolled right, because the right end matches option 0, which is selected
        // after loading. Posting defers the scroll until the view has been laid out.
        mScroller.post(new Runnable() {
            public void run() {
            	mScroller.fullScroll(View.FOCUS_RIGHT);
            }
        });
        mScroller.setOnTouchListener(this);
        
        mScrollerContainer = (LinearLayout)findViewById(R.id.tablemenu_bet_scroller_container);
		//this gets set later in the first load
        mScrollStepSize = 1;
        
        mShouldMakePrivateTable = false;
        
        mCurrentBuyInOption = 0;
        
        //get the buyin options for this player and populate the scroller
        Server server = Server.getInstance();
        //set a call back
        AceCallBackInterface cb = new GetBuyInOptionsCallBack();
        //attempt to get the buyin options!
        server.getBuyInOptions(cb);
        
    }
    
    /**
     * Options are loaded only on success; on failure the loading view stays up and nothing
     * retries.
     */
    protected class GetBuyInOptionsCallBack extends AceCallBackInterface {
    	public void onComplete()
    	{
    		super.onComplete();
    	
        	if (mSuccess)
    		{
    			//call load buy in options with the new data
            	loadBuyInOptions(mJSON);
    		}
    	}
    }
    
    
    /**
     * Fills the picker from the server reply. The stored array is replaced only when the reply has
     * buyInOptions, so a reply without it reuses the previous list. A missing totalCash throws and
     * is caught, leaving the loading view up.
     */
    public void loadBuyInOptions(JSONObject jObj)
    {
    	if (jObj != null)
    	{
    		try {

        		if (jObj.has("buyInOptions"))
        		{
        			mBuyInOptions = jObj.getJSONArray("buyInOptions");
        		}
    			
    			if ((mBuyInOptions != null) && (mBuyInOptions.length() != 0))
    			{
    				// Cash is refreshed from the same reply, so the affordability check in
    				// pickerChanged uses the server's figure.
    				Character.getUserCharacter().setTotalCash(jObj.getInt("totalCash"));
    				mTotalCash.setText(Util.moneyString(Character.getUserCharacter().getTotalCash()));
    				//calculate the step size!
    				//get the total size of the scroller container
    				//subtract the size of the scroller view port
    				//then spread that difference evenly through the number of options
    				final int numOptions = mBuyInOptions.length();
    				
    				// The reply can come before the first layout, so the widths are read once it has run.
    				mScroller.post(new Runnable() { public void run() {
    				if (numOptions >= 2)
    				{
    					// Spread the scrollable range over the gaps between options. Example: a
    					// 1000 px container, a 300 px viewport and 4 options give 700 / 3 = 233.3,
    					// rounded up to 234.
    					double singleStep = ((double)mScrollerContainer.getWidth() - mScroller.getWidth()) / (numOptions - 1);
    					//round up to the nearest integer number of pixels, at least 1: a container
    					//no wider than the viewport gives no range, and the touch handler divides by it
    					mScrollStepSize = Math.max(1, (int)Math.ceil(singleStep));
    				}
    				else
    				{
    					//only a single option
    					//just make the scroll step size the width of the container
    					mScrollStepSize = Math.max(1, mScrollerContainer.getWidth());
    				}
    				} });
    				
    				//go to the first option
    				pickerChanged(0);
    				
            		//hide the loading page, show the loaded one
    				mLoading.setVisibility(View.INVISIBLE);
    				mLowCashLabel.setVisibility(View.INVISIBLE);
            		mLoadedScreen.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				/* If we get no buy in options, the player doesn't have
    				 * enough money to play any table
    				 */
    				mLoading.setVisibility(View.INVISIBLE);
    				// An empty list means no table is affordable; the loaded screen stays hidden.
    				mLowCashLabel.setVisibility(View.VISIBLE);
    			}
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }

    @Override
    public void onClick(View v) 
    {
        switch (v.getId())
        {
        case R.id.tablemenu_decrease_bet:
        	// Decrease scrolls right, toward option 0 at the right end. The index is clamped at 0,
        	// while the scroll itself is bounded only by the view.
        	mScroller.smoothScrollBy(mScrollStepSize, 0);

        	if (mCurrentBuyInOption > 0)
        	{
        		//move the option "down" the list
        		mCurrentBuyInOption--;	
        	}
        	
        	if ((mBuyInOptions != null) && (mBuyInOptions.length() != 0))
        	{
        		//check we aren't broken
            	pickerChanged(mCurrentBuyInOption);
        	}
        	
            break;
        case R.id.tablemenu_increase_bet:
        	// Increase scrolls left, toward the last option; the index is clamped at length - 1.
        	mScroller.smoothScrollBy(mScrollStepSize * -1, 0);
        	
        	if ((mBuyInOptions != null) && (mBuyInOptions.length() != 0))
        	{
            	if (mCurrentBuyInOption < (mBuyInOptions.length()-1))
            	{
            		//move the option "up" the list
            		mCurrentBuyInOption++;   		
            	}
        	
            	pickerChanged(mCurrentBuyInOption); 
        	}
        	
            break;
        case R.id.tablemenu_play_button:
            int newTableID;
            // -2 requests a private table, -1 a new public one
            if (mShouldMakePrivateTable)
            	newTableID = -2;
            else
            	newTableID = -1;
            
            Intent i = new Intent();
            i.setClass(this, Game.class);
            // The table ID is sent as a string, while buyInID is an int extra.
            i.putExtra("tableID", String.valueOf(newTableID));
            if (mBuyInID > -1) {
            	i.putExtra("buyInID", mBuyInID);
            }
            
            startActivity(i);
            // Finishing drops this menu from the back stack, so leaving the game does not return
            // here.
            finish();
            break;
        }
    }
    
	/**
	 * Shows the option at row and enables play only if the user's cash covers its amount. Does
	 * nothing before options load or for a null entry.
	 */
	private void pickerChanged(int row) {
		try {
			
			if ((mBuyInOptions != null) && (mBuyInOptions.length() > (mCurrentBuyInOption - 1)))
			{
				if (!mBuyInOptions.isNull(row))
				{
					JSONObject buyInOption = mBuyInOptions.getJSONObject(row);
					mBuyInID = buyInOption.getInt("id");
					
					// Card and word games read buy-in and blinds; every other game stores minBet
					// in mBuyIn.
					if (Ace.isCardAce() || Ace.isWordAce())
					{
				        mBuyIn = buyInOption.getInt("buyIn");
				        int smallBlind = buyInOption.getInt("smallBlind");
				        int bigBlind = buyInOption.getInt("bigBlind");
				        mBuyInView.setText(Util.moneyString(mBuyIn));
				        mBlindsView.setText(Util.moneyString(smallBlind) + " / " + Util.moneyString(bigBlind));
				        // Play is enabled when cash exactly equals the amount. Above it the values
				        // are greyed out and play is disabled.
				        if (mBuyIn <= Character.getUserCharacter().getTotalCash())
				        {
				        	mBuyInView.setTextColor(Util.getColor("gold"));
				        	mBlindsView.setTextColor(Util.getColor("gold"));
				        	mPlayButton.setEnabled(true);
				        }
				        else
				        {
				        	mBuyInView.setTextColor(Util.getColor("lightGray"));
				        	mBlindsView.setTextColor(Util.getColor("lightGray"));
				        	mPlayButton.setEnabled(false);
				        }
					}
					else
					{
				        mBuyIn = buyInOption.getInt("minBet");
				    	mMinBetView.setText(Util.moneyString(mBuyIn));
				        if (mBuyIn <= Character.getUserCharacter().getTotalCash())
				        {
				        	mMinBetView.setTextColor(Util.getColor("gold"));
				        	mPlayButton.setEnabled(true);
				        }
				        else
				        {
				        	mMinBetView.setTextColor(Util.getColor("lightGray"));
				        	mPlayButton.setEnabled(false);
				        }
					}	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId())
        {
        case R.id.tablemenu_private_checkbox:
        	mShouldMakePrivateTable = isChecked;
        	break;
        }
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch (v.getId())
		{
		case R.id.tablemenu_bet_scroller:
			switch (event.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				// Converts the scroll offset into an option index. Example: step 234 and offset
				// 300 give (300 + 233) / 234 = 2 steps; with 4 options that selects 3 - 2 = 1. The
				// step starts at 1, so this cannot divide by zero before loading.
				int currentScrollerPosition = mScroller.getScrollX();
				// number of steps scrolled, rounded up
				int rowIndex = (currentScrollerPosition + mScrollStepSize - 1) / mScrollStepSize;
				
				if ((mBuyInOptions != null) && (mBuyInOptions.length() != 0))
				{
					//the scroller runs in the opposite direction of the option list
	            	mCurrentBuyInOption = (mBuyInOptions.length()-1) - rowIndex;

	            	pickerChanged(mCurrentBuyInOption); 
				}
				
				break;
			}
			break;
		}
		
		//don't consume the event, let it continue to be processed
		return false;
	}
}
