/*
 * Abstract set of per-seat game callbacks: round and hand setup, dealing, betting, blinds, word
 * locking, timers, clicks and view updates.
 */
package com.taldevik.ace;

public abstract class PlayerGeneric {
	public abstract boolean setupForNewHand();
	public abstract boolean setupForNewRound();
	public abstract void dealCard(Card card);

	public abstract void doBetWithDuration();
	public abstract void startTimer(int duration);
	public abstract void stopTimer();
	public abstract void doBlindBet();
	public abstract void doLockWordWithDuration(int timerDuration);
	public abstract void onClick();
	public abstract void betEnded();
	public abstract void update();
}
