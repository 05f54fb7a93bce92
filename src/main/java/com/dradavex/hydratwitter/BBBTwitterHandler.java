package com.dradavex.hydratwitter;

/** Handles the game's Twitter follow event; each game says what following does.
 */
public abstract class BBBTwitterHandler {
	/**
	 * Implementers decide what the follow event does in their game.
	 */
	public abstract void handleEvent(boolean followTwitting);
}
