/*
 * Table row that shows one Character: updateWithCharacter fills the avatar frame and handle, and,
 * unless the row is flagged as a popup, the level and cash views, all found by id among the row's
 * children. setIsPopup must be called before updateWithCharacter to take effect, and getCharacter
 * returns the last character shown.
 */
package com.taldevik.ace;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class FriendsTableViewRow extends TableRow {
	
	private Character mCharacter; 
	private Context mContext = null;
	private boolean mIsPopup = false;
	
	public FriendsTableViewRow(Context context) {
		super(context);
		mContext = context;
	}
	
	public FriendsTableViewRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public Character getCharacter() { return mCharacter; }
	public void setIsPopup(boolean isPopup) { mIsPopup = isPopup; }
	
	/**
	 * The animate flag is ignored; only the selected state is passed on.
	 */
	public void setSelected(boolean selected, boolean animate){
		super.setSelected(selected);
	}
	
	public void updateWithCharacter(Character character) {
		mCharacter = character;

		// put their avatar in
		LinearLayout imageFrame = (LinearLayout)findViewById(R.id.friends_row_imageframe);
		// Clearing the frame first keeps repeated updates from stacking avatars, since a fresh 48
		// by 32 dp ImageView is added on every call.
		if(imageFrame.getChildCount() > 0)
			imageFrame.removeAllViews();
		
		AsyncImage avatar = character.getAvatarNeutral();
		ImageView avatarView = new ImageView(mContext);
		
		// Without an avatar the default drawable is shown; otherwise the new view is handed to the
		// avatar to be filled.
		if(avatar != null)
			avatar.registerForUpdate(avatarView);
		else
			avatarView.setImageResource(R.drawable.avatar_default);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(Util.dpAsPx(48), Util.dpAsPx(32));
		imageFrame.addView(avatarView,param);
		
		// give them their handle
		TextView handle = (TextView)findViewById(R.id.friends_row_handle);
		handle.setText(character.getHandle());
		
		// handle the non-popup side
		if(!mIsPopup)
		{
			// give them their level
			TextView level = (TextView)findViewById(R.id.friends_row_level_value);
			level.setText(String.valueOf(character.getXPLevel()));
			
			// set their cash
			TextView cash = (TextView)findViewById(R.id.friends_row_cash);
			cash.setText(Util.moneyString(character.getTotalCash()));
		}
	}
	
}
