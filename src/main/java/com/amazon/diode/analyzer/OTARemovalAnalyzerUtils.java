/*
 * Static helpers for the OTA analyzer: one adds build identifiers to a JSON object, and the other
 * reports whether a named package is installed and enabled. The constants name the private
 * preferences file and the two integer keys that the analyzer and PackageEventReceiver share.
 */
package com.amazon.diode.analyzer;

import amazon.os.Build;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OTARemovalAnalyzerUtils {

    public static final String TAG = OTARemovalAnalyzerUtils.class.getCanonicalName();
    public static final String SHARED_PREF_OTA = "com.amazon.diode.ota";

    public static final String OTA_PACKAGE_NAME = "com.amazon.device.software.ota";

    public static final String PREV_OTA_STATUS = "PREV_OTA_STATUS";
    public static final String CURR_OTA_STATUS = "CURR_OTA_STATUS";

    public static void addDeviceInfo(JSONObject deviceMetadata) throws JSONException {
        // Null is rejected explicitly; a JSONException from put is passed to the caller.
        if (deviceMetadata == null) {
            throw new IllegalArgumentException("device is null");
        }

        deviceMetadata.put("Type", Build.ID);
        deviceMetadata.put("Name", Build.DEVICE);
        deviceMetadata.put("Release", Build.VERSION.INCREMENTAL);
    }

    public static PackageStatus getPackageStatus(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean pkgFound = false;
        boolean isEnabled = false;
        // Scans the whole installed list for an exact name match; a null pkgName throws
        // NullPointerException at equals.
        List<PackageInfo> pkgs = pm.getInstalledPackages(0);
        for (PackageInfo pi : pkgs) {
            if (pkgName.equals(pi.packageName)) {
                pkgFound = true;
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                    isEnabled = ai.enabled;
                } catch (PackageManager.NameNotFoundException e) {
                    //it should not hit here
                    Log.e(TAG, "Package exists but package managet can't find the application");
                    // Reported as not installed, which the analyzer maps to TAMPERED unless the
                    // stored state is UNINSTALLED.
                    return new PackageStatus(false, false);
                }
                break;
            }
        }
        // With no match, both flags stay false.
        return new PackageStatus(pkgFound, isEnabled);
    }
}
