/*
 * Static helpers collect device and app identifiers through the BBBAds context, so BBBAds.init
 * must come first. Each value is URL-encoded as UTF-8 for use in query strings. A missing value or
 * an encoding error falls back to a fixed string: unknown for most helpers, and a zero-filled ID
 * for the advertising ID.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URLEncoder;

public class BBBDeviceDataGrabber {
    
    public static String getIMEI() {
        TelephonyManager teleManager = (TelephonyManager)BBBAds.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = teleManager.getDeviceId();
        // The unbraced if governs the whole try, so a null ID and a failed encoding both end at
        // unknown.
        if(imei != null)
            try {
                return URLEncoder.encode(imei, "UTF-8");
            }
            catch (Exception e) {
            }
        return "unknown";
    }

    public static String getAndroidID() {
        String android_id = Settings.Secure.getString(BBBAds.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if(android_id != null)
            try {
               return URLEncoder.encode(android_id, "UTF-8");
            }
            catch (Exception e) {
            }
        return "unknown";
    }

    public static String getAndroidAdvertisingID() {
        try {
            AdvertisingIdClient.Info adInfo = null;
            // This call blocks on Google Play services and throws on the main thread; the catch
            // turns that, or absent Play services, into the fallback ID.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BBBAds.getContext());
            if(adInfo != null)
                return URLEncoder.encode(adInfo.getId(), "UTF-8");
        } catch (Exception e) {
            Log.d("BBBDeviceDataGrabber", "Cannot get android advertising ID for this reason: " + e.toString());
        }
        return "00000000-0000-0000-0000-000000000000";
    }

    public static String getGameVersion() {
        String output = "unknown";
        try {
            PackageInfo p = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
            // URLEncoder turns spaces into plus signs, so a version name of 1.2 beta yields
            // 1.2+beta.
            output = URLEncoder.encode(p.versionName, "UTF-8");
        }
        catch (Exception e) {
        }
        return output;
    }

    public static String getOSVersion() {
        String output = "unknown";
        try {
            // The same encode-or-unknown pattern serves the OS version, device and model helpers.
            output = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        }
        catch (Exception e) {
        }
        return output;
    }

    public static String getDevice() {
        String output = "unknown";
        try {
            output = URLEncoder.encode(Build.DEVICE, "UTF-8");
        }
        catch (Exception e) {
        }
        return output;
    }

    public static String getModel() {
        String output = "unknown";
        try {
            output = URLEncoder.encode(Build.MODEL, "UTF-8");
        }
        catch (Exception e) {
        }
        return output;
    }
    
    // This method should be implemented
   public static String getUserLocation() {
        return "not_yet_implemented";
    }
}
