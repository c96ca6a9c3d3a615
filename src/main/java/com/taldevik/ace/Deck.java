/*
 * Offers a static dealOne that ignores its flag and returns null.
 */
package com.taldevik.ace;

public class Deck 
{
	// static methods
	public static Card dealOne(boolean unused) 
	{
		return null;
	}
}
