/*
 * A popup window whose setView, show and hide methods do nothing when called.
 */
package com.taldevik.ace;

import android.widget.PopupWindow;

public class PopupMainFrame extends PopupWindow {
	public void setView(PopupPlayerInfo view, boolean top, String title) {

	}
	
	public void show() {
		
	}
	
	public void hide() {
		
	}

}
