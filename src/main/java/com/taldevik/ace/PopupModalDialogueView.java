/*
 * Shows a modal dialog in the panel theme, with a title, body text, a close button and two action
 * buttons that stay hidden until set up with a non-empty title. Each setup method stores a
 * listener for its button. onClick sends each button's click to its stored listener: the action
 * buttons dismiss first when auto-hide was asked for, and the close button always dismisses after
 * its listener runs.
 */
package com.taldevik.ace;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class PopupModalDialogueView extends Dialog implements View.OnClickListener {

	
	public static final int DISCONNECTED_FROM_TABLE = 1;
	public static final int UNABLE_TO_CONNECT = 2;
	
	private ImageButton mCloseButton;
	
	private Button mLeftButton, mRightButton;
	private TextView mTitleLabel, mMainText;
	
	private View.OnClickListener mCloseButtonTarget, mLeftButtonTarget, mRightButtonTarget;
	private boolean mLeftAutoHide, mRightAutoHide;
	
	private boolean mShouldRemoveAfterHiding;

	public PopupModalDialogueView(Context context) {
		this(context, 240);
	}
	
	public PopupModalDialogueView(Context context, int height) {
		super(context, android.R.style.Theme_Panel);
		setContentView(R.layout.popup_general);
		
		mTitleLabel = (TextView) findViewById(R.id.popup_modal_title);
		mMainText = (TextView) findViewById(R.id.popup_modal_text);
		
		mCloseButton = (ImageButton) findViewById(R.id.popup_modal_close_button);
		mCloseButton.setOnClickListener(this);
		
		mLeftButton = (Button) findViewById(R.id.popup_modal_left_button);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setVisibility(View.INVISIBLE);
		
		mRightButton = (Button) findViewById(R.id.popup_modal_right_button);
		mRightButton.setOnClickListener(this);
		mRightButton.setVisibility(View.INVISIBLE);
		
	}
	
	public void setShouldRemoveAfterHiding(boolean b) {
		
	}
	
	public void setTitle(String title){
		mTitleLabel.setText(title);
	}
	
	public void setText(String text){
		mMainText.setText(text);
	}
	
	public void setShowCloseButton(boolean show) {
		int state = show ? View.VISIBLE : View.INVISIBLE;
		mCloseButton.setVisibility(state);
	}
	
	public void setupCloseButton(View.OnClickListener target){
		mCloseButtonTarget = target;
	}
	
	public void setupRightButton(String title, View.OnClickListener target, boolean shouldAutoDismiss){
		// A null or empty title hides the button but keeps any earlier target and auto-hide
		// setting.
		if(title == null || title.equals("")) {
			mRightButton.setVisibility(View.INVISIBLE);
		} else {
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setText(title);
			mRightButtonTarget = target;
			mRightAutoHide = shouldAutoDismiss;
		}
		
	}
	
	public void setupLeftButton(String title, View.OnClickListener target, boolean shouldAutoDismiss){
		if(title == null || title.equals("")) {
			mLeftButton.setVisibility(View.INVISIBLE);
		} else {
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftButton.setText(title);
			mLeftButtonTarget = target;
			mLeftAutoHide = shouldAutoDismiss;
		}
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.popup_modal_right_button:
			if(mRightButtonTarget != null) {
				// With auto-hide the dialog is dismissed before the listener runs. An action
				// button with no listener does nothing at all, not even dismiss.
				if(mRightAutoHide) dismiss();
				mRightButtonTarget.onClick(v);
			}
			break;
		case R.id.popup_modal_left_button:
			if(mLeftButtonTarget != null) {
				if(mLeftAutoHide) dismiss();
				mLeftButtonTarget.onClick(v);
			}
			break;
		case R.id.popup_modal_close_button:
			// The close button dismisses whether or not a listener is set, and runs the listener
			// first.
			if(mCloseButtonTarget != null) mCloseButtonTarget.onClick(v);
			dismiss();
			break;
		default:
			break;
		}
	}
	
}
