/*
 * Tracks one system package's state across runs and publishes it as a single inference. Each
 * subscription calls provide, which calls getInference. getInference reads the previous and
 * current OTAState values from a private preferences file and checks the package's live installed
 * and enabled flags. It stores a transition when the state changes and maps the result to an OK or
 * MAJOR inference. PackageEventReceiver writes the same file on removal, so the stored state may
 * already be UNINSTALLED.
 */
package com.amazon.diode.analyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to detect the OTA agent status:
 * OTA agent is uninstalled;
 * OTA agent is disabled;
 * OTA agent not installed is detected as a tampered build.
 */
public class OTARemovalAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {

    public static final String TAG = OTARemovalAnalyzer.class.getCanonicalName();

    public static final String NAME = "OTARemovalAnalyzer";

    public static final String VERSION = "v0.1";

    public static final String RESOURCE = "OTA_STATUS";

    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    /**
     * Used for the metrics recorder, the preferences file and the package manager; the constructor
     * rejects null, so later calls do not check it.
     */
    public final Context context;

    /**
     * Constructor.
     *
     * @param context
     */
    public OTARemovalAnalyzer(Context context) {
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
        // Each call returns a new factory; create builds a fresh analyzer per context, and getInfo
        // returns the shared INFO without building one.
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(Context context) {
                return new OTARemovalAnalyzer(context);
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
        // The trigger type and metadata are not used; the publisher takes this object as provider,
        // so the work happens in provide.
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }

        // The inference is sent and recorded before onCompleted, and completion is recorded last;
        // on a JSON error, onError and recordError replace all four calls.
        DiodeMetricsRecorder recorder = new DiodeMetricsRecorder(context, getInfo());

        try {
            InferenceDetails inferenceDetails = getInference();
            subscriber.onNext(getSubscription(), inferenceDetails);
            recorder.recordValue(inferenceDetails);
            subscriber.onCompleted();
            recorder.recordCompletion();
        } catch (JSONException e) {
            Log.e(TAG, "Error composing OTA analyzer inference metadata", e);
            // Only JSONException is caught and wrapped for the subscriber; other exceptions from
            // getInference propagate out of provide.
            subscriber.onError(new RuntimeException("Error creating inference metadata", e));
            recorder.recordError(e);
        }
    }

    /**
     * Builds {"Device": {...}, "PackagesStatus": {"otaCode", "otaStatus"}} and stores any state
     * transition as a side effect, so each call can change what the next call reports.
     */
    private InferenceDetails getInference() throws JSONException {
        JSONObject metadata = new JSONObject();
        JSONObject deviceMetadata = new JSONObject();
        metadata.put("Device", deviceMetadata);

        OTARemovalAnalyzerUtils.addDeviceInfo(deviceMetadata);

        JSONObject packageMetadata = new JSONObject();
        metadata.put("PackagesStatus", packageMetadata);

        SharedPreferences prefs = context.getSharedPreferences(OTARemovalAnalyzerUtils.SHARED_PREF_OTA, Context.MODE_PRIVATE);

        // Both values default to INIT (-1) when nothing is stored yet.
        int prev = prefs.getInt(OTARemovalAnalyzerUtils.PREV_OTA_STATUS, OTAState.INIT.getValue());
        int current = prefs.getInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, OTAState.INIT.getValue());
        // A stored integer with no matching state becomes UNKOWN, which the branches below treat
        // like any other unlisted state.
        OTAState currOTAState = OTAState.valueOf(current);

        //update prev and current
        PackageStatus packageStatus = OTARemovalAnalyzerUtils.getPackageStatus(context, OTARemovalAnalyzerUtils.OTA_PACKAGE_NAME);

        // Installed and enabled moves DISABLED, UNINSTALLED or REENABLED to REENABLED, and any
        // other state except INSTALLED to INSTALLED. Installed but disabled moves to DISABLED. An
        // absent package moves to TAMPERED unless the state is UNINSTALLED. For example, from INIT
        // with the package enabled, updated becomes 1.
        int updated = current;
        if (packageStatus.isInstalled() && packageStatus.isEnabled()) {
            if (currOTAState == OTAState.DISABLED || currOTAState == OTAState.UNINSTALLED || currOTAState == OTAState.REENABLED) {
                updated = OTAState.REENABLED.getValue();
            } else if (currOTAState != OTAState.INSTALLED) {
                updated = OTAState.INSTALLED.getValue();
            }
        } else if (packageStatus.isInstalled() && !packageStatus.isEnabled()) {
            if (currOTAState != OTAState.DISABLED) {
                updated = OTAState.DISABLED.getValue();
            }
        } else if (currOTAState != OTAState.UNINSTALLED) {
            //for tamper build, OTA agent is not present.
            //set to tampered if it is not previously uninstalled
            updated = OTAState.TAMPERED.getValue();
        }

        // Writes only on a real change, so prev holds the state before the last transition: stored
        // prev 0 and current 4 stay 0 and 4 on repeated runs.
        if (updated != current) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(OTARemovalAnalyzerUtils.PREV_OTA_STATUS, current);
            ed.putInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, updated);
            ed.apply();

            prev = current;
            current = updated;
        }

        // Joins the two integers as text: prev -1 and current 1 give "-11", and prev 1 and current
        // 0 give "10".
        packageMetadata.put("otaCode", String.valueOf(prev) + String.valueOf(current));
        Severity severity;
        String code;
        // Only INSTALLED and REENABLED give OTA_OK with INFO; every other state gives
        // OTA_AGENT_MISSING with MAJOR.
        if (current == OTAState.REENABLED.getValue() || current == OTAState.INSTALLED.getValue()) {
            code = "OTA_OK";
            packageMetadata.put("otaStatus", "NS");
            severity = Severity.INFO;
        } else {
            packageMetadata.put("otaStatus", "AS");
            code = "OTA_AGENT_MISSING";
            severity = Severity.MAJOR;
        }

        return InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .metadata(metadata.toString())
                .severity(severity)
                .build();
    }
}
