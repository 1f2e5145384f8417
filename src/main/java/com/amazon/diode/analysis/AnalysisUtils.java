/*
 * Helpers for on-demand analysis. getAnalyzers reads the optional "resources" argument from a
 * command, asks the Registry singleton for the supported analyzers and splits each resource's
 * analyzers into fast and slow ones by the "slow" tag. collectInferences groups (resource,
 * inference) pairs into a map per resource. translateErrorToInferences unpacks a
 * CompositeException into one ANALYSIS_ERROR inference per failed analyzer, built by
 * constructInferenceForAnalyzerError. GetAnalyzersResults carries getAnalyzers' three outputs, and
 * its constructor and setters reject null.
 */
package com.amazon.diode.analysis;

import android.util.Log;

import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.api.Registry;
import com.amazon.diode.command.AnalyzerCommand;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.AnalyzerRunStatus;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.reactive.CompositeException;
import com.amazon.reactive.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Contains some utility functions used during analysis */
public final class AnalysisUtils {
    /**
     * The filter only changes the per-resource map built by getAnalyzers; the flat fast and slow
     * id lists are filled the same way under either value.
     */
    public enum SupportedAnalyzerFilter {
        ALL,
        FAST_ONLY,
    }
    public static final String TAG = AnalysisUtils.class.getCanonicalName();

    /**
     * Collects infererence associated with a given resource and creates a mapping of resource to
     * inference.
     *
     * @param inferences List of inferences as a Pair value. The pair contains the resource as the
     *     first value and the inference associated with it as the second value.
     * @return mapping of resource to inference
     */
    public static Map<String, List<InferenceDetails>> collectInferences(
            final List<Pair<String, InferenceDetails>> inferences) {
        // A null list is rejected, while an empty list yields an empty map.
        if (inferences == null) {
            throw new IllegalArgumentException("inferences is null");
        }

        // Example: pairs (wifi, i1), (bt, i2), (wifi, i3) give {wifi=[i1, i3], bt=[i2]}; within a
        // resource the input order is kept, but HashMap keeps no order between resources.
        final Map<String, List<InferenceDetails>> rv = new HashMap<>();
        for (final Pair<String, InferenceDetails> pair : inferences) {
            final String resource = pair.first();
            // The list for a resource is created and stored the first time that resource is seen,
            // and later pairs for it append to the same list.
            List<InferenceDetails> inferencesForResource = rv.get(resource);
            if (inferencesForResource == null) {
                inferencesForResource = new ArrayList<>();
                rv.put(resource, inferencesForResource);
            }
            inferencesForResource.add(pair.second());
        }
        return rv;
    }

    /**
     * Returns an {@link InferenceDetails} message for when there was an analyzer error.
     *
     * @param metrics metrics recorder used to report various metrics
     * @param error error that corresponds to the failure
     */
    public static InferenceDetails constructInferenceForAnalyzerError(final MetricsRecorder metrics,
                                                                      final Exception error) {
        if (metrics == null) {
            throw new IllegalArgumentException("metrics is null");
        }
        if (error == null) {
            throw new IllegalArgumentException("exception is null");
        }

        // If the put fails, the exception is logged and counted, and the inference is still built
        // with the metadata object left empty.
        final JSONObject metadata = new JSONObject();
        try {
            metadata.put("localizedErrorMessage", error.getLocalizedMessage());
        } catch (final JSONException e) {
            Log.e(TAG, "Error encoding error message as metadata", e);
            metrics.recordCount(TAG, "ErrorEncodingMessageAsMetadata");
        }
        // The timestamp is the moment this inference is built, not the moment the analyzer failed.
        return InferenceDetails.builder()
                .code("ANALYSIS_ERROR")
                .status(AnalyzerRunStatus.FAILURE)
                .metadata(metadata.toString())
                .severity(Severity.INFO)
                .timestamp(System.currentTimeMillis())
                .build();
    }


