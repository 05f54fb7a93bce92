// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// Why an event request failed.
public class TJError {
	public final int code;
	public final String message;

	public TJError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
