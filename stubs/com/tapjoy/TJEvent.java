// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

import android.content.Context;

// An event (placement) whose content is a blank ad: every send finds content, and showing it opens
// and closes at once.
public class TJEvent {
	// Status passed to contentIsReady once the content is fully loaded.
	private static final int CONTENT_LOADED = 1;

	private final String mName;
	private final TJEventCallback mCallback;
	private boolean mPreload = false;
	private boolean mAutoPresent = false;

	public TJEvent(Context context, String name, TJEventCallback callback) {
		mName = name;
		mCallback = callback;
	}

	public String getName() {
		return mName;
	}

	public void enablePreload(boolean preload) {
		mPreload = preload;
	}

	public void enableAutoPresent(boolean autoPresent) {
		mAutoPresent = autoPresent;
	}

	public void send() {
		TapjoyConnect.post(new Runnable() {
			public void run() {
				mCallback.sendEventCompleted(TJEvent.this, true);
				if(mPreload) {
					mCallback.contentIsReady(TJEvent.this, CONTENT_LOADED);
				}
				if(mAutoPresent) {
					showContent();
				}
			}
		});
	}

	public void showContent() {
		TapjoyConnect.post(new Runnable() {
			public void run() {
				TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
				mCallback.contentDidShow(TJEvent.this);
				if(tapjoy != null) {
					tapjoy.openAndCloseView(TapjoyConnect.VIEW_EVENT_CONTENT);
				}
				mCallback.contentDidDisappear(TJEvent.this);
			}
		});
	}
}
