package com.amazon.diode.persistent;

public class Analysis {
    public static final String ID_COLUMN = "_id";
    public static final String START_TIME_COLUMN = "startTime";
    /**
     * These strings select a branch by exact equality in the provider's delete, and are never run
     * as SQL.
     */
    public static final String OLDER_THAN = "WHERE startTime < ?";
    public static final String BY_ID = "WHERE analysisId = ?";

    /**
     * The field name matches ID_COLUMN.
     */
    public final String _id;

    public final long startTime;

    /**
     * Default constructor
     * @param id The id of the analysis
     * @param startTime The timestamp when the analysis started
     */
    public Analysis(String id, long startTime) {
        _id = id;
        this.startTime = startTime;
    }
}
