/*
 * AnalyzerInfo describes an analyzer by name, version, resource and a set of tags. The
 * four-argument constructor rejects any null argument and splits the comma-delimited tag string
 * into the set. Equality and hashing cover all four values, and hasTags checks several tags at
 * once.
 */
package com.amazon.diode.api;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Analyzer information to identfy name, version and other decriptors
 */
final public class AnalyzerInfo {
    public final static String            TAG_SLOW_ANALYZER = "slow";
    public final Set<String> tags = new HashSet<>();
    public final String analyzerName;
    public final String version;
    public final String resourceName;
    public AnalyzerInfo(final String name, final String version, final String resourceName) {
        this(name, version, resourceName, "");
    }

    /**
     * Constructor for {@link AnalyzerInfo}.
     *
     * @param name         Human readable name for the analyzer.
     * @param version      Plain-text version for the analyzer.
     * @param resourceName The name of the resource this {@link Analyzer} is interested in.
     * @param analyzerTags String of comma delimited tags to describe the attributes of the analyzer.
     */
    public AnalyzerInfo(final String name, final String version, final String resourceName, String analyzerTags) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (version == null) {
            throw new IllegalArgumentException("version is null");
        }
        if (resourceName == null) {
            throw new IllegalArgumentException("resourceName is null");
        }
        if (analyzerTags == null) {
            throw new IllegalArgumentException("analyzerTags is null");
        }
        analyzerName = name;
        this.version = version;
        this.resourceName = resourceName;
        // Pieces are not trimmed, so "slow, fast" stores "slow" and " fast". Repeated tags
        // collapse into one set entry.
        String[] tags = analyzerTags.split(",");
        for (String tag : tags) {
            this.tags.add(tag);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnalyzerInfo)) {
            return false;
        }
        AnalyzerInfo otherAnalyzerInfo = (AnalyzerInfo) other;
        // Tags compare as sets, so infos built from "a,b" and "b,a,a" are equal when the other
        // fields match.
        return analyzerName.equals(otherAnalyzerInfo.analyzerName) &&
               version.equals(otherAnalyzerInfo.version) &&
               resourceName.equals(otherAnalyzerInfo.resourceName) &&
               tags.equals(otherAnalyzerInfo.tags);
    }

    public String getName() {
        return analyzerName;
    }

    public String getResource() {
        return resourceName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * At least one tag is required. The result is true only when every given tag is present: with
     * tags {slow}, hasTags("slow") is true and hasTags("slow", "x") is false.
     */
    public boolean hasTags(String... analyzerTags) {
        if (analyzerTags == null) {
            throw new IllegalArgumentException("analyzerTags is null");
        }
        if (analyzerTags.length == 0) {
            throw new IllegalArgumentException();
        }
        for (String tag : analyzerTags) {
            if (!tags.contains(tag)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same four values as equals, so equal infos always hash alike.
        return Objects.hash(analyzerName, version, resourceName, tags);
    }

    @Override
    public String toString() {
        // Tags are left out, so infos that differ only in tags print the same.
        return String.format("Name: %s, Version: %s, Resource %s", getName(), getVersion(), getResource());
    }
}
