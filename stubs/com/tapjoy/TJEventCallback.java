// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// Answers a TJEvent's send and showContent.
public interface TJEventCallback {
	public void sendEventCompleted(TJEvent event, boolean contentAvailable);
	public void sendEventFail(TJEvent event, TJError error);
	public void contentIsReady(TJEvent event, int withStatus);
	public void contentDidShow(TJEvent event);
	public void contentDidDisappear(TJEvent event);
	public void didRequestAction(TJEvent event, TJEventRequest request);
}
