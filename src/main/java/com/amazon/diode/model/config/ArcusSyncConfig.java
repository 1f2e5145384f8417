package com.amazon.diode.model.config;

import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Configuration for the intervals and durations used when syncing with Arcus.
 */
@JsonDeserialize(builder = ArcusSyncConfig.ArcusSyncConfigBuilder.class)
public final class ArcusSyncConfig extends JsonSerializable implements IConfig {
    public static final long serialVersionUID = 1L;

    public final long configSyncOnRetryIntervalMillis;
    public final long configSyncRepeatIntervalMillis;
    public final long syncMaxDurationMillis;

    /**
     * Creates an Arcus Sync configuration builder.
     *
     * @return builder.
     */
    public static ArcusSyncConfigBuilder builder() {
        return new ArcusSyncConfigBuilder();
    }

    /**
     * Deserializes Json String to ArcusSyncConfig objects.
     *
     * @param json Json object in String format.
     * @return object of {@link ArcusSyncConfig} class.
     */
    public static ArcusSyncConfig fromJson(final String json) {
        // Delegates to the JsonSerializable helper, which goes through the builder named in
        // @JsonDeserialize.
        return fromJson(json, ArcusSyncConfig.class);
    }

    public long getConfigSyncOnRetryIntervalMillis() {
        return configSyncOnRetryIntervalMillis;
    }

    public long getConfigSyncRepeatIntervalMillis() {
        return configSyncRepeatIntervalMillis;
    }

    public long getSyncMaxDurationMillis() {
        return syncMaxDurationMillis;
    }

    @Override
    public String toString() {
        return "ArcusSyncConfig{" + "configSyncOnRetryIntervalMillis=" + configSyncOnRetryIntervalMillis
                + ", configSyncRepeatIntervalMillis=" + configSyncRepeatIntervalMillis + ", syncMaxDurationMillis="
                + syncMaxDurationMillis + '}';
    }

    private ArcusSyncConfig(final long configSyncOnRetryIntervalMillis,
            final long configSyncRepeatIntervalMillis,
            final long syncMaxDurationMillis) {
        this.configSyncOnRetryIntervalMillis = configSyncOnRetryIntervalMillis;
        this.configSyncRepeatIntervalMillis = configSyncRepeatIntervalMillis;
        this.syncMaxDurationMillis = syncMaxDurationMillis;
    }

    /**
     * withPrefix "" maps each JSON key to the builder method of the same name, e.g.
     * "syncMaxDurationMillis": 30000 calls syncMaxDurationMillis(30000). Unknown keys are skipped
     * rather than failing deserialization, so a misspelled key is silently ignored.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class ArcusSyncConfigBuilder {
        /**
         * No defaults are set. A key missing from the JSON leaves its primitive at 0, and build()
         * passes that 0 through.
         */
        public long configSyncOnRetryIntervalMillis;
        public long configSyncRepeatIntervalMillis;
        public long syncMaxDurationMillis;

        /**
         * Creates an Arcus Sync configuration.
         *
         * @return configuration
         */
        public ArcusSyncConfig build() {
            // Any long is accepted here, including 0 or a negative value.
            return new ArcusSyncConfig(configSyncOnRetryIntervalMillis, configSyncRepeatIntervalMillis,
                    syncMaxDurationMillis);
        }

        /**
         * The retry interval in milli-seconds to be used when synchronizing configuration in case of a failure.
         *
         * @param configSyncOnRetryIntervalMillis The retry interval in milli-seconds.
         * @return builder
         */
        public ArcusSyncConfigBuilder configSyncOnRetryIntervalMillis(final long configSyncOnRetryIntervalMillis) {
            this.configSyncOnRetryIntervalMillis = configSyncOnRetryIntervalMillis;
            return this;
        }

        /**
         * The interval in milli-seconds between requests to synchronize configuration.
         *
         * @param configSyncRepeatIntervalMillis The interval in milli-seconds between requests to synchronize
         * configuration.
         * @return builder
         */
        public ArcusSyncConfigBuilder configSyncRepeatIntervalMillis(final long configSyncRepeatIntervalMillis) {
            this.configSyncRepeatIntervalMillis = configSyncRepeatIntervalMillis;
            return this;
        }

        /**
         * The maximum duration permitted for a single synchronization operation.
         *
         * @param syncMaxDurationMillis The maximum duration permitted for a single synchronization operation.
         * @return builder
         */
        public ArcusSyncConfigBuilder syncMaxDurationMillis(final long syncMaxDurationMillis) {
            this.syncMaxDurationMillis = syncMaxDurationMillis;
            return this;
        }

        @Override
        public String toString() {
            return "ArcusSyncConfigBuilder{" + "configSyncOnRetryIntervalMillis=" + configSyncOnRetryIntervalMillis
                    + ", configSyncRepeatIntervalMillis=" + configSyncRepeatIntervalMillis
                    + ", syncMaxDurationMillis=" + syncMaxDurationMillis + '}';
        }
    }
}
