/*
 * Runs an OTA check for app and OS updates on a background thread and, when any manifests come
 * back, asks the OTAController to install all updates. doInBackground creates a fresh controller
 * and metrics recorder, always closes the controller, and returns false only on
 * OTAUnavailableException; onPostExecute then logs the outcome on the main thread. As an
 * AsyncTask, each instance can be executed only once.
 */
package com.amazon.diode.receivers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.OTAUnavailableException;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateType;
import com.amazon.diode.metrics.MetricsRecorder;

import java.util.List;

/**
 * Class to update the software of the device. This utilizes the OTA API's
 * to update all versions of the software.
 * This is an AsyncTask and must be executed via execute()
 */
public class SoftwareUpdateInstaller extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = SoftwareUpdateInstaller.class.getCanonicalName();

    public final Context mContext;

    public SoftwareUpdateInstaller(Context context) {
        mContext = context;
    }

    /**
     * Ignores its argument and builds the recorder from mContext.
     */
    public MetricsRecorder getMetricsRecorder(Context context) {
        return new MetricsRecorder(mContext);
    }

    /**
     * Called once per doInBackground run, so each run gets its own controller, which the finally
     * block closes.
     */
    public OTAController getOTAController(Context context) {
        return new OTAController(context.getApplicationContext());
    }

    /**
     * API call in background to install Software Updates.
     * Returns false only when OTA is unavailable.
     */
    @Override
    public Boolean doInBackground(Void... voids) {
        OTAController controller = this.getOTAController(mContext);
        MetricsRecorder recorder = getMetricsRecorder(mContext);
        boolean success = false;

        try {
            // The manifests are used only for the empty check and the log line; the install call
            // below is not limited to them.
            final List manifests = controller.checkForUpdates(UpdateCheckReason.Unscheduled,
             new UpdateType[]{UpdateType.App, UpdateType.OS});
            if (manifests != null && !manifests.isEmpty()) {
                Log.i(TAG, "All Manifests: " + manifests);
                controller.startInstallAllUpdates();
            } else {
                Log.i(TAG, "No OTA updates available, Skipping software updates");
            }
            // Reached whether or not updates were found, so "no updates" also counts as success;
            // true means the check succeeded and installation was requested.
            success = true;
        } catch (OTAUnavailableException e) {
            Log.e(TAG, "OTA Unavailable");
            // Counts the failure under this class's tag before the method returns false.
            recorder.recordCount(TAG, "OTA Unavailable");
        } finally {
            // Runs on success, on OTAUnavailableException and on any other exception, which then
            // propagates after the controller is closed.
            controller.close();
        }
        return success;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // success is never null here, because doInBackground always returns a boxed primitive
        // boolean.
        if (success) {
            Log.i(TAG, "Software has been successfully updated");
        } else {
            Log.e(TAG, "Software Update failed");
        }
    }
}
