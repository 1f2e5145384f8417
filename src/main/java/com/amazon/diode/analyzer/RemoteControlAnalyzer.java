package com.amazon.diode.analyzer;

import android.content.Context;
import android.util.Log;

import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.connectivitymanager.RemoteServiceStatusCallback;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the state of the connected or paired remote controls:
 * - Remote name, DSN and type
 * - Voice support
 * - Software update availability
 * - Remote battery level and connection state
 * - Headphone connection
 */
public class RemoteControlAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String NAME = "RemoteControlAnalyzer";
    public static final String TAG = SystemInfoAnalyzer.class.getCanonicalName();

    public static final String VERSION = "v0.1";

    public static final String RESOURCE = "RemoteControl";

    /**
     * Upper bound on how long provide blocks waiting for the connectivity service callback.
     */
    public static final int REMOTE_SERVICE_TIMEOUT_SECS = 10;

    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    public final Context context;

    /**
     * Constructor.
     *
     * @param context
     */
    public RemoteControlAnalyzer(Context context) {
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
                return new RemoteControlAnalyzer(context);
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
        return new PublisherImpl<InferenceDetails>()
                .withProvider(this);
    }

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        // Diode provides an Recorder API that can be used to record some stats about
        // the inference generated from the analyzer.
        DiodeMetricsRecorder recorder = new DiodeMetricsRecorder(context, getInfo());

        ServiceReadyCallback remoteServiceConnectedCallback = new ServiceReadyCallback();

        try {
            // The callback is passed in before await, and the latch keeps a countdown that arrives
            // early, so a fast callback is not lost.
            ConnectivityManager connectivityManager = new ConnectivityManager(context.getApplicationContext(), remoteServiceConnectedCallback);
            boolean remoteServiceReady = remoteServiceConnectedCallback.await();

            // A false await result means the 10 second wait ran out; otherwise the callback
            // arrived but reported no connection. Both end in onError through the catch below.
            if (remoteServiceConnectedCallback.isServiceConnected() == false) {
                String errorMsg = null;
                if (remoteServiceReady == false) {
                    errorMsg = "Service callback not received in allocated time";
                } else {
                    errorMsg = "Remote service not connected";
                }

                throw new RuntimeException(errorMsg);
            }

            int remoteType = 0;
            // Inference Metadata with information of the remotes found
            JSONObject metadata = new JSONObject();

            InferenceDetails inferenceDetails;
            // hit SDK to get the connected remote list
            List<RemoteDevice> remoteDeviceList = connectivityManager.getConnectedDeviceList(remoteType, null);
            // Connected remotes are checked first, paired ones only when none are connected. No
            // paired remotes gives MAJOR with no metadata; paired but none connected gives
            // WARNING.
            if (remoteDeviceList.isEmpty()) {
                remoteDeviceList = connectivityManager.getPairedDeviceList(remoteType, null);
                if (remoteDeviceList.isEmpty()){
                    inferenceDetails = createInference("NO_PAIRED_REMOTES", Severity.MAJOR, null);
                } else {
                    createRemoteMetadata(metadata, remoteDeviceList);
                    inferenceDetails = createInference("NO_CONNECTED_REMOTES", Severity.WARNING, metadata);
                }
            } else {
                // if the connected devices are available, then add inference from
                // device information received from SDK
                createRemoteMetadata(metadata, remoteDeviceList);
                String inference = getInferenceForConnectedRemotes(remoteDeviceList);
                // Any code other than REMOTE_OK, such as low battery or an available update, is
                // MAJOR.
                inferenceDetails = createInference(inference, inference.equals("REMOTE_OK") ?
                        Severity.INFO : Severity.MAJOR, metadata);
            }

            // Send the inference object to the subscriber.
            subscriber.onNext(getSubscription(), inferenceDetails);
            recorder.recordValue(inferenceDetails);

            // This should be called when the analyzer has finished generating the
            // inference(s) it
            // wants to generate based on the request.
            subscriber.onCompleted();

            //This should be called when the analyzer has finished recording its
            // metrics.
            // This can happen after onCompleted() has been called if necessary.
            recorder.recordCompletion();
        } catch (Exception e) {
            // Every exception, including the timeout and an InterruptedException rethrown by
            // await, reaches the subscriber as an error.
            Log.e(TAG, "Error remotecontrolanalyzer analysis: ", e);
            subscriber.onError(e);
            recorder.recordError(e);
        }
    }

    /**
     * Reuses an existing REMOTE_LIST, so repeated calls append to one array.
     */
    public static JSONArray getOrCreateRemoteList(JSONObject metadata) throws JSONException {
        JSONArray remoteList;
        if(metadata.has("REMOTE_LIST")) {
            remoteList = metadata.getJSONArray("REMOTE_LIST");
        } else {
            remoteList = new JSONArray();
            metadata.put("REMOTE_LIST", remoteList);
        }
        return remoteList;
    }

    public static void createRemoteMetadata(JSONObject metadata,
                                            List<RemoteDevice> remotes) throws JSONException {
        if (metadata == null) {
            throw new IllegalArgumentException("metadata is null");
        }

        if (remotes == null) {
            throw new IllegalArgumentException("remotes is null");
        }

        JSONArray remoteList = getOrCreateRemoteList(metadata);

        for (RemoteDevice remote : remotes) {
            createDeviceMetadata(remoteList, remote);
        }
    }

    @SneakyThrows
    public static void createDeviceMetadata(JSONArray remoteList, RemoteDevice remote) {
        JSONObject device = new JSONObject();
        // With org.json a null value removes the key, so a missing name or DSN is simply absent.
        device.put("REMOTE_NAME", remote.getName());
        device.put("REMOTE_DSN", remote.getDSN());
        device.put("REMOTE_TYPE", remoteTypeToStr(remote.getType()));
        device.put("IS_VOICE_ENABLED", remote.isVoiceEnabled());
        device.put("SOFTWARE_UPDATABLE", remote.isUpdatable());

        // only when the device is connected then get the connection status
        // and battery level
        if (remote.getConnectionState() == 2/*connected*/) {
            // BATTERY_LEVEL is present only for connected remotes.
            device.put("BATTERY_LEVEL", remote.getBatteryLevel());
            device.put("IS_REMOTE_CONNECTED", true);
        } else {
            device.put("IS_REMOTE_CONNECTED", false);
        }

        // IS_HEADPHONE_CONNECTED is present only when headphones are supported.
        if (remote.isHeadphoneSupported()) {
            device.put("IS_HEADPHONE_CONNECTED", remote.isHeadphoneConnected());
        }

        remoteList.put(device);
    }

    /**
     * The first remote with a problem decides the result. Within one remote low battery wins over
     * an update, but an updatable remote earlier in the list hides a low battery later. An empty
     * list gives REMOTE_OK.
     */
    public static String getInferenceForConnectedRemotes(List<RemoteDevice> connectedRemotes) {
        if (connectedRemotes == null) {
            throw new IllegalArgumentException("remotes is null");
        }

        // Check for battery level
        // Warning if any remote connected has low battery level
        // check SW update available
        for (RemoteDevice remote: connectedRemotes) {
            if (remote.getClassifiedBatteryLevel() == 0/*low*/) {
                return "REMOTE_BATTERY_LOW";
            }
            if (remote.isUpdatable()) {
                return "REMOTE_SW_UPDATABLE";
            }
        }

        return "REMOTE_OK";
    }

    /**
     * Unlisted types map to UNKNOWN.
     */
    public static String remoteTypeToStr(int type) {
        switch (type) {
            case 3:
                return "NET";
            case 4:
                return "BLE";
            case 1:
                return "BT";
            case 2:
                return "WIFI";
            default:
                return "UNKNOWN";
        }
    }

    public static InferenceDetails createInference(String inference, Severity severity,
                                                   JSONObject metadata) {

        // Build the inference details object using a builder.
        InferenceDetails.InferenceDetailsBuilder builder = InferenceDetails
                .builder()
                .code(inference)
                .timestamp(System.currentTimeMillis())
                .severity(severity);

        // Add metadata if there is any available for this inference.
        if (metadata != null) {
            // Without metadata the builder's metadata is left unset.
            builder.metadata(metadata.toString());
        }
        return builder.build();
    }

    public static class ServiceReadyCallback implements RemoteServiceStatusCallback {
        /**
         * Count of one: only the first callback releases await; later callbacks still update
         * serviceConnected.
         */
        public CountDownLatch latch;
        public boolean serviceConnected;

        public ServiceReadyCallback() {
            latch = new CountDownLatch(1);
        }

        @SneakyThrows
        public boolean await() {
            return latch.await(REMOTE_SERVICE_TIMEOUT_SECS, TimeUnit.SECONDS);
        }

        public boolean isServiceConnected() {
            return serviceConnected;
        }

        public void onRemoteServiceConnected(boolean connected) {
            // Written before countDown, so a thread whose await returned true sees this value.
            serviceConnected = connected;
            latch.countDown();
        }
    }
}
