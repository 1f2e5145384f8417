package com.amazon.diode.metrics.minerva;

/**
 * Minerva metric recorders
 *
 */
public interface MinervaMetricsRecorder {
    /**
     * Record an Analyzer's name and its time elapsed in processing
     *
     * @param analyzerName name of the Analyzer
     * @param timeElapsed time it took for the Analyzer to process
     */
    void recordAnalyzerCompletion(final String analyzerName, final double timeElapsed);

    /**
     * Record some Analyzer exception's occurrence
     *
     * @param analyzerName name of the Analyzer
     * @param exceptionName exception name
     */
    void recordAnalyzerError(final String analyzerName, final String exceptionName);

    /**
     * Record what the Analyzer has concluded to be the case
     * @param analyzerName name of the Analyzer
     * @param inference string representation of the inference determined
     */
    void recordAnalyzerInferenceCount(final String analyzerName, final String inference);

    /**
     * Record the severity of the Analyzer's diagnosis
     *
     * @param analyzerName name of the Analyzer
     * @param severity human-readable severity level
     */
    void recordAnalyzerSeverityCount(final String analyzerName, final String severity);

    /**
     * Record name of a metric and add the number of times and time elapsed to it
     *
     * @param metricName name of the metric
     * @param numTimes number of times this metric is executed
     * @param timeElapsed time this metric is executed
     */
    void recordCountAndTime(final String metricName, final Integer numTimes, final Double timeElapsed);

    /**
     * Record an exception's name and add to it the number of times it has occurred
     *
     * @param metricName name of metric
     * @param exceptionName exception name
     */
    void recordExceptionCount(final String metricName, final String exceptionName);
}
