/*
 * Holds compile-time ad configuration: a JSON mediation table kept as a string, and one nested
 * class per ad network carrying an enabled flag and the credential strings its wrapper needs. The
 * table lists placements, each with a selection type and the networks that may serve it. The
 * nested classes are read at startup; for example BBBAdColony.onCreate copies AdColony.appId and
 * zoneId, and BBBChartboost.onCreate copies Chartboost.appID and secretKey.
 */
package com.dradavex.ads;

public class AdsData {

	/**
	 * Ranks are strings, and under the percent type each placement's ranks add up to 100:
	 * ads_on_start splits 4 × 25 across four interstitial networks, and every other placement
	 * gives its one network 100. Chartboost appears in two placements with different types,
	 * interstitial and list, and BBBChartboost.show branches on its type to pick the SDK call.
	 */
	public static final String localMediation =  
		"{ " +
	    "\"uaid\": 0, \"mediationid\": 0, " +
	    "\"mediation\": [ " +
		    "{ \"placement\": \"ads_on_start\", \"type\": \"percent\", \"networks\": [ " +
                "{ \"name\": \"AdColony\", \"rank\": \"25\", \"type\": \"interstitial\" }, " +
                "{ \"name\": \"Chartboost\", \"rank\": \"25\", \"type\": \"interstitial\" }, " +
                "{ \"name\": \"FlurryAds\", \"rank\": \"25\", \"type\": \"interstitial\" }, " + 
                "{ \"name\": \"AppLovin\", \"rank\": \"25\", \"type\": \"interstitial\" } ] }" +
            ", { \"placement\": \"news_on_start\", \"type\": \"percent\", \"networks\": [ "  +
                "{ \"name\": \"NewsFlash\", \"rank\": \"100\", \"type\": \"interstitial\" } ] }" +
            ", { \"placement\": \"free_stars\", \"type\": \"percent\", \"networks\": [ "  +
                "{ \"name\": \"Tapjoy\", \"rank\": \"100\", \"type\": \"list\" } ] }" +
            ", { \"placement\": \"more_games\", \"type\": \"percent\", \"networks\": [ "  +
                "{ \"name\": \"Chartboost\", \"rank\": \"100\", \"type\": \"list\" } ] }" +
            ", { \"placement\": \"news_button\", \"type\": \"percent\", \"networks\": [ "  +
                "{ \"name\": \"NewsFlash\", \"rank\": \"100\", \"type\": \"list\" } ] }" +
		" ] }";
	
	// House Ad
	/////////////////////////////////////////
	public class HouseAd {
		/**
		 * Readers use these as AdsData.X.field with no AdsData instance, which works because each
		 * field is a static final constant; keep new fields in that form.
		 */
		public static final boolean enabled = false;
	}

	// News Flash
	/////////////////////////////////////////
	public class NewsFlash {
		public static final boolean enabled = true;
	}

	// Fiksu

	public class Fiksu {
		public static final boolean enabled = false;

	}

	// Kiip 
	/////////////////////////////////////////
	public class Kiip {

		public static final boolean enabled = false;
		public static final String appKey = "EMPTY";
		public static final String secretKey = "EMPTY";
	}
	
	// AppLovin
	/////////////////////////////////////////
	public class AppLovin {

		public static final boolean enabled = true;
		public static final String sdkKey = "YOUR_APPLOVIN_SDK_KEY";
	}

	// Amazon
	/////////////////////////////////////////
	public class AmazonAds {

		public static final boolean enabled = false;
		public static final String appKey = "EMPTY";
	}
	
	// Flurry
	///////////////////////////////////////////////////
	public class FlurryAds {

		public static final boolean enabled = true;
	}
	
//AdColony
/////////////////////////////////////////
	
	public class AdColony {

		public static final boolean enabled = true;
		public static final String appId = "YOUR_ADCOLONY_APP_ID";
		public static final String zoneId = "YOUR_ADCOLONY_ZONE_ID";
	}	
	
	// AdHub
	/////////////////////////////////////////
	public class AdHub {

		public static final boolean enabled = false;
		public static final String invId = "EMPTY";
	}

	// Appia
	/////////////////////////////////////////
	public class Appia {

		public static final boolean enabled = false;
	}

	// Chartboost
	/////////////////////////////////////////
	public class Chartboost {

		public static final boolean enabled = true;
		public static final String appID = "YOUR_CHARTBOOST_APP_ID";
		public static final String secretKey = "YOUR_CHARTBOOST_APP_SIGNATURE";
	}

	// NativeX
	/////////////////////////////////////////
	public class NativeX {

		public static final boolean enabled = false;
		public static final int appID = 0;
		public static final String appName = "EMPTY";
		public static final String packageName = "EMPTY";
	}
	
	/////////////////////////////////////////
	// TAPJOY
	public class Tapjoy {

		public static final boolean enabled = true;
		public static final String appID = "YOUR_TAPJOY_APP_ID";
		public static final String coinsKey = "EMPTY";
		/**
		 * As a constant expression this is the same string as appID, so changing appID changes
		 * diamondKey too.
		 */
		public static final String diamondKey = appID;
		public static final String secretKey = "YOUR_TAPJOY_SECRET_KEY";
	}
}
