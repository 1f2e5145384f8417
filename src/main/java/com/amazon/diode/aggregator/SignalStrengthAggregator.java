package com.amazon.diode.aggregator;

import android.util.Log;

import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.model.WifiDetails;
import com.amazon.diode.model.WifiDiagsResults;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts {@link WifiDiagsResults} data to Wi-Fi signal strength inferences.
 */
public class SignalStrengthAggregator implements Aggregator<WifiDiagsResults> {
    /**
     * Turns per-sample RSSI strings into a per-network history and an averaged signal grade.
     * Samples are folded in by process and read back by getInferences.
     */
    public static final String TAG = SignalStrengthAggregator.class.getCanonicalName();
    /**
     * One entry per run of consecutive samples with the same hashed SSID. Going back to an earlier
     * network opens a new entry rather than reusing the old one.
     */
    public final List<WifiDetails> signalStrengthList;
    /**
     * rssiSum and count change together, and only for samples whose SSID hashed and whose RSSI
     * parsed. A failed sample still adds an 'X' to the history but does not move the average.
     */
    public double rssiSum;
    public int count;

    public SignalStrengthAggregator(){
        signalStrengthList = new ArrayList<WifiDetails>();
    }

    @Override
    public List<InferenceDetails> getInferences() {
        // An empty list means process was never called, so the result carries no metadata.
        if (signalStrengthList.isEmpty()) {
            return Collections.singletonList(
                    InferenceDetails.builder()
                            .code("WIFI_SIGNAL_STRENGTH_UNKNOWN")
                            .timestamp(System.currentTimeMillis())
                            .severity(Severity.UNKNOWN)
                            .build());
        }
        String metaData = signalStrengthListToJSON();
        // Example: samples -45, -60 and -75 give a sum of -180 over a count of 3, so the average
        // is -60, which grades 'B'. If every sample failed, count is 0 and 0.0 / 0 is NaN;
        // Math.round(NaN) is 0, which grades 'X'.
        final double rssiAverage = rssiSum / count;
        Severity severity = Severity.INFO;
        String inferenceCode = null;
        // Math.round rounds half up, so an average of -50.5 becomes -50 and grades 'A', not 'B'.
        switch (convertRSSIToCharacter((int) Math.round(rssiAverage))) {
            case 'A':
                inferenceCode = "WIFI_SIGNAL_STRENGTH_EXCELLENT";
                break;
            case 'B':
                inferenceCode = "WIFI_SIGNAL_STRENGTH_GOOD";
                break;
            case 'C':
                inferenceCode = "WIFI_SIGNAL_STRENGTH_FAIR";
                severity = Severity.WARNING;
                break;
            case 'D':
                inferenceCode = "WIFI_SIGNAL_STRENGTH_POOR";
                severity = Severity.MAJOR;
                break;
            case 'E':
                inferenceCode = "WIFI_SIGNAL_STRENGTH_POOREST";
                severity = Severity.CRITICAL;
                break;
            // Only 'X' lands here, meaning a rounded average of exactly 0, including the NaN case.
            default:
                inferenceCode = "WIFI_SIGNAL_STRENGTH_UNKNOWN";
                severity = Severity.UNKNOWN;
                Log.e(TAG, "Unexpected RSSI level");
                break;
        }
        final InferenceDetails inferenceDetails =
                InferenceDetails.builder()
                        .code(inferenceCode)
                        .metadata(metaData)
                        .timestamp(System.currentTimeMillis())
                        .severity(severity)
                        .build();
        return Collections.singletonList(inferenceDetails);
    }

