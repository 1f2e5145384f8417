/*
 * Records full removal of the OTA package in the preferences shared with OTARemovalAnalyzer, so a
 * later analysis sees UNINSTALLED rather than TAMPERED.
 */
package com.amazon.diode.analyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PackageEventReceiver extends BroadcastReceiver {
    public static final String TAG = PackageEventReceiver.class.getCanonicalName();

    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(OTARemovalAnalyzerUtils.SHARED_PREF_OTA, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A removal flagged as replacing is an update; the package stays installed.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // Package broadcasts carry a URI of the form package:<name>, so the scheme-specific
            // part is the package name.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            if (packageName.equals(OTARemovalAnalyzerUtils.OTA_PACKAGE_NAME)) {
                // The old state is read first so it can become PREV; for example, current 1
                // becomes PREV 1 and CURR 0 (UNINSTALLED).
                int current = getSharedPrefs(context).getInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, OTAState.INIT.getValue());
                getSharedPrefs(context).edit().putInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, OTAState.UNINSTALLED.getValue()).apply();
                //update prev and current
                getSharedPrefs(context).edit().putInt(OTARemovalAnalyzerUtils.PREV_OTA_STATUS, current).apply();
            }
        }
    }
}
