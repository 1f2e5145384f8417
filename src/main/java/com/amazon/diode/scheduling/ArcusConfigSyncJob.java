/*
 * Android job that periodically syncs remote configuration. getJobParam builds the periodic
 * schedule from an ArcusSyncConfig. onStartJob creates the metrics recorder, a throttle keyed on
 * this job's id and a single-thread executor, then runs performJob on that executor. performJob
 * skips the work when the throttle says too little time has passed; otherwise it subscribes to the
 * sync and ends the job from the subscriber callbacks, recording a run only on completion. Every
 * path ends in finish, which reports to the scheduler and shuts the executor down.
 */
package com.amazon.diode.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.config.ArcusSyncConfig;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ArcusConfigSyncJob extends JobService {

    public static final String TAG = ArcusConfigSyncJob.class.getCanonicalName();

    public static final int JOB_ID = 31;

    public static final long DEFAULT_SYNC_ON_RETRY_INTERVAL_MILLIS =
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    public static final long DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS =
            TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

    public MetricsRecorder metrics;
    public JobThrottleUtil jobThrottler;
    public JobParameters jobParams;
    public ExecutorService jobExecutor;
    public ISubscription arcusSubscription;
    public Configuration output;

    /**
     * Tells the scheduler the work is done, where true asks for a retry under the backoff policy,
     * then shuts the executor down with a one-second cool-down per stage. It needs jobParams and
     * jobExecutor, which onStartJob sets.
     */
    private void finish(final boolean reschedule) {
        jobFinished(jobParams, reschedule);
        ExecutorShutdownUtil.shutdown(jobExecutor, 1, ArcusConfigSyncJob.class.getSimpleName());
    }

    public static JobInfo getJobParam(final Context context, final ArcusSyncConfig config) {
        final ComponentName serviceName =
                new ComponentName(context, ArcusConfigSyncJob.class);

        // This uses the same job id as the throttle, so JobThrottleUtil finds this pending job and
        // reads its period. Retries back off exponentially from the retry interval, and any
        // network connection satisfies the constraint.
        return new JobInfo.Builder(ArcusConfigSyncJob.JOB_ID, serviceName)
                .setBackoffCriteria(getSyncOnRetryInterval(config),
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPeriodic(getSyncRepeatInterval(config))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
    }

    //Getters for SyncOn_Retry and SyncRepeat intervals
    public static long getSyncOnRetryInterval(final ArcusSyncConfig config) {
        // the default for sync on retry is once an hour
        long retryIntervalMillisec = DEFAULT_SYNC_ON_RETRY_INTERVAL_MILLIS;
        // Zero counts as unset: a null config or a 0 gives 3,600,000 ms, which is one hour.
        if (config != null && config.getConfigSyncOnRetryIntervalMillis() != 0) {
            retryIntervalMillisec = config.getConfigSyncOnRetryIntervalMillis();
        }
        return retryIntervalMillisec;
    }

    public static long getSyncRepeatInterval(final ArcusSyncConfig config) {
        // the default for repeat sync is once a week
        long syncRepeatIntervalMillis = DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS;
        // Zero or a null config falls back to 604,800,000 ms, which is seven days.
        if (config != null && config.getConfigSyncRepeatIntervalMillis() != 0) {
            syncRepeatIntervalMillis = config.getConfigSyncRepeatIntervalMillis();
        }
        return syncRepeatIntervalMillis;
    }

    private void performJob() {
        // Finishing without a reschedule keeps a throttled run from being retried through backoff.
        if (!jobThrottler.canRun()) {
            finish(false);
            return;
        }

        arcusSubscription = new ArcusConfiguration(getApplicationContext()).syncArcus()
                .subscribe(new ISubscriber<Configuration>() {
                    @Override
                    public void onCompleted() {
                        // Only a completed sync stores the run time, so failed syncs do not push
                        // back the next allowed run.
                        jobThrottler.recordRun();
                        finish(false);
                    }

                    @Override
                    public void onError(final Exception ex) {
                        metrics.recordCountAndTime(
                                TAG, "ArcusConfigSyncCompletedWithException");
                        // True asks the scheduler to retry this job using the exponential backoff
                        // set in getJobParam.
                        finish(true);
                    }

                    @Override
                    public void onNext(final ISubscription subscription, final Configuration output) {
                        final String message =
                                "Arcus sync received configuration: " + ((ConfigurationImpl) output).a;
                        // Keeps the latest emitted configuration for getOutput.
                        ArcusConfigSyncJob.this.output = output;
                    }
                });
    }

    public ExecutorService getJobExecutor() {
        return jobExecutor;
    }

    public Configuration getOutput() {
        return output;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        metrics = new MetricsRecorder(getApplicationContext());
        jobThrottler = new JobThrottleUtil(getApplicationContext(),
                "arcus_preferences", JOB_ID, DEFAULT_SYNC_REPEAT_INTERVAL_MILLIS);

        jobParams = jobParameters;
        jobExecutor = Executors.newSingleThreadExecutor();
        jobExecutor.submit(new Runnable() {
            @Override
            public void run() {
                performJob();
            }
        });

        // True tells the system the work goes on in the executor thread until finish calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (arcusSubscription != null) {
            arcusSubscription.cancel();
        }

        finish(false);

        // False asks the system not to reschedule this stopped run.
        return false;
    }
}
