package com.amazon.diode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.amazon.diode.messaging.SendId;

/**
 * Activity that displays an IDENTIFY Diode action dialog, asking whether
 * the identification of this device should be sent.
 */
public class IdentifyDialog extends Activity {
    public static final String TAG =
            IdentifyDialog.class.getCanonicalName();

    // Number of milliseconds the action dialog lives after creation
    public static final long DIALOG_LIFETIME_MILLIS = 30 * 1000;

    // Id of the one managed dialog; a dialog already shown or restored is reused under it
    public static final int DIALOG_ID = 1;

    // Updatable text
    public String title, message;

    // Where the identification reply goes; handed to SendId
    public String requestId, responseTopic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must provide title and message text for this activity
        title = getIntent().getStringExtra("title-text");
        // A missing extra leaves the field null.
        message = getIntent().getStringExtra("content-text");
        requestId = getIntent().getStringExtra("request-id");
        responseTopic = getIntent().getStringExtra("response-topic");
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        // Built once per dialog and started only when "Yes" is chosen.
        final Intent identifyDevice =
                new Intent(IdentifyDialog.this, SendId.class);

        // "Yes" should send the identification message from this device
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Launch the Send ID service with the reply details current now
                identifyDevice.putExtra("request-id", requestId);
                identifyDevice.putExtra("response-topic", responseTopic);
                IdentifyDialog.this.startService(identifyDevice);
                IdentifyDialog.this.removeDialog(id);
                IdentifyDialog.this.finish();
            }
        });

        // "No" should do nothing.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                IdentifyDialog.this.removeDialog(id);
                IdentifyDialog.this.finish();
            }
        });

        // Dialog title and body text must be set for creation, but will be
        // overwritten in onPrepare
        builder.setTitle("").setMessage("");

        return builder.create();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The caller may replace the source of title and message text once
        // this activity is already loaded.
        title = intent.getStringExtra("title-text");
        message = intent.getStringExtra("content-text");
        requestId = intent.getStringExtra("request-id");
        responseTopic = intent.getStringExtra("response-topic");
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every showing, so the latest title and message are applied, including values
        // replaced in onNewIntent.
        dialog.setTitle(title);
        ((AlertDialog) dialog).setMessage(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every onResume uses the same id, so showDialog shows the dialog already open or restored
        // rather than stacking a second one; onCreateDialog builds it only when there is none.
        showDialog(DIALOG_ID);

        // set the dialog to disappear after DIALOG_LIFETIME_MILLIS
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removes the dialog 30000 ms (30 * 1000) after it is shown, if it is still open.
                IdentifyDialog.this.removeDialog(DIALOG_ID);
            }
        }, DIALOG_LIFETIME_MILLIS);
    }
}
