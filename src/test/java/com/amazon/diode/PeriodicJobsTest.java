/*
 * Runs the app's scheduled jobs through Robolectric's JobScheduler and JobService shadows and
 * checks what each job schedules, uploads or reports. setUp starts the host app and waits for the
 * two delayed jobs that the app start schedules, and every test builds on that state. The run
 * helper starts a job service with hand-built JobParameters and waits for jobFinished when the job
 * works asynchronously. It then cancels a finished one-shot job so that a later lookup of that id
 * only sees what some job scheduled afterwards. publishConfig writes the document the sync job
 * reads, and Host.queued exposes the uploads a job has queued.
 */
package com.amazon.diode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.amazon.diode.analyzer.NetworkLogAnalyzer;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.registration.Analyzers;
import com.amazon.diode.scheduling.ArcusConfigSyncJob;
import com.amazon.diode.scheduling.DelayedAnalysisJobScheduler;
import com.amazon.diode.scheduling.DelayedArcusSyncJobScheduler;
import com.amazon.diode.scheduling.PeriodicAnalysisAndUploadJob;
import com.amazon.diode.utils.Utilities;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/**
 * The periodic jobs run as JobScheduler would run them: the delayed jobs (24, 25) scheduled at
 * start, the periodic analysis and upload job (23) and the remote-configuration sync job (31).
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicJobsTest {
    /**
     * 24 × 60 × 60 × 1000 milliseconds, the periodic interval the default configuration gives both
     * periodic jobs.
     */
    private static final long DAY = 86_400_000L;

    private Application app;
    private JobScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduled by Orchestrator.setup from the cached (default) configuration.
        assertTrue(Host.waitFor(() -> scheduler.getPendingJob(DelayedAnalysisJobScheduler.JOB_ID) != null
                && scheduler.getPendingJob(DelayedArcusSyncJobScheduler.JOB_ID) != null, 10_000));
        // The log-analyzer app is not installed on this host: NetworkLogAnalyzer reports a failure.
        shadowOf(app).declareComponentUnbindable(NetworkLogAnalyzer.REQUEST_DESTINATION_COMPONENT);
    }

    /** Runs a job as JobScheduler does, until it has finished; a finished one-shot job is dropped. */
    private ShadowJobService run(Class<? extends JobService> type, int jobId) throws Exception {
        // A new service instance is built and created for every run, so no state held in the
        // service carries over between runs.
        final JobService service = Robolectric.buildService(type).create().get();
        final ShadowJobService shadow = shadowOf(service);
        // JobParameters has no public constructor; this is the SDK 35 one the system uses.
        if (service.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(), Bundle.EMPTY,
                null, 0, false, false, false, null, null, null))) {
            // onStartJob returned true, so the work goes on after the call returns; the wait lasts
            // until jobFinished is called, with a 20 second limit. A false return means the job is
            // already done and there is nothing to wait for.
            assertTrue(Host.waitFor(shadow::getIsJobFinished, 20_000));
        }
        final JobInfo info = scheduler.getPendingJob(jobId);
        // The shadow keeps a finished one-shot job pending, so it is cancelled here as the system
        // would drop it. Without this, the wait for job 24 to come back in
        // changedConfigReschedulesAnalysisAndDisablesAnalyzers would pass at once on the stale
        // entry.
        if (info != null && !info.isPeriodic()) {
            scheduler.cancel(jobId);
        }
        // Tests read getIsRescheduleNeeded and getIsJobFinished from the returned shadow to see
        // how the job ended.
        return shadow;
    }

    /** Publishes the remote-configuration document the next sync reads. */
    private void publishConfig(JSONObject config) throws Exception {
        final File file = RemoteConfigurationManager.documentFile(app, ArcusConfiguration.getArcusEndpoint(app));
        // A fresh app has no directory for the document yet, and Files.write would throw without
        // it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sums the array lengths under every key; for example {"A":[x,y],"B":[z]} gives 3, and an
     * empty object gives 0.
     */
    private static int countAnalyzers(JSONObject supportedResources) throws Exception {
        int count = 0;
        for (Iterator<String> keys = supportedResources.keys(); keys.hasNext(); ) {
            count += supportedResources.getJSONArray(keys.next()).length();
        }
        return count;
    }

    @Test
    public void delayedJobsScheduleThePeriodicJobsFromTheDefaultConfig() throws Exception {
        // 3_600_000 ms is one hour, the minimum latency both delayed jobs get from the default
        // configuration.
        assertEquals(3_600_000L, scheduler.getPendingJob(DelayedAnalysisJobScheduler.JOB_ID).getMinLatencyMillis());
        assertEquals(3_600_000L, scheduler.getPendingJob(DelayedArcusSyncJobScheduler.JOB_ID).getMinLatencyMillis());

        // Running the delayed analysis job schedules job 23 as a daily periodic job that needs
        // both charging and an idle device.
        run(DelayedAnalysisJobScheduler.class, DelayedAnalysisJobScheduler.JOB_ID);
        final JobInfo analysis = scheduler.getPendingJob(PeriodicAnalysisAndUploadJob.JOB_ID);
        assertEquals(DAY, analysis.getIntervalMillis());
        assertTrue(analysis.isRequireCharging());
        assertTrue(analysis.isRequireDeviceIdle());

        run(DelayedArcusSyncJobScheduler.class, DelayedArcusSyncJobScheduler.JOB_ID);
        final JobInfo sync = scheduler.getPendingJob(ArcusConfigSyncJob.JOB_ID);
        assertEquals(DAY, sync.getIntervalMillis());
        // 300_000 ms is five minutes, the first retry delay, which grows exponentially on each
        // further failure.
        assertEquals(300_000L, sync.getInitialBackoffMillis());
        assertEquals(JobInfo.BACKOFF_POLICY_EXPONENTIAL, sync.getBackoffPolicy());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, sync.getNetworkType());
    }

    @Test
    public void noPeriodicAnalysisForAnUnsupportedMarketplace() throws Exception {
        // A marketplace id the app does not support: the delayed job then schedules no periodic
        // analysis at all.
        CustomerAttributeStore.attributes.put("PFM", "A2EUQ1WTGCTBG2");
        run(DelayedAnalysisJobScheduler.class, DelayedAnalysisJobScheduler.JOB_ID);
        assertNull(scheduler.getPendingJob(PeriodicAnalysisAndUploadJob.JOB_ID));
    }

    @Test
    public void uploadJobQueuesOneEventUploadThenIsThrottled() throws Exception {
        // The job does not ask for a retry even though NetworkLogAnalyzer failed; that failure
        // reaches the upload as an ANALYSIS_ERROR inference instead.
        assertFalse(run(PeriodicAnalysisAndUploadJob.class, PeriodicAnalysisAndUploadJob.JOB_ID).getIsRescheduleNeeded());
        final List<Host.Queued> queued = Host.queued(app);
        assertEquals(1, queued.size());
        assertEquals("d2cs.diode.proactive.na.prod", queued.get(0).topic);
        final JSONObject upload = queued.get(0).json;
        assertEquals(Host.ACCOUNT, upload.getString("directedId"));
        assertEquals("EVENT", upload.getString("triggerType"));
        // Every registered analyzer ran, each one's inferences under its name.
        assertEquals(Analyzers.getFactories(app).size(), countAnalyzers(upload.getJSONObject("supportedResources")));
        final JSONObject results = upload.getJSONObject("inferenceResults");
        assertEquals("SOFTWARE_UP_TO_DATE", results.getJSONArray("SoftwareUpdateAnalyzer").getJSONObject(0).getString("code"));
        assertEquals("ANALYSIS_ERROR", results.getJSONArray("NetworkLogAnalyzer").getJSONObject(0).getString("code"));

        // The run was recorded: a second run within the day uploads nothing.
        run(PeriodicAnalysisAndUploadJob.class, PeriodicAnalysisAndUploadJob.JOB_ID);
        // Still the one upload from the first run.
        assertEquals(1, Host.queued(app).size());
    }

    @Test
    public void uploadJobWithoutAccountUploadsNothing() throws Exception {
        // With no directed id, the job queues no upload.
        MAPAccountManager.directedId = null;
        run(PeriodicAnalysisAndUploadJob.class, PeriodicAnalysisAndUploadJob.JOB_ID);
        assertTrue(Host.queued(app).isEmpty());
    }

    @Test
    public void uploadRequestIdNeedsTheSerial() {
        // The serial lookup fails (e.g. no phone-state permission): no id is made up without it.
        ShadowBuild.setSerial(null);
        // createRequestId throws rather than returning an id when the serial is null.
        assertThrows(IllegalStateException.class, () -> Utilities.createRequestId(app));
    }

    @Test
    public void changedConfigReschedulesAnalysisAndDisablesAnalyzers() throws Exception {
        run(DelayedAnalysisJobScheduler.class, DelayedAnalysisJobScheduler.JOB_ID);
        // The test starts from the default configuration and changes only the analysis frequency,
        // to DAY / 2 = 43_200_000 ms, and the list of disabled analyzers.
        final JSONObject config = new JSONObject(ArcusConfiguration.DEFAULT_ARCUS_CONFIG);
        config.getJSONObject("periodicAnalysisConfig").put("frequencyInMillis", DAY / 2)
                .put("disabledAnalyzerIds", new JSONArray().put(NetworkLogAnalyzer.NAME));
        publishConfig(config);

        final ShadowJobService sync = run(ArcusConfigSyncJob.class, ArcusConfigSyncJob.JOB_ID);
        // The sync found the changed document and finished without asking for a retry.
        assertFalse(sync.getIsRescheduleNeeded());
        // The changed analysis config brings the delayed job back, which reschedules job 23.
        assertTrue(Host.waitFor(() -> scheduler.getPendingJob(DelayedAnalysisJobScheduler.JOB_ID) != null, 5_000));
        // A delayed job found pending here was newly scheduled by the sync, because run cancelled
        // the earlier one.
        run(DelayedAnalysisJobScheduler.class, DelayedAnalysisJobScheduler.JOB_ID);
        // Job 23 now runs every 12 hours instead of 24.
        assertEquals(DAY / 2, scheduler.getPendingJob(PeriodicAnalysisAndUploadJob.JOB_ID).getIntervalMillis());

        run(PeriodicAnalysisAndUploadJob.class, PeriodicAnalysisAndUploadJob.JOB_ID);
        // The queue holds only this run's upload, because the upload job has not run before in
        // this test.
        final JSONObject results = Host.queued(app).get(0).json.getJSONObject("inferenceResults");
        assertFalse(results.has(NetworkLogAnalyzer.NAME));
        assertTrue(results.has("SoftwareUpdateAnalyzer"));
    }

    @Test
    public void missingConfigAsksForRetryAndUnchangedOneJustFinishes() throws Exception {
        // No document has been published yet, so the sync fails and asks JobScheduler to retry it.
        final ShadowJobService missing = run(ArcusConfigSyncJob.class, ArcusConfigSyncJob.JOB_ID);
        assertTrue(missing.getIsRescheduleNeeded());

        // The failure recorded no run, so the next sync is not throttled: it finds the default.
        publishConfig(new JSONObject(ArcusConfiguration.DEFAULT_ARCUS_CONFIG));
        final ShadowJobService unchanged = run(ArcusConfigSyncJob.class, ArcusConfigSyncJob.JOB_ID);
        // A document equal to the cached configuration ends the job normally, with no retry, and
        // is only logged.
        assertTrue(unchanged.getIsJobFinished());
        assertFalse(unchanged.getIsRescheduleNeeded());
        assertTrue(ShadowLog.getLogsForTag(ArcusConfiguration.TAG).stream()
                .anyMatch(log -> log.msg.endsWith("configuration unmodified")));
    }
}
