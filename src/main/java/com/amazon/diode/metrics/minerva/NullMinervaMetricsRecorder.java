/*
 * Implements the recorder interface without sending any metrics. Each method writes one info-level
 * log line and returns, so callers can use it in place of the Minerva-backed recorder without
 * checks. No argument is validated here, unlike the implementation, which throws on null names.
 */
package com.amazon.diode.metrics.minerva;

import android.util.Log;

/**
 * Null implementation of MinervaMetricsRecorder interface for when Minerva is not available
 *
 */
public class NullMinervaMetricsRecorder implements MinervaMetricsRecorder {
    public static final String TAG = NullMinervaMetricsRecorder.class.getCanonicalName();

    @Override
    public void recordAnalyzerCompletion(final String analyzerName, final double timeElapsed) {
        // Only the analyzer name is logged, and the elapsed time is discarded.
        Log.i(TAG, "Minerva not available, ignoring analyzer completion metric for  " + analyzerName);
    }

    @Override
    public void recordAnalyzerError(final String analyzerName, final String exceptionName) {
        Log.i(TAG, "Minerva not available, ignoring analyzer error metric for " + analyzerName);
    }

    @Override
    public void recordAnalyzerInferenceCount(final String analyzerName, final String inference) {
        // Logs only the inference, not the analyzer name.
        Log.i(TAG, "Minerva not available, ignoring inference count for " + inference);
    }

    @Override
    public void recordAnalyzerSeverityCount(final String analyzerName, final String severity) {
        Log.i(TAG, "Minerva not available, ignoring severity " + severity + " for " + analyzerName);
    }

    @Override
    public void recordCountAndTime(final String metricName, final Integer numTimes, final Double timeElapsed) {
        // The count and time values are not logged, and both may be null here without error.
        Log.i(TAG, "Minerva not available, ignoring counter " + metricName);
    }

    @Override
    public void recordExceptionCount(final String metricName, final String exceptionName) {
        Log.i(TAG, "Minerva not available, ignoring metric " + metricName);
    }
}
