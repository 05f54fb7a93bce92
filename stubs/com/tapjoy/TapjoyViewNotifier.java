// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// Told when a full-screen Tapjoy view (featured app, offer wall, event content) opens and closes.
public interface TapjoyViewNotifier {
	public void viewWillOpen(int viewType);
	public void viewDidOpen(int viewType);
	public void viewWillClose(int viewType);
	public void viewDidClose(int viewType);
}
