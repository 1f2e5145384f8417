/*
 * One-shot job that starts after the delay set in JobThrottleUtil.delayedSchedulePeriodicAnalysis.
 * It hands each cached configuration value to PeriodicJobsHandler, which sets up the periodic
 * analysis.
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
 * Reads the cached configuration and schedules periodic analysis
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class DelayedAnalysisJobScheduler extends JobService {
    public static final String TAG = DelayedAnalysisJobScheduler.class.getCanonicalName();
    public static final int JOB_ID = 24;

    @Override
    public boolean onStartJob(JobParameters params) {
        new ArcusConfiguration(this.getApplicationContext())
                .getCachedConfiguration().subscribe(new ValueSubscriber<JSONObject>() {
            @Override
            public void onNext(ISubscription subscription, JSONObject value) {
                new PeriodicJobsHandler(getApplicationContext()).schedulePeriodicAnalysis(value);
            }
        });

        // False reports the job as finished at once, without waiting for the subscription to
        // deliver a value.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
