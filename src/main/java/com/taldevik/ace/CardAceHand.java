/*
 * Declares a Hand subtype that adds no members of its own.
 */
package com.taldevik.ace;

public class CardAceHand extends Hand
{
	
}
