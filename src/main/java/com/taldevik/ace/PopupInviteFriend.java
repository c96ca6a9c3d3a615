/*
 * Lets the user pick friends to invite from two FriendsTable views, one online and one offline.
 * The constructor starts a server relationships request for each table, and the reply fills that
 * table. Row checkbox changes reach onCheckedChanged, which calls selectRow to keep the per-table
 * counts, the select/clear labels and flags, and the invite button's enabled state in step. The
 * select buttons bulk-set checkboxes rather than changing the counts directly. The send button
 * collects the selected ids from both tables, sends one invite per id and closes the popup.
 */
package com.taldevik.ace;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;

public class PopupInviteFriend extends PopupWindow implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private View mBackground;
	/**
	 * When true, the select button clears instead of selecting. selectRow() keeps these flags in step
	 * with the button text.
	 */
	private boolean mButtonShouldClearAll, mButtonShouldClearOnline;
	/**
	 * Checked rows per table, updated only through selectRow().
	 */
	private int mSelectedOnlineCount = 0;
	/**
	 * Both counts start at zero, which matches the invite button being disabled in the
	 * constructor.
	 */
	private int mSelectedOfflineCount = 0;
	
	private Button mSelectAllButton, mSelectOnlineButton, mInviteButton;
	private ImageButton mCloseButton;
	private RelativeLayout mView;
	private FriendsTable mOnlineFriendsView, mOfflineFriendsView; 
	
	
	public PopupInviteFriend(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = (RelativeLayout) inflater.inflate(R.layout.popup_invite_friend,
				null, false);
		
		mCloseButton = (ImageButton) mView.findViewById(R.id.popup_invite_close);
		mCloseButton.setOnClickListener(this);
		mSelectOnlineButton = (Button) mView.findViewById(R.id.popup_invite_select_online_button);
		mSelectOnlineButton.setOnClickListener(this);
		mSelectAllButton = (Button) mView.findViewById(R.id.popup_invite_select_all_button);
		mSelectAllButton.setOnClickListener(this);
		mInviteButton = (Button) mView.findViewById(R.id.popup_invite_send_button);
		mInviteButton.setEnabled(false);
		mInviteButton.setOnClickListener(this);
		
		mOnlineFriendsView = (FriendsTable) mView.findViewById(R.id.popup_invite_friends_online_table);
		mOnlineFriendsView.setIsPopup(true);
		mOfflineFriendsView = (FriendsTable) mView.findViewById(R.id.popup_invite_friends_offline_table);
		mOfflineFriendsView.setIsPopup(true);
		

		setContentView(mView);
		
		setWidth(Util.dpAsPx(202));
		setHeight(Util.dpAsPx(340));
		
		setOutsideTouchable(false);
		setBackgroundDrawable(null);
		setAnimationStyle(android.R.style.Animation_Dialog);
		
		// Both requests go out as soon as the popup is built, before show is called.
		loadFriendDataInBackground();
	}
	
	public void show() {
		showAtLocation(Dealer.getInstance().getGameScreen(), Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	public void hide() {
		dismiss();
	}
	
	public void loadFriendDataInBackground() {
		Server S = Server.getInstance();
		// Each callback carries the table it fills, so the two replies can arrive in either order.
		S.getRelationships("online", "RECENT", new GotRelationshipsCallBack(mOnlineFriendsView));
		S.getRelationships("offline", "RECENT", new GotRelationshipsCallBack(mOfflineFriendsView));
		
	}
	
	protected class GotRelationshipsCallBack extends AceCallBackInterface {

		private FriendsTable mTableToUpdate;
		
		public GotRelationshipsCallBack(FriendsTable table){
			super();
			mTableToUpdate = table;
		}
		
		@Override
		public void onComplete() {
			super.onComplete();
			try {
				// A reply with a missing or null result leaves its table unchanged.
				if(mJSON != null && mJSON.has("result") && !mJSON.isNull("result") && mTableToUpdate != null) {
					
					// The Handler binds to the looper of the thread running onComplete, so the
					// table is filled in a later task on that thread.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						 
					    @Override
					    public void run() {
					        try {
					        	mTableToUpdate.setFriendsData(mJSON.getJSONArray("result"),
					        									PopupInviteFriend.this,
					        									PopupInviteFriend.this);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch(Exception e) {
								e.printStackTrace();
							}
					    }
					});
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	}


	/**
	 * Assumes the row's parent is one of the two tables; any row not in the online table is
	 * counted as offline.
	 */
	private void selectRow(FriendsTableViewRow row, boolean isSelected) {
		
		// update the view
		row.setSelected(isSelected);
		
		// update the selection counts and the select/clear button titles
		FriendsTable table = ((FriendsTable)row.getParent());
		if(table.equals(mOnlineFriendsView)) {
			if(!isSelected){
				mSelectedOnlineCount--;
				mButtonShouldClearOnline = false;
				mSelectOnlineButton.setText("SELECT ONLINE");
				mButtonShouldClearAll = false;
				mSelectAllButton.setText("SELECT ALL");
			} else {
				mSelectedOnlineCount++;
				// Child 0 of a table is not a friend row (setAllCheckBoxes starts at 1), hence the
				// -1. With 4 children there are 3 rows, and checking the third switches the label
				// to "CLEAR ONLINE".
				if(mSelectedOnlineCount == mOnlineFriendsView.getChildCount()-1){
					mButtonShouldClearOnline = true;
					mSelectOnlineButton.setText("CLEAR ONLINE");
				}
				// The -2 removes the non-row child of each table. With 4 and 3 children there are
				// 5 rows, and all 5 checked switches the label to "CLEAR ALL".
				if(mSelectedOnlineCount + mSelectedOfflineCount == mOnlineFriendsView.getChildCount() + mOfflineFriendsView.getChildCount()-2){
					mButtonShouldClearAll = true;
					mSelectAllButton.setText("CLEAR ALL");
				}
			}
		} else {
			// Unchecking an offline row leaves the online button alone, because the online
			// selection has not changed.
			if(!isSelected){
				mSelectedOfflineCount--;
				mButtonShouldClearAll = false;
				mSelectAllButton.setText("SELECT ALL");
			} else {
				mSelectedOfflineCount++;
				if(mSelectedOnlineCount + mSelectedOfflineCount == mOnlineFriendsView.getChildCount() + mOfflineFriendsView.getChildCount()-2){
					mButtonShouldClearAll = true;
					mSelectAllButton.setText("CLEAR ALL");
				}
			}
		}
		
		// update the invite button
		if(mSelectedOnlineCount+mSelectedOfflineCount>0) {
			// Enabled while at least one row in either table is checked.
			mInviteButton.setEnabled(true);
		} else {
			mInviteButton.setEnabled(false);

		}
		
	}

	/**
	 * Table 0 means online and any other value means offline. Row 0 is skipped because it is not a
	 * friend row.
	 */
	private void setAllCheckBoxes(int table, boolean isChecked) {
		FriendsTable t;
		if(table == 0) {
			t = mOnlineFriendsView;
		} else {
			t = mOfflineFriendsView;
		}
		if(t != null) {
			if(t.getChildCount()>1) {
				int r = t.getChildCount();
				for(int i=1; i<r; i++) {
					FriendsTableViewRow row = (FriendsTableViewRow) t.getChildAt(i); 
					CheckBox box = (CheckBox) row.findViewById(R.id.friends_row_checkbox);
					box.setChecked(isChecked);
					Log.d("blackjack","PopupInviteFriend::setAllCheckBoxes - table: "+table+" row: "+i);
				}
			}
		}
	}
		
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.popup_invite_close) {
				dismiss();
		
		} else if(id == R.id.popup_invite_select_online_button) {
		
			// The flag set by selectRow decides whether this click clears or selects every online
			// row.
			if(mButtonShouldClearOnline) {
				setAllCheckBoxes(0, false);
			} else {
				setAllCheckBoxes(0, true);
			}
			
		} else if(id == R.id.popup_invite_select_all_button) {
			
			if(mButtonShouldClearAll) {
				setAllCheckBoxes(0, false);
				setAllCheckBoxes(1, false);
			} else {
				setAllCheckBoxes(0, true);
				setAllCheckBoxes(1, true);
			}
		
		
		} else if(id == R.id.popup_invite_send_button) {
			
			// Ids from each table are sent in turn, then the popup is dismissed.
			ArrayList<String> online = mOnlineFriendsView.getAllSelectedFriendIDs();
			sendInvitesToFriends(online);
			
			ArrayList<String> offline = mOfflineFriendsView.getAllSelectedFriendIDs();
			sendInvitesToFriends(offline);
			
			dismiss();
		
		} else if(v.getClass().equals(FriendsTableViewRow.class)) {
			CheckBox b = (CheckBox) v.findViewById(R.id.friends_row_checkbox);
			b.setChecked(!b.isChecked());
		}
	}
	
	protected void sendInvitesToFriends(ArrayList<String> cIDs) {
		Server S = Server.getInstance();
		for(String c : cIDs) {
			// One request per id with a null callback, so no reply is handled here.
			S.sendInviteToCharacterID(c, null);
		}
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d("blackjack","PopupInviteFriend::onCheckedChanged - intercepted the checkbox click");
		// Reacts only to row checkboxes and assumes each checkbox's direct parent is its row.
		if(buttonView.getId() == R.id.friends_row_checkbox) {
			selectRow((FriendsTableViewRow)buttonView.getParent(), isChecked);
		}
		
	}

}
