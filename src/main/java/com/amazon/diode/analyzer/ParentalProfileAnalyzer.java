/*
 * Publishes one INFO inference saying whether parental controls are on. Each subscription runs
 * provide, which picks the source by device kind and turns the boolean into an ENABLED or DISABLED
 * code with no metadata. It then sends the inference to the subscriber and records it through the
 * metrics recorder.
 */
package com.amazon.diode.analyzer;

import android.content.Context;
import android.media.tv.TvInputManager;
import android.os.UserManager;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.utils.Utilities;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.List;
import java.util.Map;

/**
 * This analyzer outputs status crucial to evaluation of system level parental profile status.
 */
public class ParentalProfileAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String NAME = "ParentalProfileAnalyzer";
    public static final String VERSION = "v0.1";
    public static final String RESOURCE = "Settings";
    /**
     * On non-TV devices this key is read as a boolean from this application's restrictions bundle;
     * Bundle.getBoolean returns false when the key is absent, so a missing key reads as disabled.
     */
    public static final String PARENTAL_CONTROL_RESTRICTION_KEY = "PARENTAL_CONTROL_ON";

    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION,RESOURCE);

    /**
     * Needed for the system service lookups, the package name and the metrics recorder.
     */
    public final Context context;

    /**
     * Constructor.
     *
     * @param context
     */
    public ParentalProfileAnalyzer(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        this.context = context;
    }

    /**
     * Gets the Analyzer factory object for use in creating an instance of this analyzer.
     *
     * @return Factory object.
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(Context context) {
                return new ParentalProfileAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @Override
    public IPublisher<InferenceDetails> analyze(AnalyzerTriggerType triggerType,
                                                Map<String, List<String>> metadata) {

        // The trigger type and metadata are ignored; the publisher uses this object as provider,
        // so evaluation happens in provide.
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        // Null is rejected before any system service is queried.
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }

        // There is no try/catch here, so an exception from a system service call propagates out of
        // provide instead of reaching onError or recordError.
        DiodeMetricsRecorder recorder = new DiodeMetricsRecorder(context, getInfo());

        /*
         * On TV the parental control state comes from TvInputManager; elsewhere it is read
         * from this application's restrictions bundle in UserManager.
         */
        boolean parentalControlState = Utilities.isTV(context) ?
                ((TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE)).isParentalControlsEnabled() :
                ((UserManager) context.getSystemService(Context.USER_SERVICE))
                        .getApplicationRestrictions(context.getPackageName())
                        .getBoolean(PARENTAL_CONTROL_RESTRICTION_KEY);

        // Both codes get INFO severity; only the code string differs.
        String inference = parentalControlState ? "PARENTAL_PROFILE_ENABLED" : "PARENTAL_PROFILE_DISABLED";

        InferenceDetails inferenceDetails = InferenceDetails.builder()
                .code(inference)
                .timestamp(System.currentTimeMillis())
                .metadata(null)
                .severity(Severity.INFO)
                .build();
        // The inference is sent and its value recorded, then onCompleted is called and completion
        // recorded, the same order OTARemovalAnalyzer uses.
        subscriber.onNext(getSubscription(), inferenceDetails);
        recorder.recordValue(inferenceDetails);
        subscriber.onCompleted();
        recorder.recordCompletion();
    }
}
