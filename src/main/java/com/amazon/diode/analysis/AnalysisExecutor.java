package com.amazon.diode.analysis;

import android.content.Context;

import com.amazon.diode.command.AnalyzerCommand;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.response.AnalyzerResponse;
import com.amazon.reactive.IPublisher;

/**
 * Interface used to run some commands.
 */
public interface AnalysisExecutor {
    /**
     * Executes the Analysis and returns the result in a Publisher
     *
     * @param applicationContext Android {@link Context}
     * @param metrics {@link MetricsRecorder} used to log processing time and error cases
     * @param analyzerCommand Command describing how to run the analysis
     * @param rxTimestamp epoch timestamp in milliseconds when the corresponding command was received
     * @return IPublisher which will allow one to get the responses
     */
    IPublisher<AnalyzerResponse> execute(final Context applicationContext,
                                         final MetricsRecorder metrics,
                                         final AnalyzerCommand analyzerCommand,
                                         final long rxTimestamp);
}
