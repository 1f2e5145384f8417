/*
 * Persists small text events into per-client element stores on a background job. Callers use one
 * of the save overloads, which check their arguments, pack the topic, data and optional store
 * limits into an Intent, and enqueue it under one fixed job id. onHandleWork later unpacks these
 * extras and reads the cached configuration. Only when its eventsEnabled flag is true does
 * EventStoreSaver write the data as UTF-8 bytes to the store for that client. Failures are logged,
 * and several of them are also counted as metrics rather than thrown.
 */
package com.amazon.diode.events;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.store.ElementStore;
import com.amazon.diode.store.ElementStoreProvider;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.ValueSubscriber;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSaverService extends JobIntentService {
    public static final String TAG = EventSaverService.class.getName();
    public static final String INTENT_EXTRA_EVENT_TOPIC = "eventTopic";
    public static final String INTENT_EXTRA_EVENT_DATA = "eventData";
    public static final String INTENT_EXTRA_STORE_SIZE = "storeSize";
    public static final String INTENT_EXTRA_STORE_ELEM_COUNT = "elementCount";
    /**
     * This fixed id is shared by every enqueue for this service class, as JobIntentService expects
     * a single id per class.
     */
    public static final int JOB_ID = 41;
    /**
     * A missing or unreadable eventsEnabled key throws JSONException, which is treated the same as
     * disabled, so the event is skipped.
     */
    public static final IPublisher.Predicate<JSONObject> CHECK_EVENT_STORE_ENABLED = new IPublisher.Predicate<JSONObject>() {
        @Override
        public boolean test(JSONObject jsonObject) {
            try {
                if (jsonObject.getBoolean("eventsEnabled")) {
                    return true;
                } else {
                    Log.i(TAG, "Event store is disabled");
                    return false;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error retrieving event store config", e);
                return false;
            }
        }
    };

    public static final String ERROR_METRIC = "ErrorSavingEventToEventStore";

    public static void enqueueWork(Context context, Intent work) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (work == null) {
            throw new IllegalArgumentException("work is null");
        }

        enqueueWork(context, EventSaverService.class, JOB_ID, work);
    }

    /**
     * Holds one event's data, target client and store limits until the configuration arrives. The
     * configuration value itself is never read; its arrival alone triggers the write.
     */
    public class EventStoreSaver extends ValueSubscriber<JSONObject> {
        public final String eventStoreData;
        public final String eventClient;
        public final int maxSize;
        public final int numElements;

        public EventStoreSaver(final String eventStoreData,
                               final String eventClient,
                               final int maxSize,
                               final int numElements) {
            this.eventStoreData = eventStoreData;
            this.eventClient = eventClient;
            this.maxSize = maxSize;
            this.numElements = numElements;
        }

        @Override
        public void onNext(ISubscription iSubscription, JSONObject configuration) {
            try {
                // The client's store is obtained with this service as context and the limits from
                // the intent, and the data is appended as UTF-8 bytes.
                ElementStoreProvider.getEventStoreForClient(eventClient,
                        EventSaverService.this, maxSize, numElements)
                        .add(eventStoreData.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable e) {
                Log.e(TAG, "Error saving event to event store", e);
                new MetricsRecorder(EventSaverService.this).recordCount(TAG, ERROR_METRIC);
            }
        }

        @Override
        public void onError(Exception error) {
            Log.e(TAG, "Failed to get configuration to save event for client " + eventClient, error);
        }
    }

    @Override
    public void onHandleWork(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }

        // Defaults apply when the three-argument save() is used: 524288 bytes for store size, and
        // no element-count limit.
        int maxStoreSize = intent.getIntExtra(INTENT_EXTRA_STORE_SIZE, ElementStore.DEFAULT_MAX_ALLOWED_FILE_SIZE_BYTES);
        int maxElementCount = intent.getIntExtra(INTENT_EXTRA_STORE_ELEM_COUNT, ElementStore.DEFAULT_ELEMENT_COUNT);

        // The topic is checked before the data, so an intent lacking both records only
        // MissingEventTopicError.
        if(!intent.hasExtra(INTENT_EXTRA_EVENT_TOPIC)) {
            new MetricsRecorder(this).recordCount(TAG, "MissingEventTopicError");
            return;
        }

        String eventClient = intent.getStringExtra(INTENT_EXTRA_EVENT_TOPIC);

        Log.i(TAG, "Got external event for client " + eventClient);

        if (!intent.hasExtra(INTENT_EXTRA_EVENT_DATA)) {
            new MetricsRecorder(this).recordCount(TAG, "MissingEventDataError");
            return;
        }

        String eventStoreData = intent.getStringExtra(INTENT_EXTRA_EVENT_DATA);

        ArcusConfiguration arcusConfiguration = new ArcusConfiguration(this);

        // The enabled check runs as a filter ahead of the subscriber, so the write happens only
        // for configurations that the predicate accepts.
        arcusConfiguration.getCachedConfiguration().filter(CHECK_EVENT_STORE_ENABLED)
                .subscribe(new EventStoreSaver(eventStoreData, eventClient, maxStoreSize, maxElementCount));
    }

    /**
     * This overload leaves out the size extras, so onHandleWork falls back to the ElementStore
     * defaults. All three arguments must be non-null, or IllegalArgumentException is thrown before
     * anything is enqueued.
     */
    public static void save(Context context, String eventClient, String data) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (eventClient == null) {
            throw new IllegalArgumentException("topic is null");
        }

        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        Intent eventIntent = new Intent()
                .putExtra(EventSaverService.INTENT_EXTRA_EVENT_TOPIC, eventClient)
                .putExtra(EventSaverService.INTENT_EXTRA_EVENT_DATA, data);
        EventSaverService.enqueueWork(context, eventIntent);
    }

    /**
     * Works like the three-argument form but carries explicit store size and element count limits,
     * which replace the defaults for this one event only.
     */
    public static void save(Context context, String eventClient, String data,
                            int maxStoreSize, int maxElementCount) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (eventClient == null) {
            throw new IllegalArgumentException("topic is null");
        }

        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        Intent eventIntent = new Intent()
                .putExtra(EventSaverService.INTENT_EXTRA_EVENT_TOPIC, eventClient)
                .putExtra(EventSaverService.INTENT_EXTRA_EVENT_DATA, data)
                .putExtra(EventSaverService.INTENT_EXTRA_STORE_SIZE, maxStoreSize)
                .putExtra(EventSaverService.INTENT_EXTRA_STORE_ELEM_COUNT, maxElementCount);
        EventSaverService.enqueueWork(context, eventIntent);
    }
}
