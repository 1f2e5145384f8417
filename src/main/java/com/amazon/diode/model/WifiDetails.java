/*
 * Mutable holder for one network's history: a hashed SSID, an encoded history buffer, and a start
 * and end time, with getters, setters and a builder. Nothing is validated. The builder simply
 * forwards its fields to the constructor, so builder fields that were never set arrive as null or
 * 0.
 */
package com.amazon.diode.model;

public class WifiDetails {
    public String hashedSSID;
    /**
     * The StringBuffer is kept by reference, not copied, so text appended through
     * getEncodedHistory() or by whoever passed it in changes this object too.
     */
    public StringBuffer encodedHistory;
    public long starttime;
    public long endtime;

    /**
     * Stores the arguments exactly as given, with no checks.
     */
    public WifiDetails(String hashedSSID, StringBuffer encodedHistory, long starttime, long endtime) {
        this.hashedSSID = hashedSSID;
        this.encodedHistory = encodedHistory;
        this.starttime = starttime;
        this.endtime = endtime;
    }

    public static WifiDetailsBuilder builder() {
        return new WifiDetailsBuilder();
    }

    public StringBuffer getEncodedHistory() {
        return this.encodedHistory;
    }

    public long getEndtime() {
        return this.endtime;
    }

    public String getHashedSSID() {
        return this.hashedSSID;
    }

    public long getStarttime() {
        return this.starttime;
    }

    /**
     * Replaces only the reference; the previous buffer is left as it was.
     */
    public void setEncodedHistory(StringBuffer encodedHistory) {
        this.encodedHistory = encodedHistory;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public void setHashedSSID(String hashedSSID) {
        this.hashedSSID = hashedSSID;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public static class WifiDetailsBuilder {
        public String hashedSSID;
        public StringBuffer encodedHistory;
        public long starttime;
        public long endtime;

        public WifiDetailsBuilder() {
        }

        /**
         * Each call builds a new WifiDetails, but instances built from the same builder share one
         * encodedHistory buffer.
         */
        public WifiDetails build() {
            return new WifiDetails(this.hashedSSID, this.encodedHistory, this.starttime, this.endtime);
        }

        public WifiDetailsBuilder encodedHistory(StringBuffer encodedHistory) {
            this.encodedHistory = encodedHistory;
            return this;
        }

        public WifiDetailsBuilder endtime(long endtime) {
            this.endtime = endtime;
            return this;
        }

        public WifiDetailsBuilder hashedSSID(String hashedSSID) {
            this.hashedSSID = hashedSSID;
            return this;
        }

        public WifiDetailsBuilder starttime(long starttime) {
            this.starttime = starttime;
            return this;
        }

        @Override
        public String toString() {
            // Concatenating the StringBuffer prints its current contents.
            return "WifiDetails.WifiDetailsBuilder(hashedSSID="
                    + this.hashedSSID + ", encodedHistory=" + this.encodedHistory
                    + ", starttime=" + this.starttime + ", endtime=" + this.endtime + ")";
        }
    }
}
