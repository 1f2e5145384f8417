package com.amazon.diode.api;

import android.content.Context;
import android.util.Log;

import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.config.GlobalAnalysisConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Holds a registry of factories for {@link Analyzer}.
 * Analyzer can be obtained using a unique identifier.
 * This class is thread safe.
 */
public final class Registry {
    public static final String TAG = Registry.class.getName();
    public static final Registry INSTANCE = new Registry();
    /**
     * Keyed by analyzer name. Read or write it only while holding the static locks below.
     */
    public final Map<String, AnalyzerFactory> enabledFactories = new HashMap<>();
    /**
     * The locks are static but guard the single instance's map. They allow many concurrent readers
     * or one writer.
     */
    public final static ReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
    public final static Lock READ_LOCK = READ_WRITE_LOCK.readLock();
    public final static Lock WRITE_LOCK = READ_WRITE_LOCK.writeLock();

    public static Registry getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a copy so callers can iterate after the lock is released, even while the registry
     * changes.
     */
    private List<AnalyzerFactory> getAnalyzerFactories() {
        try {
            READ_LOCK.lock();
            return new ArrayList<>(enabledFactories.values());
        } finally {
            READ_LOCK.unlock();
        }
    }

    /**
     * Create an {@link Analyzer} by a unique identifier.
     *
     * @param analyzerId         A non-null identifier for the analyzer to create.
     * @param applicationContext The application context for the device.
     * @return An {@link Analyzer} fulfilling this identifier. May be null if an analyzer with this identifier does not exist in the registry.
     */
    public Analyzer createAnalyzer(final String analyzerId, final Context applicationContext) {
        if (analyzerId == null) {
            throw new IllegalArgumentException("identifier is null");
        }
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        try {
            READ_LOCK.lock();
            final AnalyzerFactory factory = enabledFactories.get(analyzerId);
            // The factory's create runs under the read lock, so a slow create holds off
            // registerAnalyzers and removeAllAnalyzers until it finishes.
            return factory != null ? factory.create(applicationContext) : null;
        } finally {
            READ_LOCK.unlock();
        }
    }

    /**
     * Returns the factories enabled in the registry.
     */
    public Collection<AnalyzerFactory> getFactories() {
        // A new list each call. Adding to or removing from it does not change the registry.
        List<AnalyzerFactory> factories = new ArrayList<>();
        for (AnalyzerFactory factory : getAnalyzerFactories()) {
            factories.add(factory);
        }
        return factories;
    }

    /**
     * Return info about all active analyzers.
     *
     * @return A non-null collection containing the info for all registered analyzers.
     */
    public Collection<AnalyzerInfo> getRegisteredAnalyzers() {
        List<AnalyzerInfo> analyzerInfos = new ArrayList<>();
        for (AnalyzerFactory factory : getAnalyzerFactories()) {
            analyzerInfos.add(factory.getInfo());
        }
        return analyzerInfos;
    }

    /**
     * When starting the orchastrator, load the analyzer factories
     * into registry per arcus config.
     *
     * @param applicationContext A non-null object containing the application context
     * parameter.
     * @param arcusConfig A non-null object containing the arcus device configuration.
     *
     */
    public void loadAnalyzers(Context applicationContext, JSONObject arcusConfig, List<AnalyzerFactory> registeredFactories) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        if (arcusConfig == null) {
            throw new IllegalArgumentException("arcusConfig is null");
        }
        if (registeredFactories == null) {
            throw new IllegalArgumentException("registeredFactories is null");
        }
        MetricsRecorder metricsRecorder = new MetricsRecorder(applicationContext);
        List<String> disabledAnalyzers = new ArrayList<>();
        try {
            // If globalAnalysisConfig is missing or malformed, the disabled list stays empty and
            // every given factory is registered.
            GlobalAnalysisConfig globalAnalysisConfig = GlobalAnalysisConfig.fromJson(
                    String.valueOf(arcusConfig.getJSONObject("globalAnalysisConfig")));
            disabledAnalyzers = globalAnalysisConfig.getDisabledAnalyzers();
        } catch (Exception e) {
            Log.e(TAG, "Invalid arcus analyzer config. All stock analyzers will be available.", e);
            metricsRecorder.recordCountAndTime(TAG, "InvalidGlobalSyncConfig");
        }
        // Entries already in the map are not cleared first. An analyzer disabled by a later config
        // stays enabled until removeAllAnalyzers runs.
        registerAnalyzers(registeredFactories, disabledAnalyzers);
    }

    /**
     * Registers the given factories, skipping those disabled via arcus config.
     *
     * @param registeredFactories A non-null list of registered analyzers.
     * @param disabledViaArcus A non-null list of analyzer names disabled via arcus config.
     */
    public void registerAnalyzers(List<AnalyzerFactory> registeredFactories, List<String> disabledViaArcus) {
        if (registeredFactories == null) {
            throw new IllegalArgumentException("registeredFactories is null");
        }
        if (disabledViaArcus == null) {
            throw new IllegalArgumentException("disabledViaArcus is null");
        }
        try {
            WRITE_LOCK.lock();
            for (AnalyzerFactory item : registeredFactories) {
                AnalyzerInfo analyzerInfo = item.getInfo();
                // Disabled names are matched exactly, including case.
                if (!disabledViaArcus.contains(analyzerInfo.getName())) {
                    // If two factories share a name, the one later in the list replaces the
                    // earlier one.
                    enabledFactories.put(item.getInfo().getName(), item);
                }
            }
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * After this, createAnalyzer returns null for every id until factories are registered again.
     */
    public void removeAllAnalyzers() {
        try {
            WRITE_LOCK.lock();
            enabledFactories.clear();
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Returns registered enabled analyzer factories keyed by resource. Info of all
     * registered analyzer is returned.
     */
    public Map<String, List<AnalyzerInfo>> getSupportedAnalyzerMap() {
        return getSupportedAnalyzerMap(Collections.<String>emptyList());
    }

    /**
     * Returns registered enabled analyzer factories keyed by resource after applying
     * given resource filter. Info of all registered analyzer whose resource matches
     * any of the given resources is returned.
     *
     * @param resourceFilter The list of resource names for which analyzer info is to
     * be returned. Analyzers for all resources are returned if resource filter is empty.
     */
    public Map<String, List<AnalyzerInfo>> getSupportedAnalyzerMap(List<String> resourceFilter) {
        if (resourceFilter == null) {
            throw new IllegalArgumentException("resourceFilter is null");
        }
        final Map<String, List<AnalyzerInfo>> analyzerMap = new HashMap<>();
        for (AnalyzerFactory factory : getAnalyzerFactories()) {
            final AnalyzerInfo analyzerInfo = factory.getInfo();
            // An empty filter keeps every analyzer. Otherwise only listed resources are kept; for
            // example, the filter ["wifi"] keeps only analyzers whose resource is "wifi".
            if (!resourceFilter.isEmpty() && !resourceFilter.contains(analyzerInfo.getResource())) {
                continue;
            }
            // Analyzers that share a resource are collected into one list under that resource's
            // key.
            List<AnalyzerInfo> supportedAnalyzers = analyzerMap.get(analyzerInfo.getResource());
            if (supportedAnalyzers == null) {
                supportedAnalyzers = new ArrayList<>();
                analyzerMap.put(analyzerInfo.getResource(), supportedAnalyzers);
            }
            supportedAnalyzers.add(analyzerInfo);
        }
        return analyzerMap;
    }
}
