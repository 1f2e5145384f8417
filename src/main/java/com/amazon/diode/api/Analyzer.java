package com.amazon.diode.api;

import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.reactive.IPublisher;

import java.util.List;
import java.util.Map;

/**
 * An interface to declare a various analyzer are supported.
 */
public interface Analyzer {

    /**
     * Return the analyzer info.
     *
     * @return An {@link AnalyzerInfo} object
     */
    AnalyzerInfo getInfo();

    /**
     * This method primarily checks if the input data for the analysis is available or a scan of a
     * given resource to derive an {@link InferenceDetails}.
     *
     * @param triggerType The trigger type for this analysis. This defines what pre-processor rules
     *                    are applied for the analysis.
     * @param arguments   The argument map which will be passed to the analyzer. The type of data in
     *                    this argument map will be available in the {@link AnalyzerInfo#resourceName}
     *                    supplied as part of the analyzer info
     * @return An {@link IPublisher} of an {@link InferenceDetails} object.
     */
    IPublisher<InferenceDetails> analyze(AnalyzerTriggerType triggerType, Map<String, List<String>> arguments);
}
