/*
 * Returns or removes the Hud singleton for the running game; for any game other than blackjack or
 * CardAce it returns null and removes nothing.
 */
package com.taldevik.ace;

public class HudFactory {
	
	public static Hud getInstance() {
		if (Ace.isBlackjack())
			return BlackjackHud.getInstance();
		else if (Ace.isCardAce())
			return CardAceHud.getInstance();
		else if (Ace.isWordAce())
			return null;
		else
			return null;		
	}
	
	public static void removeInstance() {
		if (Ace.isBlackjack())
			BlackjackHud.removeInstance();
		else if (Ace.isCardAce())
			CardAceHud.removeInstance();
		else if (Ace.isWordAce())
			;
		else
			return;		
	}
}
