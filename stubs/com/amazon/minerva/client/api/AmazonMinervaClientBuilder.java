package com.amazon.minerva.client.api;

import android.content.Context;

/**
 * Stand-in for the builder of the device metrics client {@link AmazonMinerva}.
 */
public class AmazonMinervaClientBuilder {
    private String region;

    private AmazonMinervaClientBuilder() {
    }

    /**
     * @param context the caller's context.
     * @return a builder with no region set.
     */
    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    /**
     * @param region the region the events are for (only named in each logged event).
     * @return this builder.
     */
    public AmazonMinervaClientBuilder withRegion(String region) {
        this.region = region;
        return this;
    }

    public AmazonMinerva build() {
        return new AmazonMinerva(region);
    }
}
