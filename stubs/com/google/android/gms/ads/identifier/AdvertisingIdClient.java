// Stand-in for Google Play services' advertising-id client (not served as a plain jar): it behaves
// as on a device without Google Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

	/**
	 * With no Google Play services to ask, no id can be had: this always throws.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// Unlike the real client, this stub does not refuse a call made on the main thread.
		throw new IOException("Google Play services is not available on this device");
	}

	public static final class Info {

		private final String id;

		private Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
