/*
 * Accepts only identify-action broadcasts and opens the IdentifyDialog activity, copying the title
 * text, content text, request id and response topic extras from the broadcast onto the activity
 * intent unchanged.
 */
package com.amazon.diode.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.diode.activity.IdentifyDialog;

public class IdentifyReceiver extends BroadcastReceiver {
    public static final String TAG = IdentifyReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, including a null one, fails the equals check and throws instead of
        // being ignored.
        if (!"com.amazon.diode.intent.IDENTIFY".equals(intent.getAction())) {
            throw new IllegalArgumentException(
                    String.format("Incorrect action passed to %s", IdentifyReceiver.class.getSimpleName())
            );
        }

        Intent startIntent = new Intent(context, IdentifyDialog.class);
        // A receiver's context is not an Activity, so Android requires a new task to start an
        // activity from it.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An extra absent from the broadcast is copied as null, so the dialog always receives all
        // four keys.
        startIntent.putExtra("title-text", intent.getStringExtra("title-text"));
        startIntent.putExtra("content-text", intent.getStringExtra("content-text"));
        startIntent.putExtra("request-id", intent.getStringExtra("request-id"));
        startIntent.putExtra("response-topic", intent.getStringExtra("response-topic"));
        context.startActivity(startIntent);
    }
}
