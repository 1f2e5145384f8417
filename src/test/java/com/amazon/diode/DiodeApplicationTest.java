/*
 * Checks what the app start sets up: the Orchestrator with its messenger and every analyzer
 * factory, the two delayed jobs, and a local-broadcast receiver that opens the identify dialog.
 */
package com.amazon.diode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.diode.activity.IdentifyDialog;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.messaging.ODOTMessageHandler;
import com.amazon.diode.registration.Analyzers;
import com.amazon.diode.scheduling.DelayedAnalysisJobScheduler;
import com.amazon.diode.scheduling.DelayedArcusSyncJobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiodeApplicationTest {

    @Test
    public void startRegistersIdentifyReceiverOrchestratorAndDelayedJobs() throws Exception {
        final Application app = Host.setUp();
        assertTrue(app instanceof DiodeApplication);

        final Orchestrator orchestrator = Orchestrator.getInstance();
        assertTrue(orchestrator.getMessenger() instanceof ODOTMessageHandler);
        // The count must equal that of a fresh Analyzers.getFactories list, so every factory was
        // registered.
        assertEquals(Analyzers.getFactories(app).size(), orchestrator.registeredAnalyzerFactories.size());

        final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The jobs are scheduled after work on another thread, so the test polls for up to 10
        // seconds while idling the main looper.
        assertTrue(Host.waitFor(() -> scheduler.getPendingJob(DelayedAnalysisJobScheduler.JOB_ID) != null
                && scheduler.getPendingJob(DelayedArcusSyncJobScheduler.JOB_ID) != null, 10_000));

        // The IDENTIFY receiver listens on the local bus and opens the dialog.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DiodeApplication.IDENTIFY_ACTION).putExtra("title-text", "t"));
        // The receiver runs on the main looper, so the looper is idled until the activity start is
        // recorded.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5_000));
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IdentifyDialog.class.getName(), started.getComponent().getClassName());
        // The title-text extra is passed on in the dialog's intent.
        assertNotNull(started.getStringExtra("title-text"));
    }
}
