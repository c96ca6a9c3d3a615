package com.taldevik.ace;

/**
 * Keeps two display flags for a player popup; show, hide and updateWithPlayer have empty bodies
 * here.
 */
public class PlayerPopupInfo {
	private boolean mShowFriendAndRatings = false;
	private boolean mShowBuyGift = false;
	
	public PlayerPopupInfo() {
	}

	public void setShowFriendAndRatings(boolean show) {
		mShowFriendAndRatings = show;
	}
	
	public void setShowBuyGift(boolean show) {
		mShowBuyGift = show;
	}
	
	public void show() {
	}
	
	public void hide() {
	}
	
	public void updateWithPlayer(Player player) {
	}
}
