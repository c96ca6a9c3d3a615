/*
 * Picks the Hand implementation for the running game, or returns null when the game is neither
 * blackjack nor CardAce.
 */
package com.taldevik.ace;

public class HandFactory {
	
	public static Hand createInstance() {
		if (Ace.isBlackjack())
			return new BlackjackHand();
		else if (Ace.isCardAce())
			return new CardAceHand();
		else if (Ace.isWordAce())
			return null;
		else
			return null;
	}

}
