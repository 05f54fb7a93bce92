/*
 * A house-ad network that the mediator builds by name from mediation data: load and show hand off
 * to BBBNewsFlashActivity, and the static onCreate points the "LoisLane" reporter at its reporting
 * URL.
 */
package com.dradavex.ads;

import android.util.Log;

public class BBBNewsFlash extends BBBNetwork {

    private static final String LOG_TAG = "BBBNewsFlash";
    private static final String reportingURL = "https://ads.mediation-host.example/reporting/newsflash";

    @Override
    public void initReal(String userID) {
        Log.d(LOG_TAG, "init");
    }

    @Override
    public void load(String eventID) {
        Log.d(LOG_TAG, "load");
        BBBNewsFlashActivity.requestHouseAd(this, BBBMediator.paramsFromGame);
    }

    @Override
    public void show(String eventID) {
        Log.d(LOG_TAG, "show");
        // Matching ignores case, so an eventID such as "Level_NoPreload" takes the first branch; a
        // null eventID would throw here.
        if (eventID.toLowerCase().contains("nopreload")) {
            // not preloaded: pass the game's parameters along
            BBBNewsFlashActivity.showHouseAd(this, BBBMediator.paramsFromGame);
        } else {
            // preloaded: no parameters needed
            BBBNewsFlashActivity.showHouseAd(this, "");
        }
    }

    /**
     * BBBMediator finds this by name through reflection during lifecycle events, so it must stay
     * public, static and take no arguments.
     */
    public static void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        BBBReporter.getReporter("LoisLane").setUrl(reportingURL);
    }

}
