/*
 * Prints a trace line, then passes each follow-account event to MyLib.followTwitterAcct.
 */
package com.dradavex.fatfree;

import com.dradavex.hydratwitter.BBBTwitterHandler;

public class SuckiesTwitterHandler extends BBBTwitterHandler {
	@Override
	public void handleEvent(boolean followTwitting) {
		System.out.println("INSIDE SuckiesTwitterHandler OBSERVER FOLLOW TWITTER");
		MyLib.followTwitterAcct(followTwitting);
	}

}
