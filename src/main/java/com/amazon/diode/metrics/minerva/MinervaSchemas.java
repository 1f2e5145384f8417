package com.amazon.diode.metrics.minerva;

/**
 * Minerva schemas
 *
 */
public final class MinervaSchemas {
    /**
     * Created eagerly and returned by getInstance. The constructor stays public, but the recorders
     * only read this instance.
     */
    public static final MinervaSchemas INSTANCE = new MinervaSchemas();
    /**
     * Public and mutable; recorders read the current value on every event.
     */
    public String analyzerSeverityCountSchema;
    public String analyzerInferenceCountSchema;
    public String analyzerExceptionCountSchema;
    public String analyzerCompletedSchema;
    public String simpleMetricSchema;
    public String generalExceptionSchema;

    /**
     * These defaults stay in effect until updateSchemas replaces them.
     */
    public MinervaSchemas() {
        analyzerSeverityCountSchema = "rcbh/2/02330410";
        analyzerInferenceCountSchema = "ajjz/2/02330410";
        analyzerExceptionCountSchema = "q8jh/2/02330410";
        analyzerCompletedSchema = "t7b2/2/02330410";
        simpleMetricSchema = "uqce/2/02330410";
        generalExceptionSchema = "7f0f/2/04330410";
    }

    /**
     * Retrieves singleton instance of @link MinervaSchemas
     *
     * @return Singleton instance
     */
    public static MinervaSchemas getInstance() {
        return INSTANCE;
    }

    /**
     * Updates the schemas; a null argument keeps the current schema
     *
     * @param analyzerSeverityCountSchema Analyzer severity schema
     * @param analyzerInferenceCountSchema Analyzer inference schema
     * @param analyzerExceptionCountSchema Analyzer exception count schema
     * @param analyzerCompletedSchema Analyzer completion schema
     * @param simpleMetricSchema Generic metric schema
     * @param generalExceptionSchema General exception schema
     */
    public void updateSchemas(final String analyzerSeverityCountSchema, final String analyzerInferenceCountSchema,
                              final String analyzerExceptionCountSchema, final String analyzerCompletedSchema,
                              final String simpleMetricSchema, final String generalExceptionSchema) {
        // A null argument keeps the current value, so only some schemas can be replaced. For
        // example, updateSchemas(null, null, null, null, "s", null) changes only
        // simpleMetricSchema. An empty string is not null and does replace the value.
        this.analyzerSeverityCountSchema =
                analyzerSeverityCountSchema == null ? this.analyzerSeverityCountSchema : analyzerSeverityCountSchema;
        this.analyzerInferenceCountSchema =
                analyzerInferenceCountSchema == null ? this.analyzerInferenceCountSchema : analyzerInferenceCountSchema;
        this.analyzerExceptionCountSchema =
                analyzerExceptionCountSchema == null ? this.analyzerExceptionCountSchema : analyzerExceptionCountSchema;
        this.analyzerCompletedSchema =
                analyzerCompletedSchema == null ? this.analyzerCompletedSchema : analyzerCompletedSchema;
        this.simpleMetricSchema =
                simpleMetricSchema == null ? this.simpleMetricSchema : simpleMetricSchema;
        this.generalExceptionSchema =
                generalExceptionSchema == null ? this.generalExceptionSchema : generalExceptionSchema;
    }
}
