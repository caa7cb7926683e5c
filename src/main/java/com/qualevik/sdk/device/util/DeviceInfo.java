/*
 * Static helpers read build constants to report the device's manufacturer, upper-cased model, OS
 * release and minimum API levels. isSamsungWithP and isSamsungWithInScreenSensor combine an exact
 * API-level check, a manufacturer substring match and a model-prefix list, and
 * supportsBiometricPrompt builds on them. log and logDeviceInfo write to logcat only while the
 * shared debug flag is true.
 */
package com.qualevik.sdk.device.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class DeviceInfo {
    public static boolean debug = false;
    /**
     * Upper-case model prefixes; matching them relies on getModel upper-casing the model first.
     */
    static String[] inScreenSensorModels = {"SM-G97", "SM-N97"};

    /**
     * Checks whether the device model is one of those in the whitelist.
     *
     * @param model Device model.
     * @return True if the device model is one of those in the whitelist, false otherwise.
     */
    static boolean startsWithSupportedModel(String model) {
        for (String supportedModel : inScreenSensorModels) {
            // Prefix match, so any model that begins with a listed entry counts, whatever follows
            // it.
            if (model.startsWith(supportedModel)) {
                return true;
            }
        }
        return false;
    }

    public static String getApplicationVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getModel() {
        return android.os.Build.MODEL.toUpperCase();
    }

    public static String getOS() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    public static boolean isAPIVersionL() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAPIVersionM() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAPIVersionN() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAPIVersionQ() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAPIVersionP() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isSamsungWithInScreenSensor() {
        return isSamsungWithP() && startsWithSupportedModel(getModel());
    }

    public static boolean isSamsungWithP() {
        // Equality, not >=, so only API 28 itself qualifies; the manufacturer is lower-cased
        // before the substring test.
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.P && getManufacturer().toLowerCase().contains("samsung");
    }

    public static void log(String text) {
        // Nothing is logged unless the static debug flag has been set to true; null text is
        // skipped.
        if (debug && text != null) {
            Log.d("DAON", text);
        }
    }

    public static void logDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device: ").append(getManufacturer()).append(",").append(getModel()).append(",").append(getOS());
        log(sb.toString());
    }

    /**
     * Biometric prompt is supported from Android P on, except on Samsung devices running Android P.
     */
    public static boolean supportsBiometricPrompt() {
        // Example: API 29 returns true; API 28 returns false when the manufacturer matches in
        // isSamsungWithP and true otherwise; API 27 returns false.
        return isAPIVersionP() && !isSamsungWithP();
    }
}
