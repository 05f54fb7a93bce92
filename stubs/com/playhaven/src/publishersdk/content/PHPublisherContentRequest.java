// Stand-in for the Playhaven SDK (not served by any registry): only the members this project calls.
// send() answers as a network with a blank ad: the content is fetched, shown and closed at once.
// No network I/O.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConstants;

import org.json.JSONObject;

public class PHPublisherContentRequest extends PHAPIRequest {

	public static enum PHDismissType {
		CloseButtonTriggered,
	};

	public static interface PHPublisherContentRequestDelegate {
		public void requestSucceeded(PHAPIRequest request, JSONObject responseData);
		public void requestFailed(PHAPIRequest request, Exception e);
		public void willGetContent(PHPublisherContentRequest request);
		public void willDisplayContent(PHPublisherContentRequest request, PHContent content);
		public void didDisplayContent(PHPublisherContentRequest request, PHContent content);
		public void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
		public void didFail(PHPublisherContentRequest request, String error);
		public void contentDidFail(PHPublisherContentRequest request, Exception e);
	}

	public PHPublisherContentRequestDelegate delegate;
	public String placement;
	private boolean mOverlayImmediately = false;

	public PHPublisherContentRequest(PHPublisherContentRequestDelegate delegate, Activity activity) {
		this.delegate = delegate;
	}

	// Whether the loading overlay shows before the content arrives; a blank ad shows none.
	public void setOverlayImmediately(boolean overlayImmediately) {
		mOverlayImmediately = overlayImmediately;
	}

	public void send() {
		final PHPublisherContentRequest request = this;
		post(new Runnable() {
			public void run() {
				if(!PHConstants.isReady()) {
					delegate.requestFailed(request, new IllegalStateException("PHConstants keys or device info not set"));
					return;
				}
				delegate.willGetContent(request);
				delegate.requestSucceeded(request, new JSONObject());
				PHContent content = new PHContent();
				delegate.willDisplayContent(request, content);
				delegate.didDisplayContent(request, content);
				delegate.didDismissContent(request, PHDismissType.CloseButtonTriggered);
			}
		});
	}
}
