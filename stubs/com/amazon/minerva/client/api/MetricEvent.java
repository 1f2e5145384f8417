package com.amazon.minerva.client.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for one metrics event of the device metrics client: a metric group and schema id plus
 * named values and the predefined fields asked for, kept in the order they were added.
 */
public class MetricEvent {
    private final String groupId;
    private final String schemaId;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final List<Predefined> predefined = new ArrayList<>();

    public MetricEvent(String groupId, String schemaId) {
        this.groupId = groupId;
        this.schemaId = schemaId;
    }

    public void addString(String name, String value) {
        fields.put(name, value);
    }

    public void addLong(String name, long value) {
        fields.put(name, value);
    }

    public void addDouble(String name, double value) {
        fields.put(name, value);
    }

    public void addPredefined(Predefined field) {
        predefined.add(field);
    }

    /**
     * @return "group=G schema=S fields={NAME=value, ...} predefined=[FIELD, ...]".
     */
    @Override
    public String toString() {
        return "group=" + groupId + " schema=" + schemaId + " fields=" + fields
                + " predefined=" + predefined;
    }
}
