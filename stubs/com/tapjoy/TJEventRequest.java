// Stand-in for the Tapjoy SDK (not served by any registry): only the members this project calls.
package com.tapjoy;

// An action (purchase, reward) that event content asks the app to take. A blank ad asks for none.
public class TJEventRequest {
}
