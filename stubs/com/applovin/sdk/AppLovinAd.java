// Stand-in for the AppLovin SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk;

/**
 * A loaded ad; the stand-in's ads are blank, so it carries nothing.
 */
public class AppLovinAd { }
