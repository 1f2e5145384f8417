package com.amazon.diode.model.config;

import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Configuration for the analysis to be run periodically.<br>
 * The Periodic Analysis task can be configured to disable specific analyzer ids, and also to limit the overall
 * analysis to specified PFMs.<br>
 * The Supported PFMIds can either be a list of specific PFMs for which the analysis is to be performed, or it can be a
 * wildcard with "*" indicating that the analysis should be run on all PFMs. The frequency config is used to set how
 * often the analysis should be run. The requirement config is used to set conditions that should be met when checking
 * if analysis can be run.
 */
@JsonDeserialize(builder = PeriodicAnalysisConfig.PeriodicAnalysisConfigBuilder.class)
public final class PeriodicAnalysisConfig extends JsonSerializable implements IConfig {
    public static final long serialVersionUID = 1L;

    public final List<String> supportedPFMs;
    /**
     * Derived in the builder from supportedPFMs containing "*". When true, supportedPFMs is still
     * kept, but supportsPfm() and getSupportedPfmsAsString() no longer consult it.
     */
    public final boolean supportsAllPFMs;
    public final List<String> disabledAnalyzerIds;
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final long frequencyInMillis;
    public final boolean requiresBatteryNotLow;

    /**
     * Creates an periodic analysis configuration builder.
     *
     * @return builder
     */
    public static PeriodicAnalysisConfigBuilder builder() {
        return new PeriodicAnalysisConfigBuilder();
    }

    /**
     * Deserializes Json String to PeriodicAnalysisConfig objects.
     *
     * @param json Json object in String format.
     * @return object of {@link PeriodicAnalysisConfig} class.
     */
    public static PeriodicAnalysisConfig fromJson(final String json) {
        return fromJson(json, PeriodicAnalysisConfig.class);
    }


    public List<String> getDisabledAnalyzerIds() {
        return disabledAnalyzerIds;
    }

    public long getFrequencyInMillis() {
        return frequencyInMillis;
    }

    /**
     * Prints "*" whenever the wildcard is present, even if the list also names specific PFMs. For
     * example, ["*", "A1"] prints "*".
     */
    public String getSupportedPfmsAsString() {
        return supportsAllPFMs ? "*" : supportedPFMs.toString();
    }

