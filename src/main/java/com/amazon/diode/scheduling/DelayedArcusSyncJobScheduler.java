/*
 * One-shot job that starts after the delay set in
 * JobThrottleUtil.delayedSchedulePeriodicArcusSync. Each cached configuration value goes to
 * PeriodicJobsHandler, which schedules the periodic config sync job from it.
 */
package com.amazon.diode.scheduling;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.ValueSubscriber;

import org.json.JSONObject;

/**
 * Reads the cached configuration and schedules the periodic arcus sync
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class DelayedArcusSyncJobScheduler extends JobService {
    public static final String TAG = DelayedArcusSyncJobScheduler.class.getCanonicalName();

    public static final int JOB_ID = 25;

    @Override
    public boolean onStartJob(JobParameters params) {
        new ArcusConfiguration(this.getApplicationContext())
                .getCachedConfiguration().subscribe(new ValueSubscriber<JSONObject>() {
            @Override
            public void onNext(ISubscription subscription, JSONObject value) {
                new PeriodicJobsHandler(getApplicationContext()).schedulePeriodicConfigSyncJob(
                        value);
            }
        });

        // Returning false reports the job as finished right away, without waiting for the
        // subscription to deliver a value.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
