/*
 * Handles the com.amazon.diode.intent.ACTION broadcast by reading its "action-type" extra, mapping
 * it through ActionType, then either rebooting through PowerManager or starting a
 * SoftwareUpdateInstaller task. Any other intent, a missing extra, or an action with no case here
 * (including MODIFY_ACCESSIBILITY_SETTINGS) throws IllegalArgumentException.
 * UnsupportedOperationException from the action is logged instead of thrown, and
 * sendODOTActionResponse is not called from onReceive.
 */
package com.amazon.diode.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.diode.model.ActionType;
import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Broadcast receiver class to receive action requests for Diode
 * Action request intent is as follows:
 *      Intent i = new Intent();
 *      i.setAction("com.amazon.diode.intent.ACTION");
 *      Bundle bundle = new Bundle();
 *      bundle.putString("action-type", "reboot");
 *      i.putExtras(bundle);
 *      context.sendBroadcast(i);
 */
public class ActionReceiver extends BroadcastReceiver {

    public static final String TAG = ActionReceiver.class.getCanonicalName();

    /**
     * Passed to PowerManager.reboot as the reason string.
     */
    public static final String REASON_REBOOT = "Remote Reboot Request";

    /**
     * Serializes the action response
     */
    public static void sendODOTActionResponse(JsonSerializable actionResponse, Context context) {
        try {
            // The response is only serialized here, it is not sent anywhere
            actionResponse.toJson();
        } catch (JsonProcessingException e) {
            Log.e(TAG, "JsonProcessingException while serializing AccessibilitySettingsResponse ", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both checks must pass; a null intent action makes equals return false, so it lands in
        // the else branch.
        if ("com.amazon.diode.intent.ACTION".equals(intent.getAction()) && intent.hasExtra("action-type")) {
            try {
                // A null or unrecognized extra maps to UNKNOWN_ACTION and falls through to the
                // default case.
                switch(ActionType.getActionFromString(intent.getStringExtra("action-type"))) {
                    case REBOOT:
                        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                        powerManager.reboot(REASON_REBOOT);
                        break;
                    case UPDATE_SOFTWARE:
                        // The installer does its OTA work on a background thread, so onReceive
                        // returns before the update check finishes.
                        SoftwareUpdateInstaller installer = new SoftwareUpdateInstaller(context);
                        //Software Update is run as an AsyncTask
                        installer.execute();
                        break;
                    default:
                        Log.e(TAG, String.format("Unknown action type %s in intent",
                                intent.getStringExtra("action-type")));
                        // Not caught by the catch below, so it propagates out of onReceive.
                        throw new IllegalArgumentException("Unknown action type in intent");
                }
            } catch (UnsupportedOperationException e) {
                // Only UnsupportedOperationException is absorbed here; the requested action is
                // logged and the broadcast ends without an error.
                Log.e(TAG, String.format("Device is not supported for %s action",
                        intent.getStringExtra("action-type")));
            }
        } else {
            throw new IllegalArgumentException(String.format("Incorrect action passed to %s",
                    ActionReceiver.class.getSimpleName()));
        }
    }
}
