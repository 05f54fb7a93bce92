// Stand-in for the T store IAP library's ItemAuthInfo data; nothing here reads it.
package com.feelingk.iap.net;

public class ItemAuthInfo {
}