    /**
     * Process the signal strength history data from the wifi diagnostics result
     * @param wifiDiagsResults the wifi diagnostic result data
     */
    @Override
    public void process(final WifiDiagsResults wifiDiagsResults) {
        String rssi = wifiDiagsResults.getSignalStrength().getRssi();
        String hashedSsid = "Unknown";
        long timestamp = wifiDiagsResults.getTimestamp();
        char signalStrength = 'X';
        try {
            // The hash is taken before the parse. If hashing throws, the parse is skipped and the
            // sample is stored as 'X' under "Unknown".
            hashedSsid = wifiDiagsResults.getHashedSSID();
            final int rssiCode = Integer.parseInt(rssi);
            signalStrength = convertRSSIToCharacter(rssiCode);
            rssiSum += rssiCode;
            count += 1;
        } catch (NoSuchAlgorithmException e) {
            Log.i(TAG, "Error hashing the SSID value", e);
        } catch (NumberFormatException e) {
            Log.i(TAG, "Error formatting the RSSI value", e);
        }

        // If signal strength list is empty, create a new entry, else get the last entry in the list
        WifiDetails wifiDetails = null;
        if (signalStrengthList.isEmpty()) {
            wifiDetails =
                    WifiDetails.builder()
                            .hashedSSID(hashedSsid)
                            .starttime(timestamp)
                            .encodedHistory(new StringBuffer())
                            .build();
            signalStrengthList.add(wifiDetails);
        } else {
            // Only the last entry is compared, so a network is matched only against the one just
            // before it.
            wifiDetails = signalStrengthList.get(signalStrengthList.size() - 1);
            // If last entry in the list doesn't match hashedSsid, create a new entry to the
            // signalStrengthList
            if (!hashedSsid.equals(wifiDetails.getHashedSSID())) {
                wifiDetails =
                        WifiDetails.builder()
                                .hashedSSID(hashedSsid)
                                .starttime(timestamp)
                                .encodedHistory(new StringBuffer())
                                .build();
                signalStrengthList.add(wifiDetails);
            }
        }
        // Append signal strength to last entry and update endTime
        wifiDetails.getEncodedHistory().append(signalStrength);
        wifiDetails.setEndtime(timestamp);
    }

    /**
     * Convert the RSSI value to character by the below rule: <br>
     * RSSI == 0, return 'X' <br>
     * RSSI < 0 && RSSI >= -50, return 'A' <br>
     * RSSI < -50 && RSSI >= -70, return 'B' <br>
     * RSSI < -70 && RSSI >= -80, return 'C' <br>
     * RSSI < -80 && RSSI >= -100, return 'D' <br>
     * RSSI < -100, return 'E' <br>
     *
     * @param rssi signal's RSSI value
     * @return letter representation of the signal's signal strength
     */
    private char convertRSSIToCharacter(final int rssi) {
        // 0 counts as no reading. Bands include their lower bound: -50 is 'A', -51 is 'B', -100 is
        // 'D', -101 is 'E'. Positive values fall through to 'E'.
        if (rssi == 0) {
            return 'X';
        } else if (rssi < 0 && rssi >= -50) {
            return 'A';
        } else if (rssi < -50 && rssi >= -70) {
            return 'B';
        } else if (rssi < -70 && rssi >= -80) {
            return 'C';
        } else if (rssi < -80 && rssi >= -100) {
            return 'D';
        } else {
            return 'E';
        }
    }

    /**
     * Parse through the signalStrengthList, which is a list of WifiDetails and generate a
     * jsonMetadata string
     *
     * @return jsonMetadata string
     */
    private String signalStrengthListToJSON() {

        JSONArray jsonResult = new JSONArray();

        try {
            for (WifiDetails data : signalStrengthList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("SSID", data.getHashedSSID());
                // Times are written as decimal strings, not JSON numbers.
                jsonObject.put("START_TIME", Long.toString(data.getStarttime()));
                jsonObject.put("END_TIME", Long.toString(data.getEndtime()));
                jsonObject.put("WIFI_HISTORY", data.getEncodedHistory());
                jsonResult.put(jsonObject);
            }

            return AggregatorUtils.convertResultsToJSON(TAG, jsonResult);

        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON");
        }
        // If JSON building fails, the inference is still produced, with empty metadata.
        return "";
    }


}