    public boolean isRequiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }

    public boolean isRequiresCharging() {
        return requiresCharging;
    }

    public boolean isRequiresDeviceIdle() {
        return requiresDeviceIdle;
    }

    /**
     * Returns true if given PFM is supported.
     *
     * @param pfmId pfm id
     * @return true if supports PFM, false otherwise.
     */
    public boolean supportsPfm(final String pfmId) {
        // Short-circuits on the wildcard. Otherwise this is an exact List.contains match, so ids
        // that differ in case or spacing do not match.
        return supportsAllPFMs || supportedPFMs.contains(pfmId);
    }

    @Override
    public String toString() {
        return "PeriodicAnalysisConfig{" + "supportedPFMs=" + getSupportedPfmsAsString() + ", disabledAnalyzerIds="
                + disabledAnalyzerIds + ", requiresCharging=" + requiresCharging + ", requiresDeviceIdle="
                + requiresDeviceIdle + ", frequencyInMillis=" + frequencyInMillis + ", requiresBatteryNotLow="
                + requiresBatteryNotLow + '}';
    }

    private PeriodicAnalysisConfig(
            final boolean supportsAllPFMs, final List<String> supportedPFMs,
            final List<String> disabledAnalyzerIds,
            final boolean requiresCharging,
            final boolean requiresDeviceIdle,
            final long frequencyInMillis,
            final boolean requiresBatteryNotLow) {
        // Both lists are checked again here because the builder's public fields can be assigned
        // null directly. A null passed to disabledAnalyzerIds() is only rejected at this point,
        // when build() runs.
        if (supportedPFMs == null) {
            throw new IllegalArgumentException("supportedPFMs is null");
        }

        if (disabledAnalyzerIds == null) {
            throw new IllegalArgumentException("disabledAnalyzerIds is null");
        }

        this.supportsAllPFMs = supportsAllPFMs;
        this.supportedPFMs = supportedPFMs;
        this.disabledAnalyzerIds = disabledAnalyzerIds;
        this.requiresCharging = requiresCharging;
        this.requiresDeviceIdle = requiresDeviceIdle;
        this.frequencyInMillis = frequencyInMillis;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class PeriodicAnalysisConfigBuilder {
        /**
         * Compared with equals against each list element, so only the exact one-character string
         * enables all PFMs. " * " with spaces is treated as an ordinary id.
         */
        public static final String SUPPORT_ALL = "*";
        public boolean supportsAllPFMs;
        public List<String> supportedPFMs;
        public List<String> disabledAnalyzerIds;
        public boolean requiresCharging;
        public boolean requiresDeviceIdle;
        /**
         * Primitive fields default to false and 0 when the JSON omits them. In that case all
         * requirements are off and the frequency is 0.
         */
        public long frequencyInMillis;
        public boolean requiresBatteryNotLow;

        /**
         * These defaults leave supportsAllPFMs false with an empty list, so a config built without
         * supportedPFMs supports no PFM at all.
         */
        public PeriodicAnalysisConfigBuilder() {
            this.supportedPFMs = Collections.emptyList();
            this.disabledAnalyzerIds = Collections.emptyList();
        }

        /**
         * Sets the Analyzer Ids to be disabled.
         *
         * @param disabledAnalyzerIds the list of analyzer ids to disable.
         * @return builder
         */
        public PeriodicAnalysisConfigBuilder disabledAnalyzerIds(final List<String> disabledAnalyzerIds) {
            this.disabledAnalyzerIds = disabledAnalyzerIds;
            return this;
        }

        /**
         * Sets the frequency, in milli-seconds, for the periodic analysis to run. For example, for running every week,
         * we can use a value of 7*24*60*60*1000.
         *
         * <p>e.g:
         * "frequencyInMillis": 604800000
         *
         * @param frequencyInMillis Frequency in milli-seconds.
         * @return builder
         */
        public PeriodicAnalysisConfigBuilder frequencyInMillis(final long frequencyInMillis) {
            // Stored as given with no range check, so 0 or a negative value is accepted.
            this.frequencyInMillis = frequencyInMillis;
            return this;
        }

        /**
         * Sets the requirement for specifying if battery level should be not-low for running the analysis.
         *
         * <p>e.g:
         * "requiresBatteryNotLow": true
         *
         * @param requiresBatteryNotLow Bool
         * @return builder
         */
        public PeriodicAnalysisConfigBuilder requiresBatteryNotLow(final boolean requiresBatteryNotLow) {
            this.requiresBatteryNotLow = requiresBatteryNotLow;
            return this;
        }

        /**
         * Sets the requirement for specifying if device should be charging for running the analysis.
         *
         * <p>e.g:
         * "requiresCharging" : true
         *
         * @param requiresCharging Bool
         * @return builder
         */
        public PeriodicAnalysisConfigBuilder requiresCharging(final boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        /**
         * Sets the requirement for specifying if device should be idle for running the analysis.
         *
         * <p>e.g:
         * "requiresDeviceIdle" : true
         *
         * @param requiresDeviceIdle Bool
         * @return builder
         */
        public PeriodicAnalysisConfigBuilder requiresDeviceIdle(final boolean requiresDeviceIdle) {
            this.requiresDeviceIdle = requiresDeviceIdle;
            return this;
        }

        /**
         * Supported PFM's.
         * This should be specified as a list of PFMIds for which the analysis should run.
         * A single value is accepted as a one-element list.
         * <p>
         * <b>Note:</b> If a " * " is specified here, then all PFMs are supported.
         *
         * @param supportedPFMs The PFMids for whom this analysis should run.
         * @return builder
         */
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        public PeriodicAnalysisConfigBuilder supportedPFMs(final List<String> supportedPFMs) {
            // With ACCEPT_SINGLE_VALUE_AS_ARRAY, "supportedPFMs": "*" arrives here as ["*"], which
            // sets supportsAllPFMs true. A null argument throws NullPointerException at
            // contains(), so a JSON null fails deserialization.
            this.supportedPFMs = supportedPFMs;
            // The flag is recomputed from the new list on every call, so the last call wins.
            this.supportsAllPFMs = supportedPFMs.contains(SUPPORT_ALL);
            return this;
        }

        /**
         * Creates a periodic analysis configuration.
         *
         * @return configuration
         */
        public PeriodicAnalysisConfig build() {
            // supportsAllPFMs is passed as stored. Assigning the public supportedPFMs field
            // directly leaves the flag unchanged.
            return new PeriodicAnalysisConfig(supportsAllPFMs, supportedPFMs, disabledAnalyzerIds, requiresCharging,
                    requiresDeviceIdle, frequencyInMillis, requiresBatteryNotLow);
        }

    }
}
