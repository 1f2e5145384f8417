package com.amazon.diode.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Log;

import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.config.ArcusSyncConfig;
import com.amazon.diode.model.config.PeriodicAnalysisConfig;
import com.amazon.diode.utils.Utilities;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for scheduling and canceling {@link PeriodicAnalysisAndUploadJob}
 * and {@link ArcusConfigSyncJob}.
 *
 * The schedule periodic job methods have the following behaviours -
 *
 * <ul>
 * <li>First Job to be scheduled after a configuration update will be scheduled with initial delay
 * enabled</li>

 * <li>Re-schedule job calls have no initial delay set, this preventing delaying a newly scheduled
 * job.</li>

 * <li>If an update periodic analysis job is not triggered, the old job is still scheduled.</li>
 * </ul>
 */
public class PeriodicJobsHandler {
    /**
     * Log tag and metric namespace for this handler.
     */
    public static final String TAG = PeriodicJobsHandler.class.getCanonicalName();

    /**
     * The initial delay for the initial jobs
     */
    public final static  long JOB_DELAY_MINUTES = 60;

    public final Context context;
    public final MetricsRecorder metrics;

    public final JobScheduler jobScheduler;

    /**
     * Constructs a new instance of {@link PeriodicJobsHandler}
     * @param context The {@link Context} to be used, should not be {@code null}
     */
    public PeriodicJobsHandler(final Context context) {
	    if (context == null) {
	        throw new IllegalArgumentException("context is null");
	    }
	    this.context = context;
	    metrics = new MetricsRecorder(context);
	    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

    /**
     * Schedules the periodic jobs that are not scheduled yet or whose configuration has changed
     * @param arcusConfig The arcus configuration to be checked
     * @throws IllegalArgumentException If the {@code arcusConfig} is {@code null}
     */
    public void checkAndSchedulePeriodicJobs(final JSONObject arcusConfig) {
        if (arcusConfig == null) {
            throw new IllegalArgumentException("config is null");
        }

        if (!JobThrottleUtil.isJobScheduled(context, PeriodicAnalysisAndUploadJob.JOB_ID) || hasAnalysisJobConfigChanged(arcusConfig)) {
            JobThrottleUtil.delayedSchedulePeriodicAnalysis(context, JOB_DELAY_MINUTES, TimeUnit.MINUTES);
        }

        if (!JobThrottleUtil.isJobScheduled(context, ArcusConfigSyncJob.JOB_ID) || hasArcusSyncJobConfigChanged(arcusConfig)) {
            JobThrottleUtil.delayedSchedulePeriodicArcusSync(context, JOB_DELAY_MINUTES, TimeUnit.MINUTES);
        }
    }

    /**
     * Schedules analysis job
     * @param arcusConfig The arcus configuration to be used, should not be {@code null}
     * @throws IllegalArgumentException If the {@code arcusConfig} is {@code null}
     */
    public synchronized void schedulePeriodicAnalysis(final JSONObject arcusConfig) {
        if (arcusConfig == null) {
            throw new IllegalArgumentException("config is null");
        }

        final PeriodicAnalysisConfig periodicConfig;
        try {
            periodicConfig = PeriodicAnalysisConfig.fromJson(arcusConfig.getJSONObject("periodicAnalysisConfig").toString());
            final String pfm = Utilities.getPfm(context);
            if (!periodicConfig.supportsPfm(pfm)) {
                return;
            }
        } catch (final Exception e) {
            // Arcus config is bad, don't schedule job with default config, don't know what to do.
            final String message = "Invalid periodic sync config " + e.getMessage();
            Log.e(TAG, message);
            metrics.recordCountAndTime(TAG, "RescheduleErrorInvalidPeriodicSyncConfig");
            return;
        }
        // Uses JOB_ID, so this replaces any pending analysis job.
        jobScheduler.schedule(PeriodicAnalysisAndUploadJob.getJobParam(context, periodicConfig));
    }

    /**
     * Cancels the analysis job
     */
    public synchronized void cancelPeriodicAnalysis() {
        // Cancels only by JOB_ID; does nothing when no such job is pending.
        jobScheduler.cancel(PeriodicAnalysisAndUploadJob.JOB_ID);
    }

    /**
     * Schedules periodic Arcus sync
     * @param arcusConfig The arcus configuration to be used
     * @throws IllegalArgumentException If the {@code arcusConfig} is {@code null}
     */
    public void schedulePeriodicConfigSyncJob(final JSONObject arcusConfig) {
        if (arcusConfig == null) {
            throw new IllegalArgumentException("config is null");
        }

        final ArcusSyncConfig syncConfig;
        try {
            // A missing arcusSyncConfig key throws JSONException and is handled by the catch
            // below.
            syncConfig = ArcusSyncConfig.fromJson(arcusConfig.getJSONObject("arcusSyncConfig").toString());
        } catch (final Exception e) {
            // Arcus config is bad, don't schedule job with default config, don't know what to do.
            final String message = "Invalid arcus sync config " + e.getMessage();
            Log.e(TAG, message);
            metrics.recordCountAndTime(TAG, "RescheduleErrorInvalidArcusSyncConfig");
            return;
        }
        // Reached only when arcusSyncConfig parsed successfully.
        jobScheduler.schedule(ArcusConfigSyncJob.getJobParam(context, syncConfig));
    }

    /**
     * Checks if arcus config for periodic analysis has changed
     * @param arcusConfig The arcus configuration to be checked
     */
    private boolean hasAnalysisJobConfigChanged(final JSONObject arcusConfig) {
        try {
            final List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            for (final JobInfo job : jobs) {
                if (job.getId() == PeriodicAnalysisAndUploadJob.JOB_ID) {
                    final PeriodicAnalysisConfig analysisConfig = PeriodicAnalysisConfig.fromJson(
                            arcusConfig.getJSONObject("periodicAnalysisConfig").toString());
                    final JobInfo newJobInfo = PeriodicAnalysisAndUploadJob.getJobParam(context, analysisConfig);
                    return !areJobsEqual(newJobInfo, job);
                }
            }
        } catch (final JSONException e) {
            final String message = "Invalid periodic arcus config " + e.getMessage();
            Log.e(TAG, message);
            metrics.recordCount(TAG, "InvalidPeriodicSyncConfig");
        }
        return false;
    }

    /**
     * Checks if arcus config for arcus sync job has changed
     * @param arcusConfig The arcus configuration to be checked
     */
    private boolean hasArcusSyncJobConfigChanged(final JSONObject arcusConfig) {
        // Same rules as hasAnalysisJobConfigChanged, applied to ArcusConfigSyncJob.JOB_ID and the
        // arcusSyncConfig section.
        try {
            final List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            for (final JobInfo job : jobs) {
                if (job.getId() == ArcusConfigSyncJob.JOB_ID) {
                    final ArcusSyncConfig arcusSyncConfig = ArcusSyncConfig.fromJson(
                            arcusConfig.getJSONObject("arcusSyncConfig").toString());
                    final JobInfo newJobInfo = ArcusConfigSyncJob.getJobParam(context, arcusSyncConfig);

                    return !areJobsEqual(newJobInfo, job);
                }
            }
        } catch (final JSONException e) {
            final String message = "Invalid arcus sync config " + e.getMessage();
            Log.e(TAG, message);
            metrics.recordCount(TAG, "InvalidArcusSyncConfig");
        }
        return false;
    }

    /**
     * Delegates to JobInfo.equals on j1; j1 must not be null.
     */
    public boolean areJobsEqual(final JobInfo j1, final JobInfo j2) {
        return j1.equals(j2);
    }
}
