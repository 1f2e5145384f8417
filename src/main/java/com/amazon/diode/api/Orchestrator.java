package com.amazon.diode.api;

import android.content.Context;
import android.util.Log;

import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.scheduling.PeriodicJobsHandler;
import com.amazon.diode.utils.Utilities;
import com.amazon.reactive.FireAndForgetSubscriber;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.Merge;
import com.amazon.reactive.Pair;
import com.amazon.reactive.ValueSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Process-wide coordinator. setup stores the messenger and factories, start loads those factories
 * into Registry, and the analyze methods run whatever Registry has enabled.
 */
public final class Orchestrator {
    public static final String TAG = Orchestrator.class.getName();
    public static final Orchestrator INSTANCE = new Orchestrator();

    /**
     * Assigned by setup and handed to Registry by start. The list is stored as given, so changes
     * to it before start affect what gets loaded.
     */
    public List<AnalyzerFactory> registeredAnalyzerFactories;
    public Messenger messenger;

    /**
     * Gets the singleton instance on the orchestrator.
     *
     * @return an instance of the orchestrator
     */
    public static Orchestrator getInstance() {
        return INSTANCE;
    }

    /**
     * Perform analysis on each analyzer and return a combined publisher that will stream the
     * results.
     *
     * @return a publisher of multiplexed results containing the analyzer's name and details
     * @throws IllegalArgumentException if any parameter are null or if the specified analyzers are
     *                                  not found
     */
    public IPublisher<Pair<String, InferenceDetails>> analyze(Context applicationContext, List<String> analyzerIds, AnalyzerTriggerType triggerType, Map<String, List<String>> arguments) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        if (analyzerIds == null) {
            throw new IllegalArgumentException("analyzerIds is null");
        }
        if (triggerType == null) {
            throw new IllegalArgumentException("triggerType is null");
        }
        if (arguments == null) {
            throw new IllegalArgumentException("arguments is null");
        }
        List<IPublisher<InferenceDetails>> publisherList = new ArrayList<>();
        // Each id gets a new analyzer from its factory. If any id is unknown the method throws,
        // and no merged publisher is returned even if earlier ids were found.
        for (String analyzerId : analyzerIds) {
            Analyzer analyzer = Registry.getInstance().createAnalyzer(analyzerId, applicationContext);
            if (analyzer == null) {
                throw new IllegalArgumentException(String.format("Analyzer %s is unknown/unregistered", analyzerId));
            }
            publisherList.add(analyzer.analyze(triggerType, arguments));
        }

