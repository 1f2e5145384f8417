package com.amazon.diode.aggregator;

import com.amazon.diode.model.InferenceDetails;

import java.util.List;

/**
 * Interface for aggregating the recent history of Analyzer messages.
 *
 * @param <Event> The type of the event that needs to be aggregated.
 */
public interface Aggregator<Event> {

    /**
     * Process the results of a received periodic analysis
     *
     * @param result The results of a received periodic analysis
     */
    void process(Event result);

    /**
     * Get a collection of inferences based on processed results
     *
     * @return A collection of inferences based on processed results
     */
    List<InferenceDetails> getInferences();
}
