/*
 * Runs a scheduled background pass that picks the enabled analyzers, runs them and uploads their
 * combined results as one JSON event. onStartJob sets up the shared metrics, throttler, job
 * parameters and a single-thread executor, then hands off to performJob on that thread. performJob
 * checks the throttle and the directed id, starts the orchestrator, filters on device support,
 * turns the cached config into analyzers to run, and starts analysis with an
 * AnalyzerResultSubscriber. That subscriber gathers inferences until completion and then calls
 * sendResultsAndFinish. Each path ends in finish, which needs jobParams and jobExecutor to have
 * been set by onStartJob.
 */
package com.amazon.diode.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.api.Registry;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.config.PeriodicAnalysisConfig;
import com.amazon.diode.response.AnalyzerResponse;
import com.amazon.diode.serializable.JsonSerializable;
import com.amazon.diode.utils.Utilities;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.Pair;
import com.amazon.reactive.ValueSubscriber;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proactive analysis service to run and send analyzer results
 */
public class PeriodicAnalysisAndUploadJob extends JobService {

    public static final String TAG = PeriodicAnalysisAndUploadJob.class.getCanonicalName();

    /**
     * Scheduler id shared with PeriodicJobsHandler, which uses it to check for, reschedule and
     * cancel this job.
     */
    public static final int JOB_ID = 23;

    /**
     * Preferences file name given to JobThrottleUtil for this job's throttle state.
     */
    public static final String PROACTIVE_ANALYSIS_SHARED_PREFERENCES = "proactive_analysis_preferences";

    /**
     * One day, or 86,400,000 ms; passed to the throttler as the minimum spacing between runs.
     */
    public static final long DEFAULT_JOB_REPEAT_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(1,TimeUnit.DAYS);

    /**
     * Kept from onStartJob so that finish can report completion for the right job.
     */
    public JobParameters jobParams;

    public MetricsRecorder metrics;

    public ExecutorService jobExecutor;

    public JobThrottleUtil jobThrottler;

    /**
     * Held so that onStopJob can cancel an analysis that is still running.
     */
    public ISubscription analyzerSubscription;

    /**
     * Ends the job without asking for a retry and shuts down the executor that onStartJob created.
     * It is reached on every success and failure path and on stop.
     */
    private void finish() {
        jobFinished(jobParams,false);
        ExecutorShutdownUtil.shutdown(jobExecutor,1,PeriodicAnalysisAndUploadJob.class.getSimpleName());
    }

    /**
     * Result of getAnalyzersToRun: a flat list of ids to analyze, plus the per-resource grouping
     * that is sent back with the response.
     */
    public static class PeriodicAnalyzersToRun {
        public final List<String> analyzerIds;
        public final Map<String, List<String>> resourceToAnalyzerMap;

        public PeriodicAnalyzersToRun(final List<String> analyzerIds, final Map<String, List<String>> resourceToAnalyzerMap) {
            this.analyzerIds = analyzerIds;
            this.resourceToAnalyzerMap = resourceToAnalyzerMap;
        }
    }

    /**
     * Gets set of valid enabled analyzers to run
     * @return the analyzer ids to run and the map of resources to their analyzer ids
     */
    private PeriodicAnalyzersToRun getAnalyzersToRun(PeriodicAnalysisConfig config) {
        final List<String> analyzersToRun = new ArrayList<>();
        final Map<String, List<String>> resourceToAnalyzerMap = new HashMap<>();
        final Map<String, List<AnalyzerInfo>> supportedAnalyzers = Registry.getInstance().getSupportedAnalyzerMap();
        for(Map.Entry<String, List<AnalyzerInfo>> entry : supportedAnalyzers.entrySet()) {
            final List<String> analyzerIds = new ArrayList<>();
            for (AnalyzerInfo analyzerInfo : entry.getValue()) {
                final String analyzerId = analyzerInfo.getName();
                if(!config.getDisabledAnalyzerIds().contains(analyzerId)) {
                    analyzerIds.add(analyzerId);
                    analyzersToRun.add(analyzerId);
                }
            }
            resourceToAnalyzerMap.put(entry.getKey(), analyzerIds);
        }
        return new PeriodicAnalyzersToRun(analyzersToRun,resourceToAnalyzerMap);
    }

