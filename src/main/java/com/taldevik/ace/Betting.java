/*
 * Integer codes 0 to 9 for a player's betting action, each distinct, so they can be compared with
 * == or used as switch cases.
 */
package com.taldevik.ace;

public class Betting
{
	public static final int ACTION_NONE            = 0; 
	public static final int ACTION_BLIND           = 1;
	public static final int ACTION_CHECK		   = 2;
	public static final int ACTION_CALL		       = 3;
	public static final int ACTION_RAISE		   = 4;
	public static final int ACTION_FOLD            = 5;
	public static final int ACTION_ALL_IN          = 6;
	public static final int ACTION_THINKING        = 7;
	public static final int ACTION_SHOW_WORD       = 8;
	public static final int ACTION_INVALID_WORD    = 9;
}
