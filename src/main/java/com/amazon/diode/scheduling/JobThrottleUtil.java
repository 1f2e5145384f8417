/*
 * Throttles a scheduled job by comparing its last completion time, kept in private shared
 * preferences, with its repeat interval. The interval comes from the scheduler's pending job with
 * the same id, or from a default when none matches. A job calls canRun before doing work and
 * recordRun after it succeeds. Static helpers also schedule the two one-shot delayed jobs that set
 * up periodic analysis and config sync, each only when no job with that id is already pending.
 */
package com.amazon.diode.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class JobThrottleUtil {
    public static final String TAG = JobThrottleUtil.class.getCanonicalName();
    /**
     * An absent key reads as -1, which means no run has been recorded.
     */
    public static final String KEY_JOB_LAST_COMPLETE_TIME_MS = "job_last_complete_time_ms";

    public final Context context;
    public final String sharedPrefName;
    public final long jobId;
    public final long defaultJobFrequencyMillis;

    /**
     * @param context a running context
     * @param sharedPrefName never null
     * @param jobId a job id
     * @param defaultJobFrequencyMillis a default value if the job isn't schduled
     */
    public JobThrottleUtil(
            final Context context,
            final String sharedPrefName,
            final long jobId,
            final long defaultJobFrequencyMillis) {
        // Both checks fail fast, since every later preference and scheduler call uses these
        // values.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (sharedPrefName == null) {
            throw new IllegalArgumentException("sharedPrefName is null");
        }

        this.context = context;
        this.sharedPrefName = sharedPrefName;
        this.jobId = jobId;
        this.defaultJobFrequencyMillis = defaultJobFrequencyMillis;
    }

    /**
     * Disallows the job from running more often than every 85% of the specified job schedule.
     * This allows job time for jitter, initial delay, and other slightly longer than expected runs.
     * If we cannot find the specified job, the default job frequency is used.
     * @return true if the job can run, false if it should not
     */
    public boolean canRun() {
        final long delta;
        final long jobRepeatIntervalMS = getJobRepeatIntervalMS();
        long lastCompletedTime = getJobLastCompleteTimeMS();
        delta = System.currentTimeMillis() - lastCompletedTime;


        // we cannot have negative delta. Reset time if we see negative delta
        // as time shift could have occurred
        if (delta < 0) {
            // A last time in the future means the clock moved back, so storing -1 makes the check
            // treat the job as never run.
            lastCompletedTime = -1;
            setJobCompletionTimeMS(lastCompletedTime);
        }

        // Example: a 7-day interval is 604,800,000 ms, so a run is allowed once 514,080,000 ms
        // (about 5.95 days) have passed; a -1 last time always allows the run.
        return (lastCompletedTime == -1) || (delta >= jobRepeatIntervalMS * .85);
    }

    /**
     * Uses apply, so the write is asynchronous; the stored value is the wall-clock time of the
     * call.
     */
    public void recordRun() {
        getSharedPreferences().edit()
                .putLong(KEY_JOB_LAST_COMPLETE_TIME_MS, System.currentTimeMillis())
                .apply();
    }

    public static void delayedSchedulePeriodicAnalysis(
            final Context context, final long delay, final TimeUnit timeUnit) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Skipping when the job is already pending keeps repeated calls from resetting the delay.
        // Example: a delay of 10 with MINUTES gives a minimum latency of 600,000 ms.
        if (!isJobScheduled(context, DelayedAnalysisJobScheduler.JOB_ID)) {
            final JobScheduler jobScheduler =
                    (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            final ComponentName serviceName =
                    new ComponentName(context, DelayedAnalysisJobScheduler.class);

            final JobInfo jobInfo = new JobInfo.Builder(DelayedAnalysisJobScheduler.JOB_ID,
                    serviceName)
                    .setMinimumLatency(TimeUnit.MILLISECONDS.convert(delay, timeUnit))
                    .build();

            jobScheduler.schedule(jobInfo);
        }
    }

    public static void delayedSchedulePeriodicArcusSync(
            final Context context, final long delay, final TimeUnit timeUnit) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Follows the same pattern as the analysis helper, here for the config-sync setup job.
        if (!isJobScheduled(context, DelayedArcusSyncJobScheduler.JOB_ID)) {
            final JobScheduler jobScheduler =
                    (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            final ComponentName serviceName =
                    new ComponentName(context, DelayedArcusSyncJobScheduler.class);
            final JobInfo jobInfo = new JobInfo.Builder(DelayedArcusSyncJobScheduler.JOB_ID,
                    serviceName)
                    .setMinimumLatency(TimeUnit.MILLISECONDS.convert(delay, timeUnit))
                    .build();

            jobScheduler.schedule(jobInfo);
        }
    }

    private long getJobLastCompleteTimeMS() {
        return getSharedPreferences().getLong(KEY_JOB_LAST_COMPLETE_TIME_MS, -1);
    }

    private long getJobRepeatIntervalMS() {
        long jobRepeatIntervalMS = -1;
        final JobScheduler scheduler =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final List<JobInfo> jobs = scheduler.getAllPendingJobs();

        // The first pending job whose id matches gives the interval; the long jobId is compared
        // with the int id.
        for(final JobInfo j : jobs) {
            if (j.getId() == this.jobId) {
                jobRepeatIntervalMS = j.getIntervalMillis();
                break;
            }
        }

        // A value of -1 here means no pending job matched, so the default frequency applies.
        if (jobRepeatIntervalMS == -1) {
            jobRepeatIntervalMS = defaultJobFrequencyMillis;
        }

        return jobRepeatIntervalMS;
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    }

    public static boolean isJobScheduled(
            final Context context, final int jobId) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        final JobScheduler scheduler =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final List<JobInfo> jobs = scheduler.getAllPendingJobs();

        // Scans all of this app's pending jobs and returns true on the first id match.
        for(final JobInfo j : jobs) {
            if (j.getId() == jobId) {
                return true;
            }
        }

        return false;
    }

    private void setJobCompletionTimeMS(final long timeMS) {
        getSharedPreferences().edit().putLong(KEY_JOB_LAST_COMPLETE_TIME_MS, timeMS).apply();
    }
}
