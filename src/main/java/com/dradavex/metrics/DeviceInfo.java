/*
 * Static helpers that read package, locale, identifier and build details from the platform.
 * Several getters return a fixed placeholder when a value is absent or reading it is refused.
 * getInfo joins them behind tab-prefixed labels for logging, while the metrics worker calls the
 * individual getters to build its request query.
 */
package com.dradavex.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Locale;

class DeviceInfo {
    public static String getInfo(Context context) {
        StringBuilder info = new StringBuilder();
        info.append("\tPackage Name: ").append(getPackageName(context));
        info.append("\tPackage Version: ").append(getPackageVersion(context));
        info.append("\tISO Lang: ").append(getCurrentLocaleLang(context));
        info.append("\tLocale Country: ").append(getCurrentLocaleCountry());
        info.append("\tLocale Lang: ").append(getCurrentLocaleLanguage());
        info.append("\tAndroid ID: ").append(getAndroidId(context));
        info.append("\tDevice ID: ").append(getDeviceId(context));
        info.append("\tMAC: ").append(getMacAddress(context));
        info.append("\tGoogle Ad ID: ").append(getGoogleAdvertisingId(context));
        info.append("\tDEVICE: ").append(getDeviceName());
        info.append("\tMODEL: ").append(getModelName());
        info.append("\tManufacturer: ").append(getManufacturer());
        info.append("\tVersion: ").append(getReleaseVersion());
        info.append("\tSDK : ").append(getSDKVersion());
        return info.toString();
    }
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
    /**
     * Returns "unknown" if the package lookup fails; otherwise returns versionName exactly as the
     * package manager reports it.
     */
    public static String getPackageVersion(Context context) {
        String versionName = "unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        return versionName;
    }
    public static String getCurrentLocaleLang(Context context){
        // Three-letter ISO 639-2 code from the resources' configuration locale, whereas
        // getCurrentLocaleLanguage returns the default Locale's language code.
        return context.getResources().getConfiguration().locale.getISO3Language();
    }
    public static String getCurrentLocaleCountry() {
        return Locale.getDefault().getCountry();
    }
    public static String getCurrentLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }
    public static String getAndroidId(Context context){
        // Nullable
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null from Settings becomes "unknown", so callers always get a string.
        return (androidId == null ? "unknown" : androidId);
    }
    public static String getDeviceId(Context context){
        // Nullable
        String deviceId = null;
        try {
            TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            // If the app lacks permission to read this value, the SecurityException is swallowed
            // and "unknown" is returned.
            deviceId = manager.getDeviceId();
        } catch (SecurityException e) {}
        return (deviceId == null ? "unknown" : deviceId);
    }
    public static String getMacAddress(Context context) {
        // Nullable
        String macAddress = null;
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch (SecurityException e) {}
        // Returns a fixed placeholder when Wi-Fi gives no address or access is refused.
        return (macAddress == null ? "00:00:00:00:00:00" : macAddress);
    }
    public static String getGoogleAdvertisingId(Context context) {
        // Reflection - Google Play Services may not be present
        String advertisingId = "00000000-0000-0000-0000-000000000000";
        try {
            // The class is looked up by name, so this compiles and runs without the library
            // present; any exception along the way leaves the placeholder value.
            Class<?> clz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method m     = clz.getMethod("getAdvertisingIdInfo", new Class[] { Context.class });
            if (m == null) throw new Exception();
            // getAdvertisingIdInfo is invoked as a static method, so the first invoke argument is
            // ignored.
            Object o     = m.invoke(clz, new Object[] { context });
            if (o == null) throw new Exception();

            m            = o.getClass().getMethod("getId");
            if (m == null) throw new Exception();
            advertisingId = (String)m.invoke(o);
        }
        catch (Exception e) {}
        return advertisingId;
    }

    public static String getModelName() {
        return Build.MODEL;
    }
    public static String getDeviceName() { return Build.DEVICE; }
    public static String getManufacturer() { return Build.MANUFACTURER; }
    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }
    public static String getSDKVersion() {
        // SDK_INT rendered as a decimal string.
        return Integer.toString(Build.VERSION.SDK_INT);
    }
}
