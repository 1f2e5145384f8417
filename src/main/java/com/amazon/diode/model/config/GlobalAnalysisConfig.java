package com.amazon.diode.model.config;

import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Global analysis configuration: the analyzers to be disabled, the device types that are not supported and the
 * start time offset used for selecting device logs.
 */
@JsonDeserialize(builder = GlobalAnalysisConfig.GlobalAnalysisConfigBuilder.class)
public final class GlobalAnalysisConfig extends JsonSerializable implements IConfig {

    /**
     * Instances come from the builder. Both lists default to empty and the offset to one day
     * unless the JSON sets them.
     */
    public final List<String> disabledAnalyzers;
    public final List<String> unSupportedDeviceTypes;
    public final long logAnalysisStartTimeOffset;

    /**
     * Creates an Global Analysis configuration builder.
     *
     * @return builder
     */
    public static GlobalAnalysisConfigBuilder builder() {
        return new GlobalAnalysisConfigBuilder();
    }

    /**
     * Deserializes Json String to GlobalAnalysisConfig objects.
     *
     * @param json Json object in String format.
     * @return object of {@link GlobalAnalysisConfig} class.
     */
    public static GlobalAnalysisConfig fromJson(final String json) {
        return fromJson(json, GlobalAnalysisConfig.class);
    }

    public List<String> getDisabledAnalyzers() {
        return disabledAnalyzers;
    }

    public long getLogAnalysisStartTimeOffset() {
        return logAnalysisStartTimeOffset;
    }

    public List<String> getUnSupportedDeviceTypes() {
        return unSupportedDeviceTypes;
    }

    @Override
    public String toString() {
        return "GlobalAnalysisConfig{" + "disabledAnalyzers=" + disabledAnalyzers + ", unSupportedDeviceTypes="
                + unSupportedDeviceTypes + ", logAnalysisStartTimeOffset=" + logAnalysisStartTimeOffset + '}';
    }

    private GlobalAnalysisConfig(
            final List<String> disabledAnalyzers,
            final List<String> unSupportedDeviceTypes,
            final long logAnalysisStartTimeOffset) {
        // Checked again here because the builder's fields are public and can be assigned null
        // without calling disabledAnalyzers(). Only this list is checked here;
        // unSupportedDeviceTypes is guarded only by its builder method.
        if (disabledAnalyzers == null) {
            throw new IllegalArgumentException("disabledAnalyzers is null");
        }
        this.disabledAnalyzers = disabledAnalyzers;
        this.unSupportedDeviceTypes = unSupportedDeviceTypes;
        this.logAnalysisStartTimeOffset = logAnalysisStartTimeOffset;
    }

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class GlobalAnalysisConfigBuilder {
        public List<String> disabledAnalyzers;
        public long logAnalysisStartTimeOffset;
        public List<String> unSupportedDeviceTypes;

        public GlobalAnalysisConfigBuilder() {
            this.disabledAnalyzers = Collections.emptyList();
            // The default offset is one day: TimeUnit.DAYS.toMillis(1) = 24 * 60 * 60 * 1000 =
            // 86,400,000 ms.
            this.logAnalysisStartTimeOffset = TimeUnit.DAYS.toMillis(1);
            this.unSupportedDeviceTypes = Collections.emptyList();
        }

        /**
         * Sets the analyzers to be disabled. This is a list of pfm ids.
         *
         * @param disabledAnalyzerList the list of pfm ids to disable; must not be null.
         * @return builder
         */
        public GlobalAnalysisConfigBuilder disabledAnalyzers(final List<String> disabledAnalyzerList) {
            // A JSON null for this key reaches this method as null, so deserialization fails with
            // this exception rather than storing null.
            if (disabledAnalyzerList == null) {
                throw new IllegalArgumentException("disabledAnalyzerList is null");
            }
            // The list is stored by reference, not copied, so later changes by the caller show
            // through the built config.
            this.disabledAnalyzers = disabledAnalyzerList;
            return this;
        }

        /**
         * Sets the start time offset to be used for selecting device logs ,
         * e.g., older logs need not be considered for analysis
         * if they were extracted before the offset duration
         *
         * @param offset milliseconds
         * @return builder
         */
        public GlobalAnalysisConfigBuilder logAnalysisStartTimeOffset(final long offset) {
            // Any long is accepted here, including 0 or a negative value.
            this.logAnalysisStartTimeOffset = offset;
            return this;
        }
        /**
         * Sets the unsupported device type.
         * This is a list of device types.
         *
         * @param unsupportDeviceTypeList the list of deviceTypes to disable analysis; must not be null.
         * @return builder
         */
        public GlobalAnalysisConfigBuilder unSupportedDeviceTypes(final List<String> unsupportDeviceTypeList) {
            if (unsupportDeviceTypeList == null) {
                throw new IllegalArgumentException("unSupportedDeviceTypeList is null");
            }
            // Stored by reference, as with disabledAnalyzers.
            this.unSupportedDeviceTypes = unsupportDeviceTypeList;
            return this;
        }

        /**
         * Creates an Global Analysis configuration.
         *
         * @return configuration
         */
        public GlobalAnalysisConfig build() {
            return new GlobalAnalysisConfig(this.disabledAnalyzers, this.unSupportedDeviceTypes,
                    this.logAnalysisStartTimeOffset);
        }
    }
}
