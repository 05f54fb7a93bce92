// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// Answers requestTapjoyConnect.
public interface TapjoyConnectNotifier {
	public void connectSuccess();
	public void connectFail();
}
