/*
 * Holds a hint's text, its optional type, a screen position, a show flag and a count; show and
 * hide do nothing in this class.
 */
package com.taldevik.ace;

public class Hint {

	public static final int POSITION_BET = 0;
	public static final int POSITION_RACK = 1;
	public static final int POSITION_LOCK_WORD = 2;
	
	public static final String TYPE_POINTER = "pointer";
	
	private String mText = null;
	private String mType = null;
	/**
	 * -1 means no position has been set yet.
	 */
	private int mPosition = -1;
	/**
	 * Hints start out visible until setShouldShow(false) is called.
	 */
	private boolean mShouldShow = true;
	private int mCount = 0;

	
	public Hint(String text) {
		mText = text;
	}
	
	public Hint(String text, String type) {
		this(text);
		mType = type;
	}
	
	
	public void setPosition(int pos) {
		mPosition = pos;
	}
	
	public void setShouldShow(boolean show) {
		mShouldShow = show;
	}
	
	public void setCount(int count) {
		mCount = count;
	}
	
	public int getCount() {
		return mCount;
	}
	
	public void show() {
	}
	
	public void hide() {
	}
}
