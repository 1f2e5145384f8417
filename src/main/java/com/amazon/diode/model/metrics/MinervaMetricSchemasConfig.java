/*
 * Immutable holder for six metric schema strings, filled by Jackson from JSON through a nested
 * builder. fromJson delegates to JsonSerializable, and Jackson then creates a builder, calls the
 * builder method named after each JSON key, and finally calls build() to reach the private
 * constructor. Keys missing from the JSON leave their fields null, and unknown keys are ignored.
 */
package com.amazon.diode.model.metrics;

import com.amazon.diode.model.config.IConfig;
import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * This routes Jackson through the builder, which is what lets the constructor stay private while
 * still deserializing.
 */
@JsonDeserialize(builder = MinervaMetricSchemasConfig.MinervaMetricSchemasConfigBuilder.class)
public final class MinervaMetricSchemasConfig extends JsonSerializable implements IConfig {
  /**
   * Each schema string is stored exactly as read, with no validation, so any of the six may be
   * null.
   */
  public final String analyzerSeverityCountSchema;
  public final String analyzerInferenceCountSchema;
  public final String analyzerExceptionCountSchema;
  public final String analyzerCompletedSchema;
  public final String simpleMetricSchema;
  public final String generalExceptionSchema;

  /**
   * Reached only through build(), which passes values in this order; since all six are Strings,
   * swapping two arguments would still compile and attach a schema to the wrong field.
   */
  private MinervaMetricSchemasConfig(final String analyzerSeverityCountSchema,
                                     final String analyzerInferenceCountSchema,
                                     final String analyzerExceptionCountSchema,
                                     final String analyzerCompletedSchema,
                                     final String simpleMetricSchema,
                                     final String generalExceptionSchema) {
    this.analyzerSeverityCountSchema = analyzerSeverityCountSchema;
    this.analyzerInferenceCountSchema = analyzerInferenceCountSchema;
    this.analyzerExceptionCountSchema = analyzerExceptionCountSchema;
    this.analyzerCompletedSchema = analyzerCompletedSchema;
    this.simpleMetricSchema = simpleMetricSchema;
    this.generalExceptionSchema = generalExceptionSchema;
  }

  public String getAnalyzerSeverityCountSchema() {
    return analyzerSeverityCountSchema;
  }

  public String getAnalyzerInferenceCountSchema() {
    return analyzerInferenceCountSchema;
  }

  public String getAnalyzerExceptionCountSchema() {
    return analyzerExceptionCountSchema;
  }

  public String getAnalyzerCompletedSchema() {
    return analyzerCompletedSchema;
  }

  public String getSimpleMetricSchema() {
    return simpleMetricSchema;
  }

  public String getGeneralExceptionSchema() {
    return generalExceptionSchema;
  }

  /**
   * Returns a fresh builder with every field null, for building instances in code rather than from
   * JSON.
   */
  public static MinervaMetricSchemasConfigBuilder builder() {
    return new MinervaMetricSchemasConfigBuilder();
  }

  /**
   * Null fields appear as the text "null" through string concatenation.
   */
  @Override
  public String toString() {
    return "MinervaMetricSchemas{"
            + "analyzerSeverityCountSchema="
            + getAnalyzerSeverityCountSchema()
            + ", "
            + "analyzerInferenceCountSchema="
            + getAnalyzerInferenceCountSchema()
            + ", "
            + "analyzerExceptionCountSchema="
            + getAnalyzerExceptionCountSchema()
            + ", "
            + "analyzerCompletedSchema="
            + getAnalyzerCompletedSchema()
            + ", "
            + "simpleMetricSchema="
            + getSimpleMetricSchema()
            + ", "
            + "generalExceptionSchema="
            + getGeneralExceptionSchema()
            + '}';
  }

  /**
   * Parses the config from the given JSON
   */
  public static MinervaMetricSchemasConfig fromJson(final String configJson) {
    // For example {"simpleMetricSchema":"s","extra":1} yields simpleMetricSchema "s", the other
    // five fields null, and "extra" dropped by the builder's ignoreUnknown setting.
    return JsonSerializable.fromJson(configJson, MinervaMetricSchemasConfig.class);
  }

  /**
   * ignoreUnknown lets extra keys pass without failing the parse, and the empty prefix makes each
   * JSON key match a builder method of the same name, e.g. "analyzerCompletedSchema" maps to
   * analyzerCompletedSchema(String).
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPOJOBuilder(withPrefix = "")
  public static final class MinervaMetricSchemasConfigBuilder {
    /**
     * Builder fields start null and each setter overwrites its field, so a repeated key keeps the
     * last value.
     */
    public String analyzerSeverityCountSchema;
    public String analyzerInferenceCountSchema;
    public String analyzerExceptionCountSchema;
    public String analyzerCompletedSchema;
    public String simpleMetricSchema;
    public String generalExceptionSchema;

    /**
     * Each setter returns this so calls can be chained before build().
     */
    public MinervaMetricSchemasConfigBuilder analyzerSeverityCountSchema(
            final String analyzerSeverityCountSchema) {
      this.analyzerSeverityCountSchema = analyzerSeverityCountSchema;
      return this;
    }

    public MinervaMetricSchemasConfigBuilder analyzerInferenceCountSchema(
            final String analyzerInferenceCountSchema) {
      this.analyzerInferenceCountSchema = analyzerInferenceCountSchema;
      return this;
    }

    public MinervaMetricSchemasConfigBuilder analyzerExceptionCountSchema(
            final String analyzerExceptionCountSchema) {
      this.analyzerExceptionCountSchema = analyzerExceptionCountSchema;
      return this;
    }

    public MinervaMetricSchemasConfigBuilder analyzerCompletedSchema(
            final String analyzerCompletedSchema) {
      this.analyzerCompletedSchema = analyzerCompletedSchema;
      return this;
    }

    public MinervaMetricSchemasConfigBuilder simpleMetricSchema(
            final String simpleMetricSchema) {
      this.simpleMetricSchema = simpleMetricSchema;
      return this;
    }

    public MinervaMetricSchemasConfigBuilder generalExceptionSchema(
            final String generalExceptionSchema) {
      this.generalExceptionSchema = generalExceptionSchema;
      return this;
    }

    /**
     * Copies the current field values into a new instance; the builder can be reused, and later
     * setter calls do not affect instances already built.
     */
    public MinervaMetricSchemasConfig build() {
      return new MinervaMetricSchemasConfig(analyzerSeverityCountSchema,
              analyzerInferenceCountSchema, analyzerExceptionCountSchema,
              analyzerCompletedSchema, simpleMetricSchema, generalExceptionSchema);
    }

  }
}
