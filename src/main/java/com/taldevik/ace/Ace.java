/*
 * Shared static constants plus one process-wide application Context. Because appName is fixed at
 * "blackjack", isBlackjack returns true and isCardAce and isWordAce return false. The Context
 * field is static, so whichever call sets it last is what every getApplicationContext caller sees.
 */
package com.taldevik.ace;

import android.content.Context;

public class Ace
{

	public static final String appName      = "blackjack";
	public static final String appVersion   = "1.0.11";
	public static final String ACE_CARDACE  = "holdem";
	public static final String ACE_BLACKJACK= "blackjack";
	public static final String ACE_WORDACE  = "word";
	
	public static final String ACE_TYPE = "type";
	
	
	public static boolean isBlackjack()
	{
		return ACE_BLACKJACK.equals(appName);
	}
	
	public static boolean isCardAce()
	{
		return ACE_CARDACE.equals(appName);
	}
	
	public static boolean isWordAce()
	{
		return ACE_WORDACE.equals(appName);
	}
	
	public static Ace gAce;
	
	private static Context mApplicationContext = null;
	
	public static Context getApplicationContext()
	{
		return mApplicationContext;
	}
	
	public static void setApplicationContext(Context context)
	{
		mApplicationContext = context;
	}
	
	/**
	 * No-op once a context is stored.
	 */
	public static void updateApplicationContextIfNeeded(Context context)
	{
		if( null == mApplicationContext )
		{
			mApplicationContext = context;
		}
	}

}