    /**
     * Builds the periodic JobInfo under JOB_ID. A null config falls back to daily runs that need
     * both charging and an idle device.
     */
    public static JobInfo getJobParam(final Context context, final PeriodicAnalysisConfig config) {
        final JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, PeriodicAnalysisAndUploadJob.class));
        if (config != null) {
            builder.setRequiresCharging(config.isRequiresCharging()) // default is false
                    .setRequiresDeviceIdle(config.isRequiresDeviceIdle()) // default is false
                    .setPeriodic(config.getFrequencyInMillis());
        } else {
            // Default build
            builder.setRequiresCharging(true) // default is false
                    .setRequiresDeviceIdle(true) // default is false
                    .setPeriodic(TimeUnit.DAYS.toMillis(1));
        }
        return builder.build();
    }

    /**
     * Collects the analyzer inferences and sends them once the analysis completes.
     */
    public class AnalyzerResultSubscriber implements ISubscriber<Pair<String, InferenceDetails>>{

        public final List<Pair<String, InferenceDetails>> inferences;

        public final Map<String, List<String>> resourceToAnalyzerMap;

        /**
         * The map is stored as passed and later reported as the supported resources.
         */
        public AnalyzerResultSubscriber(final Map<String, List<String>> supportedResourceToAnalyzerIds) {
            if (supportedResourceToAnalyzerIds == null) {
                throw new IllegalArgumentException("supportedResourceToAnalyzerIds is null");
            }

            this.inferences = new ArrayList<>();
            this.resourceToAnalyzerMap = supportedResourceToAnalyzerIds;
        }

        @Override
        public void onCompleted() {
            metrics.recordCount(TAG, "ProactiveAnalysisCompletedSuccesfully");
            sendResultsAndFinish(this.resourceToAnalyzerMap, this.inferences);
        }

        @Override
        public void onError(Exception e) {
            logFailureAndFinish(e, "ProactiveAnalysisCompletedWithException");
        }

        @Override
        public void onNext(ISubscription subscription, final Pair<String, InferenceDetails> pair) {
            this.inferences.add(pair);
        }
    }

    /**
     * Logs, counts the event under the given name and ends the job.
     */
    private void logFailureAndFinish(final Exception e, final String eventName) {
        Log.e(TAG, eventName, e);

        metrics.recordCount(TAG, eventName);

        finish();
        return;
    }

    /**
     * After analyzer results are gotten from managers, organize the results and send it over as
     * an AnalyzerResponse event
     * @param resourceStringsPerAnalyzer the map of resources and corresponding analyzers that were used
     * @param inferences the analyzer inferences gotten
     */
    public void sendResultsAndFinish(final Map<String, List<String>> resourceStringsPerAnalyzer,
                                     final List<Pair<String, InferenceDetails>> inferences) {
        final Context context = getApplicationContext();

        // Groups inferences by the pair's first value while keeping arrival order. For example,
        // (a,d1),(b,d2),(a,d3) gives a to [d1,d3] and b to [d2]. An empty list still produces and
        // sends a response with no results.
        Map<String, List<InferenceDetails>> inferenceDetailsMap = new HashMap<>();

        for (Pair<String, InferenceDetails> inference : inferences) {
            List<InferenceDetails> existingDetails = inferenceDetailsMap.get(inference.first());
            List<InferenceDetails> details = (existingDetails == null ? new ArrayList<InferenceDetails>(): existingDetails);
            details.add(inference.second());
            inferenceDetailsMap.put(inference.first(), details);
        }

        // The requestId comes from a new call to Utilities.createRequestId on each upload.
        final JsonSerializable response = AnalyzerResponse.builder()
                .requestId(Utilities.createRequestId(context))
                .deviceTypeId(Utilities.getDeviceTypeId(context))
                .supportedResources(resourceStringsPerAnalyzer)
                .triggerType(AnalyzerTriggerType.EVENT)
                .inferenceResults(inferenceDetailsMap)
                .directedId(Utilities.getDirectedId(context))
                .dsn(Utilities.getDeviceSerialNumber(context))
                .build();
        try {
            String analysisResponseJSON = response.toJson();

            Log.i(TAG, "Proactive result sent");
            byte[] analysisResultBytes = analysisResponseJSON.getBytes(StandardCharsets.UTF_8);

            // Send analyzer result event and end current workflow.
            Orchestrator.getInstance().getMessenger().sendEvent(analysisResultBytes);

            // The run is recorded only after a successful send, so a failed or skipped run does
            // not reset the throttle window.
            jobThrottler.recordRun();

            metrics.recordCount(TAG, "ProactiveAnalysisUploadedSuccessfully");
            finish();
            return;
        } catch (JsonProcessingException jpe) {
            Log.e(TAG, "JsonProcessingException while serializing AnalyzerResponse ", jpe);
            logFailureAndFinish(jpe, "ErrorJsonProcessingException");
            return;
        }
    }

    public ExecutorService getJobExecutor() {
        return jobExecutor;
    }

    /**
     * Runs on the job executor thread. Every early exit calls finish so the scheduler is not left
     * waiting on a job that onStartJob reported as ongoing.
     */
    private void performJob() {

        if(!jobThrottler.canRun()) {
            finish();
            return;
        }

        final Context context = getApplicationContext();

        // if directedId is empty, nothing to send to analyzer api, then there's no point of making the call
        if(Utilities.getDirectedId(context).isEmpty()) {
            finish();
            return;
        }
        // Start the orchestrator, then pick the analyzers to run from the cached arcus config
        analyzerSubscription = Orchestrator.getInstance().start(context)
                .filter(new IPublisher.Predicate<JSONObject>() {
                    @Override
                    public boolean test(final JSONObject arcusCachedConfig) {
                        boolean result = Utilities.isDiodeSupported(context, arcusCachedConfig);
                        if(!result) {
                            // Ends the job here because a rejected config never reaches the map or
                            // subscriber below.
                            finish();
                        }
                        return result;
                    }
                })
                .map(new IPublisher.Func<JSONObject, PeriodicAnalyzersToRun>() {
            @Override
            public PeriodicAnalyzersToRun apply(final JSONObject arcusCachedConfig) {
                try {
                    Log.i(TAG, "Periodic run ...");

                    // A missing or malformed periodicAnalysisConfig section throws JSONException.
                    // It is counted and rethrown unchecked, so no analyzers are chosen from that
                    // config.
                    final PeriodicAnalysisConfig config = PeriodicAnalysisConfig.fromJson(arcusCachedConfig.getJSONObject("periodicAnalysisConfig").toString());
                    return getAnalyzersToRun(config);
                } catch (final JSONException e) {
                    Log.e(TAG, "Cached arcus config does not have valid periodicAnalysisConfig."
                            + e.getLocalizedMessage());
                    metrics.recordCount(TAG, "ErrorNoPeriodicConfigInArcus");
                    throw new RuntimeException(e);
                }
            }
        }).subscribe(new ValueSubscriber<PeriodicAnalyzersToRun>() {
            @Override
            public void onError(final Exception e) {
                logFailureAndFinish(e, "ProactiveAnalysisCompletedWithException");
                return;
            }

            @Override
            public void onNext(final ISubscription subscription, final PeriodicAnalyzersToRun analyzers) {
                // Starts a second, nested analysis stream with an empty extra-parameter map. Its
                // AnalyzerResultSubscriber, not this subscriber, finishes the job on a successful
                // upload.
                Orchestrator.getInstance().analyze(getApplicationContext(),
                        analyzers.analyzerIds, AnalyzerTriggerType.EVENT,
                        new HashMap<>())
                        .subscribe(new AnalyzerResultSubscriber(analyzers.resourceToAnalyzerMap));
                // final result send happens in the above subscriber
            }
        });
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Fresh helpers are built on each start, because finish shuts down the previous executor.
        metrics = new MetricsRecorder(getApplicationContext());
        jobThrottler = new JobThrottleUtil(getApplicationContext(),PROACTIVE_ANALYSIS_SHARED_PREFERENCES,JOB_ID,DEFAULT_JOB_REPEAT_INTERVAL_MILLIS);
        jobParams = params;
        jobExecutor = Executors.newSingleThreadExecutor();
        jobExecutor.submit(new Runnable() {
            @Override
            public void run() {
                performJob();
            }
        });
        // Returning true tells the scheduler that work continues on another thread until
        // jobFinished is called in finish.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // May still be null if the job is stopped before performJob has started the orchestrator.
        if(analyzerSubscription != null) {
            analyzerSubscription.cancel();
        }
        finish();
        // Returning true asks the scheduler to reschedule this interrupted run.
        return true;
    }
}
