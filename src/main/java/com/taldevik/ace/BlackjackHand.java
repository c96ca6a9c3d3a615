/*
 * Hand subclass for blackjack that adds nothing to Hand.
 */
package com.taldevik.ace;

public class BlackjackHand extends Hand 
{
}
