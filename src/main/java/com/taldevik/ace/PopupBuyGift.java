/*
 * Runs a gift shop popup. A static cache of gift categories is filled once from the server through
 * loadData and its download callback. Each popup built after that gets one tab label and one
 * GiftShopSelectionView per category. Clicking a tab changes mSelectionViewsIndex and refreshes
 * which view is shown. itemSelected decides whether the chosen item is locked and whether the two
 * buy buttons are enabled, using mPlayer as set by updateWithPlayer. Each buy button reads the
 * selected item from the current view, sends its id to the Dealer and closes the popup.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupBuyGift extends PopupWindow implements
		View.OnClickListener {
	
	private Player mPlayer;
	private Context mContext;
	
	private TextView mDurationLabel, mCashLabel, mLockedLabel;
	private Button mBuyOneButton, mBuyRoundButton;
	private ImageButton mCloseButton;
	private RelativeLayout mPopup;
	
	private ArrayList<TextView> mSelectionButtons;
	private ArrayList<GiftShopSelectionView> mSelectionViews;
	/**
	 * Indexes both mSelectionButtons and mSelectionViews. They are filled in the same loop order,
	 * so one index picks a matching tab and view.
	 */
	private int mSelectionViewsIndex;
	
	/**
	 * Shared by every popup instance and null until dataFinishedLoading gets a non-empty object.
	 * Because it is a TreeMap, categories come out in String sort order, which also sets the tab
	 * order.
	 */
	private static TreeMap<String, JSONArray> mGiftData = null;
	
	public PopupBuyGift(Context context) {
		super(context);
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mPopup = (RelativeLayout) inflater.inflate(R.layout.popup_buy_gift, null, false);
		setContentView(mPopup);
		setWidth(Util.dpAsPx(239));
		setHeight(Util.dpAsPx(220));
		
		setOutsideTouchable(false);
		setBackgroundDrawable(null);
		setAnimationStyle(android.R.style.Animation_Dialog);
		
		mCloseButton = (ImageButton) mPopup.findViewById(R.id.popup_giftshop_close);
		mCloseButton.setOnClickListener(this);
		mBuyOneButton = (Button) mPopup.findViewById(R.id.popup_giftshop_buyone_button);
		mBuyOneButton.setOnClickListener(this);
		mBuyRoundButton = (Button) mPopup.findViewById(R.id.popup_giftshop_buyround_button);
		mBuyRoundButton.setOnClickListener(this);
		
		mCashLabel = (TextView) mPopup.findViewById(R.id.popup_giftshop_cash);
		mDurationLabel = (TextView) mPopup.findViewById(R.id.popup_giftshop_duration);
		mLockedLabel = (TextView) mPopup.findViewById(R.id.popup_giftshop_locked);
		mLockedLabel.setVisibility(View.INVISIBLE);
		
		mSelectionViews = new ArrayList<GiftShopSelectionView>();
		mSelectionButtons = new ArrayList<TextView>();
		mSelectionViewsIndex = 0;
		
		// Without cached data the popup gets no tabs. Later loading is not applied to a popup that
		// already exists, since updateWithGiftData is only reached from here. The Handler posts
		// the build to a later turn of the current thread's message queue.
		if(mGiftData != null) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateWithGiftData();
				}
			});
		}
	}
	
	// builds a tab button and a selection view for each gift category
	private void updateWithGiftData() {
		
		// Tab position, which sets the horizontal margins: for i=2 the separator sits at 108dp and
		// the title at 2*55+10 = 120dp.
		int i = 0;
		for(String name : mGiftData.keySet()) {
			
			// Separators go only between tabs, so the first tab has none before it.
			if(i!=0){
				TextView label = new TextView(mContext);
				label.setText("|");
				label.setTextColor(Util.getColor("white"));
				label.setTextSize(12.f);
				label.setTypeface(Typeface.SANS_SERIF);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				RelativeLayout.LayoutParams gravityParams = new RelativeLayout.LayoutParams(Util.dpAsPx(4), RelativeLayout.LayoutParams.WRAP_CONTENT);
				gravityParams.setMargins(Util.dpAsPx(i*54), Util.dpAsPx(19), 0, 0);
				mPopup.addView(label, gravityParams);
			}
			
			// tab button for different types of gifts
			TextView title = new TextView(mContext);
			title.setText(name.toUpperCase());
			title.setTextColor(Util.getColor("lightGray"));
			title.setTextSize(12.f);
			title.setTypeface(Typeface.SANS_SERIF);
			title.setOnClickListener(this);
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(Util.dpAsPx(52), RelativeLayout.LayoutParams.WRAP_CONTENT);
			textParams.setMargins(Util.dpAsPx(i*55+10), Util.dpAsPx(21), 0, 0);
			mPopup.addView(title, textParams);
			mSelectionButtons.add(title);
			
			// list of gifts
			GiftShopSelectionView selectionView = new GiftShopSelectionView(mContext);
			JSONArray gifts = mGiftData.get(name);
			int gc = gifts.length();
			// An entry that is not a JSON object is logged and skipped, and the rest of the
			// category is still added.
			for(int j = 0; j<gc; j++) {
				try {
					selectionView.addItem(gifts.getJSONObject(j));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Registers this popup as the view's callback.
			selectionView.setCallBack(this);
			RelativeLayout.LayoutParams selectionViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dpAsPx(138));
			selectionViewParams.setMargins(Util.dpAsPx(1), Util.dpAsPx(38), 0, 0);
			mPopup.addView(selectionView, selectionViewParams);
			mSelectionViews.add(selectionView);
			
			i++;
		}
		
		// The index starts at 0, so the first category's view is shown and its tab highlighted.
		updateSelectionViews();
	}
	
	

	/**
	 * Requests the gift data from the server unless it has already been loaded.
	 */
	public static void loadData() {
		// Only checks whether the cache is still null, so a second call made before the reply
		// arrives sends another request.
		if(mGiftData == null) {
			Server S = Server.getInstance();
			S.getGifts(new PopupGiftsDownloadCallBack());
		}
	}
	
	/**
	 * A null or empty object leaves any earlier cache untouched. If a JSONException stops the loop
	 * partway, mGiftData stays non-null but only partly filled, and loadData will not request the
	 * data again.
	 */
	public static void dataFinishedLoading(JSONObject data) {
		if(data == null || data.length() == 0) return;
		try {
			mGiftData = new TreeMap<String, JSONArray>();
			JSONArray keys = data.names();
			// data.length() equals the number of names, so every index stays inside keys.
			for(int i=0; i<data.length(); i++) {
				String key = keys.getString(i);
				mGiftData.put(key, data.getJSONArray(key));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	protected static class PopupGiftsDownloadCallBack extends AceCallBackInterface {

		@Override
		public void onComplete() {
			super.onComplete();
			
			try {
				// A missing reply or one with an error key leaves the cache null, so the next
				// loadData call requests the data again.
				if(mJSON == null) {
					Log.e("blackjack","PopupBuyGift::PopupGiftsDownloadCallBack::onComplete - No content back from server!");
				} else if(mJSON.has("error")) {
					Log.e("blackjack","PopupBuyGift::PopupGiftsDownloadCallBack::onComplete - did not get gifts. Error: "
										+ mJSON.getString("error"));
				} else {
					Log.d("blackjack","PopupBuyGift::PopupGiftsDownloadCallBack::onComplete - got gifts: "
							+ mJSON.toString(4));
					dataFinishedLoading(mJSON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
	}
	
	public void updateWithPlayer(Player p) {
		mPlayer = p;
	}
	
	public void show() {
		// Reserved cash is read each time the popup is shown; it is not refreshed while the popup
		// stays open.
		mCashLabel.setText("$"+Character.getUserCharacter().getReservedCash());
		showAtLocation(Dealer.getInstance().getGameScreen(), Gravity.NO_GRAVITY, Util.dpAsPx(14), Util.dpAsPx(124));
	}
	
	/**
	 * Hides every view and greys every tab, then shows and highlights only the entry at the index.
	 * The range checks keep an empty list (no gift data) from throwing.
	 */
	private void updateSelectionViews() {
		for(GiftShopSelectionView v : mSelectionViews) {
			v.setVisibility(View.INVISIBLE);
		}
		if(mSelectionViews.size()>mSelectionViewsIndex && mSelectionViewsIndex >= 0)
			mSelectionViews.get(mSelectionViewsIndex).setVisibility(View.VISIBLE);
		
		for(TextView v : mSelectionButtons) {
			v.setTextColor(Util.getColor("lightGray"));
		}
		
		if(mSelectionButtons.size()>mSelectionViewsIndex && mSelectionViewsIndex >= 0)
			mSelectionButtons.get(mSelectionViewsIndex).setTextColor(Util.getColor("giftTab"));
		
	}
	
	public void hide() {
		dismiss();
	}
	
	/**
	 * A null item clears the selection: both buy buttons stay visible but are disabled.
	 */
	public void itemSelected(JSONObject obj) {
		
		if(obj == null) {
			mLockedLabel.setVisibility(View.INVISIBLE);
			mDurationLabel.setVisibility(View.INVISIBLE);
			mBuyOneButton.setVisibility(View.VISIBLE);
			mBuyOneButton.setEnabled(false);
			mBuyRoundButton.setVisibility(View.VISIBLE);
			mBuyRoundButton.setEnabled(false);
			return;
		}
		
		try{
			// The item is locked when its required_buy_in is above the table buy-in. For example,
			// 500 at a 100 table shows "AVAILABLE AT $500 TABLE" and hides both buy buttons.
			if(!obj.isNull("required_buy_in") && obj.getInt("required_buy_in")>Dealer.getInstance().getBuyIn()) {
				
				mLockedLabel.setVisibility(View.VISIBLE);
				mLockedLabel.setText("AVAILABLE AT $"+obj.getInt("required_buy_in")+" TABLE");
				mDurationLabel.setVisibility(View.INVISIBLE);
				mBuyOneButton.setVisibility(View.INVISIBLE);
				mBuyRoundButton.setVisibility(View.INVISIBLE);
				
			} else {
				mLockedLabel.setVisibility(View.INVISIBLE);
				mDurationLabel.setVisibility(View.VISIBLE);
				mBuyOneButton.setVisibility(View.VISIBLE);
				mBuyRoundButton.setVisibility(View.VISIBLE);
				
				if(obj.isNull("duration"))
					mDurationLabel.setText("");
				else {
					int dur = obj.getInt("duration");
					if(obj.getInt("duration")==0) {
						mDurationLabel.setText("Never runs out");
					} else {
						// Rounds the duration up to whole minutes: 90 gives ceil(1.5) = 2, "Lasts
						// 2 mins"; 60 gives "Lasts 1 min". A duration of 0 was already handled as
						// never running out.
						int mins = (int)Math.ceil(((double)dur)/60.);
						mDurationLabel.setText("Lasts "+mins+" min"+(mins > 1 ? "s" : ""));
					}
				}
				
				// check if a single gift can be afforded
				int gp = obj.getInt("price");
				// Buying one needs a price within the reserved cash and at least the target
				// player's minimum gift price.
				if(gp<=Character.getUserCharacter().getReservedCash() && gp >= mPlayer.getMinGiftPrice()) 
					mBuyOneButton.setEnabled(true);
				else mBuyOneButton.setEnabled(false);
				
				
				// check if a round gift can be afforded
				int rcost = 0;
				// Adds the price once for each player at the table whose minimum is at or below
				// it. With price 10 and minimums 5, 10 and 20, rcost is 20. The button needs rcost
				// > 0, meaning at least one player qualifies, and rcost within the reserved cash.
				for (Player p : PlayerUser.getCurrentUserPlayer().getTable().allPlayers()) {
					if(gp >= p.getMinGiftPrice()){
						rcost += gp;
					}
				}
				if(rcost<=Character.getUserCharacter().getReservedCash() && rcost>0) 
					mBuyRoundButton.setEnabled(true);
				else mBuyRoundButton.setEnabled(false);
			}
		} catch (JSONException e) {
			// A malformed item, for example one without a price, disables both buy buttons.
			mLockedLabel.setVisibility(View.INVISIBLE);
			mDurationLabel.setVisibility(View.VISIBLE);
			mBuyOneButton.setVisibility(View.VISIBLE);
			mBuyOneButton.setEnabled(false);
			mBuyRoundButton.setVisibility(View.VISIBLE);
			mBuyRoundButton.setEnabled(false);
			e.printStackTrace();
		} catch (Exception e) {
			// Other exceptions are only logged, so the labels keep whatever state they had
			// reached.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// True only for the three fixed button ids; any other view is treated as a tab or a
		// selection view.
		boolean clickWasProcessed = true;
		switch(v.getId()) {
		case R.id.popup_giftshop_close:
			hide();
			break;
		case R.id.popup_giftshop_buyone_button:
			doBuyOneGift();
			// The popup closes after a buy click even when doBuyOneGift returned early without
			// sending anything.
			hide();
			break;
		case R.id.popup_giftshop_buyround_button:
			doBuyRoundGift();
			hide();
			break;
		default:
			clickWasProcessed = false;
			break;
		}
		
		if(!clickWasProcessed) {
			if(mSelectionButtons.contains(v)) {
				// Clicking the tab that is already active does nothing, so its current selection
				// is kept.
				if(mSelectionViewsIndex != mSelectionButtons.indexOf(v)) {
					mSelectionViewsIndex = mSelectionButtons.indexOf(v);
					updateSelectionViews();
					// clear our selection here
					itemSelected(null);
					// and on the view
					mSelectionViews.get(mSelectionViewsIndex).itemSelected(null);
				}
			} else if(mSelectionViews.contains(v)) {
				Log.d("blackjack","PopupBuyGift::onClick - this shouldn't be selected");
			}
		}
		
	}
	
	/**
	 * Sends the selected gift's id with the character id of mPlayer as the target.
	 */
	private void doBuyOneGift() {
		try{
			if(mSelectionViewsIndex>=0 && mSelectionViewsIndex<mSelectionViews.size()) {
				JSONObject obj = mSelectionViews.get(mSelectionViewsIndex).selectedItem();
				if(obj == null || obj.isNull("id")) return;
				Dealer D = Dealer.getInstance();
				D.doBuyGift(obj.getInt("id"), mPlayer.getCharacterID());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void doBuyRoundGift() {
		try{
			if(mSelectionViewsIndex>=0 && mSelectionViewsIndex<mSelectionViews.size()) {
				JSONObject obj = mSelectionViews.get(mSelectionViewsIndex).selectedItem();
				if(obj==null || obj.isNull("id")) return;
				Dealer D = Dealer.getInstance();
				// Passes the literal "round" as the target in place of a character id.
				D.doBuyGift(obj.getInt("id"), "round");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