    /**
     * Gets the analyzers required for the specified command. This is returned as both a mapping of
     * the analyzers per resource as well as a list of all analyzers.
     *
     * @param analyzerCommand Command being run
     * @param supportedAnalyzerFilter filter to apply on analyzers
     * @return the list of analyzers supported by resources in the specified command
     * @throws {@link IllegalArgumentException} if analyzerCommand is null
     */
    public static GetAnalyzersResults getAnalyzers(
            final AnalyzerCommand analyzerCommand,
            final SupportedAnalyzerFilter supportedAnalyzerFilter) {
        if (analyzerCommand == null) {
            throw new IllegalArgumentException("analyzerCommand is null");
        }
        if (supportedAnalyzerFilter == null) {
            throw new IllegalArgumentException("supportedAnalyzerFilter is null");
        }

        // Get the list of resources from the command
        List<String> resources = null;
        // With no args at all, resources stays null and every supported analyzer is looked up
        // below.
        if (analyzerCommand.getArgs() != null) {
            resources = analyzerCommand.getArgs().get("resources");
        }

        // Get the supported analyzers mapped by resource
        Map<String, List<AnalyzerInfo>> analyzerInfoMap = null;
        // A missing "resources" entry means the Registry's full supported map is used; otherwise
        // the Registry is asked only about the listed resources.
        if (resources == null) {
            analyzerInfoMap = Registry.getInstance().getSupportedAnalyzerMap();
        } else {
            analyzerInfoMap = Registry.getInstance().getSupportedAnalyzerMap(resources);
        }

        final Map<String, List<String>> supportedAnalyzerMap = new HashMap<>();
        final List<String> fastAnalyzerIds = new ArrayList<>();
        final List<String> slowAnalyzerIds = new ArrayList<>();
        for (final Map.Entry<String, List<AnalyzerInfo>> entry:analyzerInfoMap.entrySet()) {
            final List<String> supportedSlowAnalyzers = new ArrayList<>();
            final List<String> supportedFastAnalyzers = new ArrayList<>();
            for (final AnalyzerInfo analyzerInfo : entry.getValue()) {
                // Split the analyzers into slow and fast ones
                if (analyzerInfo.hasTags("slow")) {
                    supportedSlowAnalyzers.add(analyzerInfo.getName());
                } else {
                    supportedFastAnalyzers.add(analyzerInfo.getName());
                }
            }
            // The flat lists are concatenated across resources without removing duplicates, so an
            // analyzer supported by two resources appears twice in fastAnalyzerIds or
            // slowAnalyzerIds.
            slowAnalyzerIds.addAll(supportedSlowAnalyzers);
            fastAnalyzerIds.addAll(supportedFastAnalyzers);

            // Fast analyzers always come first. Example: a resource with [a (slow), b, c] maps to
            // [b, c] under FAST_ONLY and to [b, c, a] under ALL, while fastAnalyzerIds gains b and
            // c and slowAnalyzerIds gains a in both cases.
            final List<String> supportedAnalyzers = new ArrayList<>();
            supportedAnalyzers.addAll(supportedFastAnalyzers);
            if (supportedAnalyzerFilter != SupportedAnalyzerFilter.FAST_ONLY) {
                supportedAnalyzers.addAll(supportedSlowAnalyzers);
            }

            supportedAnalyzerMap.put(entry.getKey(), supportedAnalyzers);
        }
        return new GetAnalyzersResults(supportedAnalyzerMap, fastAnalyzerIds, slowAnalyzerIds);
    }

    /**
     * Translates the specified error into a list of inferences representing that error.
     *
     * @param metrics metrics recorder used to report various metrics
     * @param error error that corresponds to the failure
     * @return list of inferences corresponding to errors from analyzers running.
     */
    public static List<Pair<String, InferenceDetails>> translateErrorToInferences(final MetricsRecorder metrics,
                                                                                  final Exception error) {
        if (metrics == null) {
            throw new IllegalArgumentException("metrics is null");
        }
        if (error == null) {
            throw new IllegalArgumentException("error is null");
        }
        // Any error other than a CompositeException throws here instead of producing inferences.
        // AnalysisProvider's subscriber forwards its onError argument to this method, so that path
        // depends on the orchestrator reporting failures this way.
        if (!(error instanceof CompositeException)) {
            throw new IllegalArgumentException(
                    "Expect a composite exception from a merge operation");
        }

        final List<Pair<String, Exception>> exceptions = ((CompositeException) error).getExceptions();
        final List<Pair<String, InferenceDetails>> rv = new ArrayList<>();

        // Each output pair is keyed by the failed analyzer's name, so when these pairs later pass
        // through collectInferences they are grouped under analyzer names rather than resource
        // names.
        for (final Pair<String, Exception> pair : exceptions) {
            final String analyzerName = pair.first();
            final InferenceDetails inference = constructInferenceForAnalyzerError(metrics, pair.second());
            rv.add(new Pair<>(analyzerName, inference));
        }
        return rv;
    }

    /**
     * Holds the per-resource analyzer map plus the flat fast and slow id lists from getAnalyzers.
     */
    public static class GetAnalyzersResults {
        public Map<String, List<String>> supportedResources;
        public List<String> fastAnalyzerIds;
        public List<String> slowAnalyzerIds;

