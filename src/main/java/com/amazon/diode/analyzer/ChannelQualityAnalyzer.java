/*
 * Scans nearby Wi-Fi networks and publishes one inference recommending a channel. provide gets a
 * wifi manager and collects the distinct channels seen in the scan results. It hands connection
 * info, results and channels to ChannelNoiseListBuilder and stores the noise list and best-channel
 * answer as string metadata. That answer picks the code: "1", "6" and "11" give a WARNING
 * recommendation, and anything else gives an INFO no-change result. Any exception during the run
 * reaches the subscriber as an error instead of a value.
 */
package com.amazon.diode.analyzer;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.channelQualityUtils.ChannelNoiseListBuilder;
import com.amazon.diode.channelQualityUtils.WifiChanNoise;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.utils.WifiUtils;
import com.amazon.diode.wifiManager.DiodeWifiManager;
import com.amazon.diode.wifiManager.DiodeWifiManagerImp;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ChannelQualityAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String NAME = "ChannelQualityAnalyzer";
    public static final String VERSION = "v0.1";
    public static final String RESOURCE = "Network";
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    /**
     * This key and CHANNEL_RECOMMENDATION are the two metadata keys written for every successful
     * run.
     */
    public static final String WIFI_CHANNEL_LIST = "WifiChannelList";
    public static final String CHANNEL_RECOMMENDATION = "ChannelRecommendation";
    public static final String TAG = ChannelQualityAnalyzer.class.getName();

    public final Context context;

    public ChannelQualityAnalyzer(Context context) {
        // A null context is rejected here instead of failing later inside the wifi manager or
        // metrics recorder.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(Context context) {
                return new ChannelQualityAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    /**
     * A new DiodeWifiManagerImp is created on each call; provide calls this once per run.
     */
    public DiodeWifiManager getAmazonWifiManagerInstance() {
        return new DiodeWifiManagerImp(context);
    }

    private InferenceDetails getChannelChangeInference(String channelRecommedation, String metaData) {
        String code;
        Severity severity = Severity.WARNING;

        // Switching on a null String throws NullPointerException, which provide turns into
        // onError.
        switch (channelRecommedation) {
            case "11":
                code = "CHANNEL_ELEVEN_RECOMMENDED";
                break;
            case "6":
                code = "CHANNEL_SIX_RECOMMENDED";
                break;
            case "1":
                code = "CHANNEL_ONE_RECOMMENDED";
                break;
            default:
                code = "NO_CHANNEL_CHANGE_RECOMMENDED";
                severity = Severity.INFO;
                break;
        }
        return InferenceDetails.builder()
                .code(code)
                .metadata(metaData)
                .timestamp(System.currentTimeMillis())
                .severity(severity)
                .build();
    }

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        // The recorder is created outside the try so the catch block can record the error.
        final DiodeMetricsRecorder metrics = new DiodeMetricsRecorder(context, getInfo());
        try {
            DiodeWifiManager amazonWifiManager = getAmazonWifiManagerInstance();
            Map<String, String> metaData = scanWifiAndGetChannelRecommendations(amazonWifiManager);
            sendChannelChangeInference(subscriber, metaData, metrics);
            // Completion is signalled only after the single inference has been sent.
            subscriber.onCompleted();
            metrics.recordCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Error getting Channel Quality", e);

            // A failure at any step, scan, noise building or emission, ends here and onCompleted
            // is not called.
            subscriber.onError(e);
            metrics.recordError(e);
        }
    }

    private void sendChannelChangeInference(ISubscriber<InferenceDetails> subscriber,
                                            Map<String, String> metaData, DiodeMetricsRecorder metrics) {
        // Both values are strings, so the noise list appears as one quoted JSON string.
        String jsonString = new JSONObject(metaData).toString();
        // The regex matches one literal backslash, so every escape backslash written by the JSON
        // encoder is stripped.
        jsonString = jsonString.replaceAll("\\\\", "");
        // The code is chosen from the raw map value, not from the edited JSON text.
        InferenceDetails channelChangeInference = getChannelChangeInference
                (metaData.get(CHANNEL_RECOMMENDATION), jsonString);
        subscriber.onNext(getSubscription(), channelChangeInference);
        metrics.recordValue(channelChangeInference);
    }

    private Map<String, String> scanWifiAndGetChannelRecommendations(DiodeWifiManager amazonWifiManager) {
        List<ScanResult> scanResultList = amazonWifiManager.getScanResults();
        Set<Integer> channelNumberSet = new HashSet<>();
        Map<String, String> metaData = new HashMap<>();

        // The set removes duplicates, so several access points on one channel add a single entry.
        for (ScanResult scanResult : scanResultList) {
            channelNumberSet.add(WifiUtils.convertFreqToChannel(scanResult.frequency));
        }

        // The list's order follows the HashSet's iteration and is not sorted.
        List<Integer> channelNumberList = new ArrayList<>(channelNumberSet);

        ChannelNoiseListBuilder channelNoiseListBuilder =
                new ChannelNoiseListBuilder(amazonWifiManager.getConnectionInfo(), scanResultList, channelNumberList);
        List<WifiChanNoise> wifiChanNoiseList = channelNoiseListBuilder.getWifiChanNoises();

        metaData.put(WIFI_CHANNEL_LIST, wifiChanNoiseList.toString());
        metaData.put(CHANNEL_RECOMMENDATION, channelNoiseListBuilder.findBestChannel24(wifiChanNoiseList));

        return metaData;
    }

    @Override
    public IPublisher<InferenceDetails> analyze(AnalyzerTriggerType triggerType,
                                                Map<String, List<String>> parametersMap) {
        // The trigger type and parameters are ignored; each call returns a new publisher backed by
        // this same provider.
        return new PublisherImpl<InferenceDetails>()
                .withProvider(this);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