        // Pairs each result with the name of the subscription it came from, so callers can tell
        // the sources apart in the merged stream.
        return Merge.merge(new Merge.Adapter<InferenceDetails, Pair<String, InferenceDetails>>() {
            @Override
            public Pair<String, InferenceDetails> adapt(ISubscription subscription, InferenceDetails inferenceDetails) {
                return new Pair<>(subscription.getName(), inferenceDetails);
            }
        }, publisherList);
    }

    /**
     * Perform analysis asynchronously on each analyzer and return a combined publisher.
     * Each analyzer are scheduled to run on a separate thread.
     * Any callbacks of the returned publisher will be invoked on a worker thread, therefore developers should
     * make sure callbacks are non blocking.
     *
     * @return a publisher of multiplexed results containing the analyzer's name and details
     * @throws IllegalArgumentException if any parameter are null or if the specified analyzers are
     *                                  not found
     */
    public IPublisher<Pair<String, InferenceDetails>> analyzeConcurrently(Context applicationContext, List<String> analyzerIds, AnalyzerTriggerType triggerType, Map<String, List<String>> arguments) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        if (analyzerIds == null) {
            throw new IllegalArgumentException("analyzerIds is null");
        }
        if (triggerType == null) {
            throw new IllegalArgumentException("triggerType is null");
        }
        if (arguments == null) {
            throw new IllegalArgumentException("arguments is null");
        }
        List<IPublisher<InferenceDetails>> publisherList = new ArrayList<>();
        for (String analyzerId : analyzerIds) {
            Analyzer analyzer = Registry.getInstance().createAnalyzer(analyzerId, applicationContext);
            if (analyzer == null) {
                throw new IllegalArgumentException(String.format("Analyzer %s does is unknown/unregistered", analyzerId));
            }
            // Each analyzer publishes on its own executor of at most one thread, which ends when
            // the analyzer is done. Analyzers therefore deliver results in parallel, and
            // subscriber callbacks run on those worker threads.
            IPublisher<InferenceDetails> analysisPublisher = analyzer.analyze(triggerType, arguments).publishOn(
                    new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()));
            publisherList.add(analysisPublisher);
        }

        return Merge.merge(new Merge.Adapter<InferenceDetails, Pair<String, InferenceDetails>>() {
            @Override
            public Pair<String, InferenceDetails> adapt(ISubscription subscription, InferenceDetails inferenceDetails) {
                return new Pair<>(subscription.getName(), inferenceDetails);
            }
        }, publisherList);
    }

    /**
     * Gets the configured {@link Messenger} for the orchestrator.
     */
    public Messenger getMessenger() {
        return messenger;
    }

    /**
     * Sets up the orchestrator before it can send/return analysis events. This is to be called
     * before {@link Orchestrator#start(Context)}
     */
    public void setup(Context applicationContext, Messenger messenger, List<AnalyzerFactory> analyzerFactories) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (analyzerFactories == null) {
            throw new IllegalArgumentException("analyzerFactories is null");
        }
        // Both fields are set before the config lookup begins. start treats a non-null messenger as
        // proof that setup has run.
        this.registeredAnalyzerFactories = analyzerFactories;
        this.messenger = messenger;

        final PeriodicJobsHandler periodicJobsHandler = new PeriodicJobsHandler(applicationContext);
        // Periodic jobs are scheduled on a worker thread once the cached config arrives. setup
        // returns without waiting for that to happen.
        final ExecutorService configExecutor = Executors.newSingleThreadExecutor();
        new ArcusConfiguration(applicationContext).getCachedConfiguration()
                .publishOn(configExecutor)
                .subscribe(
                        new ValueSubscriber<JSONObject>() {
                            @Override
                            public void onNext(ISubscription subscription, JSONObject arcusConfig) {
                                periodicJobsHandler.checkAndSchedulePeriodicJobs(arcusConfig);
                            }

                            @Override
                            public void onError(Exception e) {
                                // A config failure only records a metric. setup has already
                                // returned, so periodic jobs simply stay unscheduled.
                                new MetricsRecorder(applicationContext).recordCount(TAG, "ArcusErrorPeriodicJobsNotStarted");
                            }
                        }
                );
        configExecutor.shutdown();
    }

    /**
     * Starts the orchestrator. This call is only required to be called when {@link
     * Orchestrator#setup(Context, Messenger, List)} definitively returns.
     *
     * @return Publisher to enable developer to chain events in case of success or error
     */
    public IPublisher<JSONObject> start(final Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }

        // A null messenger means setup never ran, which also means the factory list to load is
        // unset.
        if (getMessenger() == null) {
            throw new RuntimeException("Orchestrator.setup() needs to be called before starting the orchestrator");
        }

        // Account sync runs on its own thread, and start does not wait for it or look at its
        // outcome. The thread ends once the sync is done.
        final ExecutorService accountSyncExecutor = Executors.newSingleThreadExecutor();
        Utilities.syncAccountPFM(applicationContext)
                .publishOn(accountSyncExecutor)
                .subscribe(
                        new FireAndForgetSubscriber<>()
                );
        accountSyncExecutor.shutdown();

        // Analyzers are registered when the config value passes through this map step. The same
        // config is then handed on unchanged to the caller.
        return
                new ArcusConfiguration(applicationContext).getCachedConfiguration()
                .map(new IPublisher.Func<JSONObject, JSONObject>() {
                    @Override
                    public JSONObject apply(JSONObject arcusConfig) {
                        Log.i(TAG, "Starting orchestrator");
                        Registry.getInstance().loadAnalyzers(applicationContext, arcusConfig, registeredAnalyzerFactories);
                        return arcusConfig;
                    }
                });
    }
}
