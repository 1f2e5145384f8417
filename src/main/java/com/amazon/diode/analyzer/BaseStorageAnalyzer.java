/*
 * Measures one storage location and publishes a single inference about how full or healthy it is,
 * or reports an error. analyze returns a publisher that uses this object as its provider. provide
 * loads default thresholds and overlays cached remote configuration on them. It then asks the
 * subclass for the state and path, reads block counts through StatFs, and emits one
 * InferenceDetails before completing, recording metrics at each step. Subclasses must supply
 * getStoragePath and may override getStorageState, which defaults to read-write.
 */
package com.amazon.diode.analyzer;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.PublisherImpl;
import com.amazon.reactive.ValueSubscriber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a skeleton of checks that determine statuses of a particular mounted directory.
 */
public abstract class BaseStorageAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = BaseStorageAnalyzer.class.getName();

    public final Context context;

    public BaseStorageAnalyzer(Context context) {
        this.context = context;
    }

    /* Threshold of space available before emitting a warning */
    public static final String STORAGE_WARNING_THRESHOLD_KEY_PCT = "storageWarningThresholdPct";
    /**
     * This is a percentage of total space, and it is compared with <=, so exactly 10% free already
     * warns.
     */
    public static final int DEFAULT_STORAGE_WARNING_THRESHOLD_PCT = 10; //10%

    /* Threshold of space available before emitting a critical */
    public static final String STORAGE_CRITICAL_THRESHOLD_KEY_MB = "storageCriticalThresholdMB";
    /**
     * This is multiplied by ONE_MB, which is a decimal megabyte, so the default of 100 means
     * 100,000,000 bytes free.
     */
    public static final int DEFAULT_STORAGE_CRITICAL_THRESHOLD_MB = 100; //~100MB

    /* Number of bytes in 1MB */
    public static final long ONE_MB = 1000_000;

    /**
     * Defines the state of a given storage medium.
     */
    public enum StorageState {
        READ_WRITE,
        READ_ONLY,
        BAD_FS,
        BAD_REMOVAL,
        NOT_AVAIL;
    }

    @Override
    public IPublisher<InferenceDetails> analyze(AnalyzerTriggerType triggerType, Map<String, List<String>> parametersMap) {
        return new PublisherImpl<InferenceDetails>()
                .withProvider(this);
    }

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        // The null check runs before configuration or metrics are touched, so a null subscriber
        // records nothing.
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }

        // The defaults must be put in first, because getConfiguration only replaces keys already
        // present in the map.
        Map<String, Integer> config = new HashMap<>();
        config.put(STORAGE_WARNING_THRESHOLD_KEY_PCT, DEFAULT_STORAGE_WARNING_THRESHOLD_PCT);
        config.put(STORAGE_CRITICAL_THRESHOLD_KEY_MB, DEFAULT_STORAGE_CRITICAL_THRESHOLD_MB);

        // The map is changed in place; the thresholds read below come from it after this call.
        getConfiguration(config);

        final DiodeMetricsRecorder metrics = new DiodeMetricsRecorder(context, getInfo());

        StorageState storageState = getStorageState();

        JSONObject result = new JSONObject();
        String code;
        Severity severity = Severity.INFO;

        switch (storageState) {
            case READ_ONLY:
                // read-only storage is measured like read-write storage; the metadata flags it
                // fall through
            case READ_WRITE:
                String storagePath = getStoragePath();

                // A null or empty path skips measuring and yields NO_STORAGE_MEDIUM at INFO with
                // metadata "{}".
                if (null != storagePath && storagePath.isEmpty() == false) {
                    long availableMemorySize = getAvailableMemorySize(storagePath);
                    long totalMemorySize = getTotalMemorySize(storagePath);

                    try {
                        result.put("TotalSpaceBytesLong", totalMemorySize);
                        // Used space is total minus available, so any blocks reserved from
                        // applications count as used.
                        result.put("UsedSpaceBytesLong", totalMemorySize - availableMemorySize);
                        result.put("ReadOnlyFS", (storageState == StorageState.READ_ONLY));

                        // Multiplying by 100 first and dividing by a double keeps the fraction.
                        // For example, 5,000,000,000 available of 64,000,000,000 total gives
                        // 7.8125.
                        double percentageAvailable = (100 * availableMemorySize) / (double)totalMemorySize;

                        // The absolute critical check wins over the percentage check. For example,
                        // 80,000,000 bytes free is under 100 × 1,000,000, so it is CRITICAL even
                        // on a small disk where that is over 10%. With 5e9 free of 64e9 it is not
                        // critical, and 7.8125 <= 10 gives WARNING.
                        if (availableMemorySize < (config.get(STORAGE_CRITICAL_THRESHOLD_KEY_MB) * ONE_MB)) {
                            code = "STORAGE_LEVEL_CRITICAL";
                            severity = Severity.CRITICAL;
                        } else if (Double.compare(percentageAvailable, config.get(STORAGE_WARNING_THRESHOLD_KEY_PCT)) <= 0) {
                            code = "STORAGE_LEVEL_WARNING";
                            severity = Severity.WARNING;
                        } else {
                            code = "STORAGE_LEVEL_OK";
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error composing metadata", e);
                        // After an error, the method returns without onNext or onCompleted, so the
                        // subscriber sees only the error.
                        subscriber.onError(e);

                        metrics.recordError(e);

                        return;
                    }
                } else {
                    // no usable storage medium path
                    code = "NO_STORAGE_MEDIUM";
                }
                break;
            case BAD_FS:
                // Medium exists but has no usable filesystem
                code = "STORAGE_MEDIA_NO_FS";
                severity = Severity.MAJOR;
                break;
            case BAD_REMOVAL:
                // removal of medium without unmounting
                code = "STORAGE_BAD_REMOVAL";
                severity = Severity.WARNING;
                break;
            case NOT_AVAIL:
                // storage not available
                code = "NO_STORAGE_MEDIUM";
                break;
            default:
                // Any value added to StorageState without a case here ends in this exception.
                throw new IllegalStateException("Unhandled storage state");
        }

        // Cases that never measure leave result empty, so their metadata is "{}".
        final InferenceDetails details = InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .metadata(result.toString())
                .severity(severity)
                .build();

        // The order is value, then its metric, then completion, then the completion metric.
        subscriber.onNext(getSubscription(), details);

        metrics.recordValue(details);

        subscriber.onCompleted();
        metrics.recordCompletion();
    }

    /**
     * @param storagePath the path for which the available space is desired
     * @return the memory available in bytes as a long
     */
    public long getAvailableMemorySize(String storagePath) {
        if (storagePath == null) {
            throw new IllegalArgumentException("storagePath is null");
        }

        // Each call builds its own StatFs. The available and total figures therefore come from two
        // separate reads and can drift slightly.
        StatFs stat = new StatFs(storagePath);
        long blockSize = stat.getBlockSizeLong();
        // Available blocks are those usable by applications. For example, 1,220,703 blocks × 4096
        // bytes gives 4,999,999,488 bytes.
        long availableBlocks = stat.getAvailableBlocksLong();

        return availableBlocks * blockSize;
    }

    /**
     * @param storagePath the path for which the total space is desired
     * @return the total memory in bytes as a long
     */
    public long getTotalMemorySize(String storagePath) {
        if (storagePath == null) {
            throw new IllegalArgumentException("storagePath is null");
        }

        StatFs stat = new StatFs(storagePath);
        long blockSize = stat.getBlockSizeLong();
        // Block count covers the whole filesystem, including blocks not available to applications.
        long totalBlocks = stat.getBlockCountLong();

        return totalBlocks * blockSize;
    }

    public Context getContext() {
        return context;
    }

    /**
     * @return the path to the storage medium
     */
    public abstract String getStoragePath();

    /**
     * @return the storage state of the underlying storage medium
     */
    public StorageState getStorageState() {
        // A subclass that does not override this is always measured as read-write.
        return StorageState.READ_WRITE;
    }

    public void getConfiguration(final Map<String, Integer> config) {
        ArcusConfiguration arcus = new ArcusConfiguration(context);
        arcus.getCachedConfiguration()
                .subscribe(new ValueSubscriber<JSONObject>() {
                    @Override
                    public void onNext(ISubscription subscription, JSONObject data) {
                        // Putting a new value under an existing key does not change the map's
                        // structure, so updating during this loop does not break the iteration.
                        for (Map.Entry<String, Integer> entry : config.entrySet()) {
                            String key = entry.getKey();

                            if (data.has(key)) {
                                try {
                                    // getInt throws when the value is not numeric. The error is
                                    // logged and that key keeps its default.
                                    config.put(key, data.getInt(key));
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error retrieving arcus configuration", ex);
                                }
                            }
                        }
                    }
                });
    }
}
