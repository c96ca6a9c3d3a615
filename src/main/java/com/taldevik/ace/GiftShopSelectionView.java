/*
 * Horizontally scrolling grid of gift-shop items from which the user picks one gift. addItem
 * checks a gift JSON object and inflates a cell for it. It greys the cell out when the dealer's
 * buy-in is below the gift's required_buy_in, or otherwise overlays its decoration, then places it
 * column by column, three rows high. Each cell's view id is its index in mGiftsArray. A click goes
 * through onClick to itemSelected, which highlights the cell, records the index and passes the
 * gift to the PopupBuyGift callback when one is set; selectedItem reads the same index back.
 */
package com.taldevik.ace;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftShopSelectionView extends HorizontalScrollView implements View.OnClickListener {
	
	/**
	 * The grid is three rows tall, and the cell pitch is 101 dp wide by 45 dp high.
	 */
	private static final int GIFTSHOP_MAX_GRID_Y = 3;
	private static final int GIFTSHOP_GRID_WIDTH = 101;
	private static final int GIFTSHOP_GRID_HEIGHT = 45;
	
	private ArrayList<JSONObject> mGiftsArray;
	/**
	 * Index into mGiftsArray, or -1 when nothing is selected.
	 */
	private int mCurrentSelection;
	private RelativeLayout mScrollContainer;
	private RelativeLayout mCurrentSelectionView;
	private Context mContext;
	private LayoutInflater mInflater;
	private PopupBuyGift mCallBack;
	
	public GiftShopSelectionView(Context ctx) {
		super(ctx);
		mContext = ctx;
		mGiftsArray = new ArrayList<JSONObject>();
		mCurrentSelection = -1;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setPadding(Util.dpAsPx(1), Util.dpAsPx(1), Util.dpAsPx(2), Util.dpAsPx(1));
		this.setHorizontalFadingEdgeEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		
		// Every cell is placed inside this single child by its margins; the WRAP_CONTENT width
		// lets the child grow as columns are added, so the view can scroll.
		mScrollContainer = new RelativeLayout(ctx);
		FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT);
		this.addView(mScrollContainer, fParams);
	}

	/**
	 * A gift with no name or price, or with neither decoration_id nor required_buy_in, is dropped
	 * without creating a cell.
	 */
	public void addItem(JSONObject gift) {
		// check that gift passed in is valid
		if ((gift == null) ||
				(gift.isNull("name")) ||
				(gift.isNull("price")) ||
				((gift.isNull("decoration_id")) && (gift.isNull("required_buy_in")))) {
			return;
		}
		
		try {
			String name = gift.getString("name");
			int price = gift.getInt("price");
			
			RelativeLayout item = (RelativeLayout)mInflater.inflate(R.layout.giftshop_item, null, false);
			
			TextView nameLabel = (TextView)item.findViewById(R.id.giftshop_item_name);
			TextView priceLabel = (TextView)item.findViewById(R.id.giftshop_item_price);
			
			nameLabel.setText(name);
			priceLabel.setText("$" + price);
			
			// if player buy in insufficient, set up item as locked
			if ((gift.isNull("required_buy_in") == false) && (gift.getInt("required_buy_in") > Dealer.getInstance().getBuyIn())) {
				ImageView standInImage = (ImageView)item.findViewById(R.id.giftshop_item_image);
				standInImage.setImageResource(R.drawable.gift_locked_s);
				nameLabel.setTextColor(Color.argb(128, 255, 255, 255));
				priceLabel.setTextColor(Color.argb(128, 255, 204, 0));
			}

			// otherwise, if there's a decoration id specified, instantiate and place decoration view
			else if (gift.isNull("decoration_id") == false) {
				DecorationView decoration = new DecorationView(mContext, gift.getString("decoration_id"), null);
				ImageView standInImage = (ImageView)item.findViewById(R.id.giftshop_item_image);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(decoration.getContainerWidth(),
						decoration.getContainerHeight());
				params.setMargins(standInImage.getLeft(), standInImage.getTop(), standInImage.getRight(), standInImage.getBottom());
				item.addView(decoration, params);
			}
			
			
			// get current index (count of items added prior)
			int currentIndex = mGiftsArray.size();
			
			// calculate X and Y offsets to determine position of item on grid
			int dx = (int) (Math.floor((float)currentIndex / (float)GIFTSHOP_MAX_GRID_Y)) * GIFTSHOP_GRID_WIDTH;
			// For example, the fifth gift (index 4) lands in column 1, row 1, which gives dx 101
			// and dy 45 dp.
			int dy = (currentIndex % GIFTSHOP_MAX_GRID_Y) * GIFTSHOP_GRID_HEIGHT;
			
			// place item in grid cell
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.dpAsPx(GIFTSHOP_GRID_WIDTH - 2), Util.dpAsPx(GIFTSHOP_GRID_HEIGHT - 1));
			params.setMargins(Util.dpAsPx(dx + 1), Util.dpAsPx(dy + 1), 0, 0);
			mScrollContainer.addView(item, params);
			
			
			// set item ID so we know if/when it is selected
			item.setId(currentIndex);
			// Locked cells get the click listener too, so they can be selected like any other
			// cell.
			item.setOnClickListener(this);
			
			// item to deselected state
			item.setBackgroundColor(Color.rgb(28, 28, 28));
			
			// add to gifts array
			mGiftsArray.add(gift);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when nothing is selected or when the stored index is out of range.
	 */
	public JSONObject selectedItem() {
		if (mCurrentSelection >= mGiftsArray.size() || mCurrentSelection < 0) {
			return null;
		}
		
		return mGiftsArray.get(mCurrentSelection);
	}
	
	
	/**
	 * Passing null clears the selection; otherwise the previous cell goes back to the dark
	 * background before the new one is highlighted blue.
	 */
	public void itemSelected(View v) {
		if (mCurrentSelectionView != null) {
			mCurrentSelectionView.setBackgroundColor(Color.rgb(28, 28, 28));
		}
		
		if (v == null) {
			mCurrentSelection = -1;
			mCurrentSelectionView = null;
		}
		else {
			mCurrentSelection = v.getId();
			mCurrentSelectionView = (RelativeLayout)v;
			mCurrentSelectionView.setBackgroundColor(Color.rgb(17, 58, 99));
			// The callback is notified only for a non-null view whose id is a valid index.
			if ((mCallBack != null) && (mGiftsArray.size() > mCurrentSelection) && (mCurrentSelection >= 0)) {
				mCallBack.itemSelected(mGiftsArray.get(mCurrentSelection));
			}
		}
	}
	
	public void setCallBack(PopupBuyGift callback) {
		mCallBack = callback;
	}
	
	public void onClick(View v) {
		Log.d("blackjack", "GiftShopSelectionView::onClick - item clicked");
		itemSelected(v);
	}

}
