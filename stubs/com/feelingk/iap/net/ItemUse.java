// Stand-in for the T store IAP library's ItemUse data; nothing here reads it.
package com.feelingk.iap.net;

public class ItemUse {
}
