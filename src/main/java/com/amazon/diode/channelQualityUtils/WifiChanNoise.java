/*
 * Holds one channel number with a running noise total that starts at zero and is added to in place
 * by the list builder. toString renders both as a JSON object.
 */
package com.amazon.diode.channelQualityUtils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiChanNoise {

    public static final String TAG = WifiChanNoise.class.getCanonicalName();

    public final int channelNum;
    /**
     * A long sum of dBm levels, so it is normally zero or negative.
     */
    public long noise;

    public WifiChanNoise(final int channelNum) {
        this.channelNum = channelNum;
        noise = 0;
    }
    private String convertToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("CHANNEL_NUMBER", channelNum);
            json.put("NOISE_INT", noise);
        } catch (final JSONException ex) {
            Log.e(TAG, "Error converting WifiChannelNoise to Json", ex);
        }
        return json.toString();
    }

    /**
     * Any channel number up to 14 counts as 2.4 GHz, and every other number counts as 5 GHz.
     */
    public boolean is24GHz() {
        return channelNum <= 14;
    }
    public boolean is5GHz() { return !is24GHz(); }

    @Override
    public String toString() {
        return convertToJson();
    }
}
