// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

import android.view.View;

// Answers a display (banner) ad request.
public interface TapjoyDisplayAdNotifier {
	public void getDisplayAdResponse(View view);
	public void getDisplayAdResponseFailed(String error);
}
