package com.amazon.diode.analyzer;

import android.content.Context;
import android.util.Log;

import com.amazon.diode.aggregator.Aggregator;
import com.amazon.diode.api.Analyzer;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.store.ElementStore;
import com.amazon.diode.store.ElementStoreProvider;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.PublisherImpl;
import com.amazon.reactive.ValueSubscriber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An abstract base class for implementing an {@see Analyzer} which uses an {@see Aggregator}
 * reading data from an {@see ElementStore}.
 */
public abstract class EventStoreAggregatorAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = EventStoreAggregatorAnalyzer.class.getName();

    public final String topic;
    public final String metricPrefix;
    public final Context context;
    public final Aggregator<String> aggregator;
    public final IPublisher.Predicate<InferenceDetails> allowInference;

    /**
     * Every argument is required. A null one fails construction with IllegalArgumentException.
     */
    public EventStoreAggregatorAnalyzer(Context context, String topic, String metricPrefix,
                                 Aggregator<String> aggregator,
                                 IPublisher.Predicate<InferenceDetails> allowInference) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (topic == null) {
            throw new IllegalArgumentException("topic is null");
        }

        if (metricPrefix == null) {
            throw new IllegalArgumentException("metricPrefix is null");
        }

        if (aggregator == null) {
            throw new IllegalArgumentException("aggregator is null");
        }

        if (allowInference == null) {
            throw new IllegalArgumentException("allowInference is null");
        }

        this.topic = topic;
        this.context = context;
        this.aggregator = aggregator;
        this.metricPrefix = metricPrefix;
        this.allowInference = allowInference;
    }

    @Override
    public IPublisher<InferenceDetails> analyze(AnalyzerTriggerType triggerType,
                                                Map<String, List<String>> parametersMap) {
        return new PublisherImpl<InferenceDetails>()
                .withProvider(this);
    }

    /**
     * Reassigned at the start of every provide call. The catch block and processEventStore use
     * whichever recorder the field currently holds.
     */
    public DiodeMetricsRecorder metrics;

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        // The store is fully processed before any inference is read. The filter runs over all
        // inferences before the first onNext, so a throwing predicate emits nothing and goes to
        // onError.
        try {
            metrics = new DiodeMetricsRecorder(context, getInfo());

            processEventStore();

            // It would be better to use an Rx "filter" thing here but for now this is
            // fine too.
            final List<InferenceDetails> inferences = new ArrayList<>();
            for (final InferenceDetails inference : aggregator.getInferences()) {
                if (allowInference.test(inference)) {
                    inferences.add(inference);
                }
            }

            // Push all the output inferences to the final subscriber.
            for (InferenceDetails inference : inferences) {
                subscriber.onNext(getSubscription(), inference);
                metrics.recordValue(inference);
            }

            subscriber.onCompleted();
            metrics.recordCompletion();
        } catch (Exception e) {
            Log.e(TAG, new StringBuilder("Error running ").append(getInfo().getName()).toString(), e);
            subscriber.onError(e);
            metrics.recordError(e);
        }
    }

    /**
     * Processes the entire {@see ElementStore} supplied using the aggregator and records
     * metrics about the processed events.
     */
    private void processEventStore() throws Exception {
        // Local variables wouldn't work because the variable has to be final, and we
        // have to do it this way because of the exception threaded back through an outer variable.
        final int[] eventsProcessed = new int[1];
        final Exception[] exceptionPtr = new Exception[1];

        ElementStore store = ElementStoreProvider.getEventStoreForClient(topic, context);

        // Get the current number of events in the store
        final int numEventsAtStart = store.size();
        Log.i(TAG, new StringBuilder("Processing events from ")
                .append(topic).append(" EventStore. size: ")
                .append(numEventsAtStart)
                .toString());

        // If this analyzer's own subscription is cancelled, polling stops at the next event.
        // Skipped events show up as the size mismatch below, not as an error.
        store.pollAll().subscribe(new ValueSubscriber<byte[]>() {
            @Override
            public void onNext(ISubscription subscription, byte[] data) {
                try {
                    // keeps the IOException handler valid for the compiler
                    if (false) {
                        throw (IOException) null;
                    }
                    if (EventStoreAggregatorAnalyzer.this.getSubscription().isCancelled()) {
                        subscription.cancel();
                    } else {
                        // Stored bytes are decoded as UTF-8 before reaching the aggregator. Only
                        // events the aggregator accepts are counted.
                        String serialized = new String(data, StandardCharsets.UTF_8);
                        aggregator.process(serialized);
                        eventsProcessed[0]++;
                    }
                } catch (IOException e) {
                    exceptionPtr[0] = e;
                }
            }

            @Override
            public void onError(Exception exception) {
                exceptionPtr[0] = exception;
            }
        });

        if (exceptionPtr[0] != null) {
            // This is where we want to be tolerant of errors. There isn't a lot we can do
            // particularly if we fail while we process all the events.
            if (eventsProcessed[0] <= numEventsAtStart / 2) {
                // Integer division sets the tolerance. With 10 events at start, a failure after 5
                // processed is rethrown, while after 6 it is only logged and counted. With 0 or 1
                // at start, a failure before any event is processed is always rethrown.
                throw exceptionPtr[0];
            }
            // probably the least interesting thing, but something to record
            Log.e(TAG,
                    new StringBuilder("Exception with over half of events processed for analyzer ")
                            .append(getInfo().getName())
                            .toString(), exceptionPtr[0]);
            // The metric name includes the exception's toString, so each distinct message becomes
            // its own counter.
            metrics.recordCount(TAG, new StringBuilder("ExceptionWithOverHalfEventsProcessed").
                    append(getInfo().getName()).append(".")
                    .append(exceptionPtr[0]).toString());
        }

        // The count can differ from the starting size after cancellation or a tolerated error.
        // This is logged and counted, never thrown.
        if (eventsProcessed[0] != numEventsAtStart) {
            Log.w(TAG, new StringBuilder("Initial ")
                    .append(topic)
                    .append(" store size was ")
                    .append(numEventsAtStart)
                    .append(" but processed ")
                    .append(eventsProcessed[0]).append("events")
                    .toString());
            metrics.recordCount(TAG, "StoreSizeVsProcessedCountMismatch");
        }

        // Record the number of processed events
        metrics.recordCount(TAG,
                new StringBuilder().append(metricPrefix)
                        .append("EventsProcessed").toString(),
                eventsProcessed[0]);
    }

    /**
     * Keeps every inference, so nothing the aggregator yields is dropped by the shown subclasses
     * that pass it.
     */
    public static final IPublisher.Predicate<InferenceDetails> ALLOW_ALL_INFERENCES =
            new IPublisher.Predicate<InferenceDetails>() {
                @Override
                public boolean test(InferenceDetails details) {
                    return true;
                }
            };
}