        public GetAnalyzersResults(final Map<String, List<String>> supportedResources,
                                   final List<String> fastAnalyzerIds,
                                   final List<String> slowAnalyzerIds) {
            if (supportedResources == null) {
                throw new IllegalArgumentException("supportedResources is null");
            }
            if (fastAnalyzerIds == null) {
                throw new IllegalArgumentException("fastAnalyzerIds is null");
            }
            if (slowAnalyzerIds == null) {
                throw new IllegalArgumentException("slowAnalyzerIds is null");
            }
            this.supportedResources = supportedResources;
            this.fastAnalyzerIds = fastAnalyzerIds;
            this.slowAnalyzerIds = slowAnalyzerIds;
        }

        /**
         * equals calls canEqual on the other object too, so a subclass that overrides canEqual
         * will not compare equal to a plain GetAnalyzersResults.
         */
        public boolean canEqual(final Object other) {
            return other instanceof GetAnalyzersResults;
        }

        @Override
        public boolean equals(final Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof GetAnalyzersResults)) {
                return false;
            }
            final GetAnalyzersResults that = (GetAnalyzersResults) other;
            if (!that.canEqual(this)) {
                return false;
            }
            final Map<String, List<String>> thisSupportedResources = getSupportedResources();
            final Map<String, List<String>> thatSupportedResources = that.getSupportedResources();
            // Comparisons are null-safe because the fields are public and can be set to null
            // directly, bypassing the constructor and setter checks.
            if (thisSupportedResources == null ? thatSupportedResources != null
                    : !thisSupportedResources.equals(thatSupportedResources)) {
                return false;
            }
            final List<String> thisFastAnalyzerIds = getFastAnalyzerIds();
            final List<String> thatFastAnalyzerIds = that.getFastAnalyzerIds();
            if (thisFastAnalyzerIds == null ? thatFastAnalyzerIds != null
                    : !thisFastAnalyzerIds.equals(thatFastAnalyzerIds)) {
                return false;
            }
            final List<String> thisSlowAnalyzerIds = getSlowAnalyzerIds();
            final List<String> thatSlowAnalyzerIds = that.getSlowAnalyzerIds();
            if (thisSlowAnalyzerIds == null ? thatSlowAnalyzerIds != null
                    : !thisSlowAnalyzerIds.equals(thatSlowAnalyzerIds)) {
                return false;
            }
            return true;
        }

        public List<String> getFastAnalyzerIds() {
            return fastAnalyzerIds;
        }

        public List<String> getSlowAnalyzerIds() {
            return slowAnalyzerIds;
        }

        public Map<String, List<String>> getSupportedResources() {
            return supportedResources;
        }

        @Override
        public int hashCode() {
            // Each field is folded in with multiplier 59, and 43 is used for a null field.
            // Example: an empty map and two empty lists give 1*59+0=59, then 59*59+1=3482, then
            // 3482*59+1=205439.
            int result = 1;
            final Map<String, List<String>> supportedResources = getSupportedResources();
            result = result * 59 + (supportedResources == null ? 43 : supportedResources.hashCode());
            final List<String> fastAnalyzerIds = getFastAnalyzerIds();
            result = result * 59 + (fastAnalyzerIds == null ? 43 : fastAnalyzerIds.hashCode());
            final List<String> slowAnalyzerIds = getSlowAnalyzerIds();
            result = result * 59 + (slowAnalyzerIds == null ? 43 : slowAnalyzerIds.hashCode());
            return result;
        }

        /**
         * The setters keep the constructor's rule that none of the three fields is set to null
         * through this API.
         */
        public void setFastAnalyzerIds(final List<String> fastAnalyzerIds) {
            if (fastAnalyzerIds == null) {
                throw new IllegalArgumentException("fastAnalyzerIds is null");
            }
            this.fastAnalyzerIds = fastAnalyzerIds;
        }

        public void setSlowAnalyzerIds(final List<String> slowAnalyzerIds) {
            if (slowAnalyzerIds == null) {
                throw new IllegalArgumentException("slowAnalyzerIds is null");
            }
            this.slowAnalyzerIds = slowAnalyzerIds;
        }

        public void setSupportedResources(final Map<String, List<String>> supportedResources) {
            if (supportedResources == null) {
                throw new IllegalArgumentException("supportedResources is null");
            }
            this.supportedResources = supportedResources;
        }

        @Override
        public String toString() {
            return "AnalysisUtils.GetAnalyzersResults(supportedResources=" + getSupportedResources()
                    + ", fastAnalyzerIds=" + getFastAnalyzerIds()
                    + ", slowAnalyzerIds=" + getSlowAnalyzerIds() + ")";
        }
    }
}
