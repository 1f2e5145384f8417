/*
 * Turns a Wi-Fi scan into a per-channel crowding score and picks the least crowded 2.4 GHz
 * channel. The constructor stores the connected network's info, the scan results and the candidate
 * channel numbers. Each getWifiChanNoises call builds a fresh list from the candidates, keeping
 * only channels in 1–11 or 36–48. It then adds every other network's signal level to its own
 * channel and weighted shares to nearby 2.4 GHz channels. findBestChannel24 is meant to take such
 * a list and return the channel with the highest, least negative total.
 */
package com.amazon.diode.channelQualityUtils;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.amazon.diode.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChannelNoiseListBuilder {

    public static final String TAG = ChannelNoiseListBuilder.class.getCanonicalName();

    public final WifiInfo wifiInfo;
    public final List<ScanResult> scanResults;
    public final List<Integer> channelList;

    /**
     * Throws IllegalArgumentException for any null argument, so the later methods can rely on all
     * three fields being set.
     */
    public ChannelNoiseListBuilder(final WifiInfo wifiInfo,
                                   final List<ScanResult> scanResults,
                                   final List<Integer> channelList) {
        if (wifiInfo == null) {
            throw new IllegalArgumentException("wifiInfo is null");
        }
        if (scanResults == null) {
            throw new IllegalArgumentException("scanResults is null");
        }
        if (channelList == null) {
            throw new IllegalArgumentException("channelList is null");
        }
        this.wifiInfo = wifiInfo;
        this.scanResults = scanResults;
        this.channelList = channelList;
    }

    private List<WifiChanNoise> buildChannelNoiseList() {
        List<WifiChanNoise> chanNoiseList = createChannelList();

        for (ScanResult scanResult : scanResults) {
            // Skips the access point this device is connected to, matched by BSSID, so its own
            // network does not count as noise.
            if (scanResult.BSSID.equals(this.wifiInfo.getBSSID())) {
                Log.d(TAG, "ignore self: " + scanResult.SSID);
                continue;
            }
            int channelNum = WifiUtils.convertFreqToChannel(scanResult.frequency);
            // Returns -1 when the scanned channel was not a candidate or was filtered out, which
            // sends the result to the log branch below.
            int chanIdx = convertChanToIndex(channelNum, chanNoiseList);

            if (chanIdx >= 0 && chanIdx < chanNoiseList.size()) {
                chanNoiseList.get(chanIdx).noise += scanResult.level;

                // 2.4 GHz channels overlap, so part of the signal also counts on the channels up to
                // two numbers away that are in the list
                if (is24GHz(scanResult.frequency)) {
                    // Neighbours at distance 1 get two thirds of the level and those at distance 2
                    // get one third. For a level of -60 on channel 6, channels 5 and 7 each get
                    // -40 and channels 4 and 8 each get -20. Integer division truncates toward
                    // zero.
                    for (int offset : new int[] {-2, -1, 1, 2}) {
                        int nearIdx = convertChanToIndex(channelNum + offset, chanNoiseList);
                        if (nearIdx >= 0) {
                            chanNoiseList.get(nearIdx).noise += (3 - Math.abs(offset)) * scanResult.level / 3;
                        }
                    }
                }
            } else {
                Log.d(TAG, "channel not found in list: " + channelNum);
            }
        }

        return chanNoiseList;
    }

    /**
     * Linear search returning the first matching index, so if a channel is listed twice only its
     * first entry ever gains noise.
     */
    private int convertChanToIndex(final int chan, final List<WifiChanNoise> chanNoiseList) {
        for (int chanIdx = 0 ; chanIdx < chanNoiseList.size() ; chanIdx++) {
            if (chanNoiseList.get(chanIdx).channelNum == chan) {
                return chanIdx;
            }
        }
        return -1;
    }

    /**
     * Builds zero-noise entries for the candidate channels and drops any outside the allowed
     * ranges. Returns an empty list when there are no candidates or none survive, and the scan
     * loop then only logs.
     */
    private List<WifiChanNoise> createChannelList() {
        final List<WifiChanNoise> chanList = new ArrayList<>();

        List<WifiChanNoise> fullChanList = createFullChannelList();
        if (fullChanList.size() > 0) {
            // remove banned channels
            Iterator<WifiChanNoise> it = fullChanList.iterator();
            while (it.hasNext()) {
                WifiChanNoise wifiChanNoise = it.next();
                if (!isValidChannel(wifiChanNoise.channelNum)) {
                    Log.d(TAG, "remove banned chan " + wifiChanNoise.channelNum);
                    it.remove();
                }
            }

            if (!fullChanList.isEmpty()) {
                chanList.addAll(fullChanList);
            } else {
                Log.e(TAG, "Empty channel list!");
            }
        }
        return chanList;
    }

    private List<WifiChanNoise> createFullChannelList() {
        List<WifiChanNoise> chanList = new ArrayList<>();

        if (channelList != null && channelList.size() > 0) {
            chanList = new ArrayList<>(channelList.size());
            for (int channel : channelList) {
                chanList.add(new WifiChanNoise(channel));
            }
        }
        return chanList;
    }

    /**
     * Both bounds are inclusive, so 11 and 48 pass while 12–14 and 52 are removed.
     */
    private boolean isValidChannel(int chNum) {
        IntRange[] validChanList = {
                new IntRange(1, 11),
                new IntRange(36, 48)
        };

        for (int i = 0; i < validChanList.length; i++) {
            if (chNum >= validChanList[i].low && chNum <= validChanList[i].high) {
                return true;
            }
        }

        return false;
    }

    /**
     * Frequency is in MHz with exclusive bounds, so 2412 (channel 1) counts and 5180 does not.
     */
    private boolean is24GHz(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * Rebuilds the list on every call, so totals start from zero each time and do not accumulate
     * across calls.
     */
    public List<WifiChanNoise> getWifiChanNoises() {
        return buildChannelNoiseList();
    }

    /**
     * Returns the channel number as a string, or "" for a list without 2.4 GHz channels. Because
     * totals are negative dBm sums, the highest total is the least crowded channel. Ties keep the
     * earlier entry, since the comparison is strict.
     */
    public String findBestChannel24(List<WifiChanNoise> chanList) {
        if (chanList == null) {
            throw new IllegalArgumentException("chanList is null");
        }

        if (chanList.isEmpty()) {
            return "";
        }

        // Starts from the first entry even if it is 5 GHz; the check below lets the first 2.4 GHz
        // entry replace it.
        int optimalChannelIdx = 0;
        int optimalChannel = chanList.get(optimalChannelIdx).channelNum;
        for (int i = 0 ; i < chanList.size() ; i++) {
            if (chanList.get(i).is24GHz()) {
                Log.d(TAG, "signal[chan:" + chanList.get(i).channelNum + "]=" + chanList.get(i).noise);
                // Example: entries 36 at -50, 1 at -120 and 6 at -80. The start index 0 is not 2.4
                // GHz, so channel 1 takes over. Then -80 > -120, so channel 6 wins and "6" is
                // returned.
                if (!chanList.get(optimalChannelIdx).is24GHz()
                        || chanList.get(i).noise > chanList.get(optimalChannelIdx).noise) {
                    optimalChannelIdx = i;
                    optimalChannel = chanList.get(optimalChannelIdx).channelNum;
                }
            }
        }
        Log.d(TAG, "recommendedChan:" + optimalChannel);

        // If no 2.4 GHz entry was seen, the index still points at a 5 GHz entry, so the result is
        // "".
        return chanList.get(optimalChannelIdx).is24GHz() ? Integer.toString(optimalChannel) : "";
    }
}
