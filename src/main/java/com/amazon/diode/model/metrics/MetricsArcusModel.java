/*
 * Takes the "minervaMetricSchemas" object out of an Arcus config, parses it into a
 * MinervaMetricSchemasConfig and passes its six schema strings to the MinervaSchemas singleton in
 * one updateSchemas call. A null config throws, but any failure during lookup, parsing or the
 * update is only logged, so callers never see it.
 */
package com.amazon.diode.model.metrics;

import android.util.Log;

import com.amazon.diode.metrics.minerva.MinervaSchemas;

import org.json.JSONObject;

/**
 * Applies the Minerva metric schemas found under "minervaMetricSchemas" in an Arcus config.
 */
public final class MetricsArcusModel {

  public static final String TAG = MetricsArcusModel.class.getCanonicalName();

  public static void processArcusMessage(final JSONObject arcusConfig) {
    if (arcusConfig == null) {
      throw new IllegalArgumentException("arcusConfig is null");
    }
    try {
      final MinervaMetricSchemasConfig metricSchemasConfig = MinervaMetricSchemasConfig.fromJson(
              String.valueOf(arcusConfig.getJSONObject("minervaMetricSchemas")));
      MinervaSchemas.getInstance().updateSchemas(metricSchemasConfig.getAnalyzerSeverityCountSchema(),
              metricSchemasConfig.getAnalyzerInferenceCountSchema(),
              metricSchemasConfig.getAnalyzerExceptionCountSchema(),
              metricSchemasConfig.getAnalyzerCompletedSchema(),
              metricSchemasConfig.getSimpleMetricSchema(),
              metricSchemasConfig.getGeneralExceptionSchema());
    } catch (Exception e) {
      Log.e(TAG, "Invalid Minerva schema config.", e);
    }
  }
}
