/*
 * Plain holder for one Inference row, whose constants name the columns used by the table and the
 * insert query. _id starts at 0, which the insert adapter maps to NULL so that the database
 * assigns the key.
 */
package com.amazon.diode.persistent;

public class Inference {
    public static final String ID_COLUMN = "_id";

    public final static String ANALYSIS_ID_COLUMN = "analysisId";
    public final static String CODE_COLUMN = "code";
    public final static String METADATA_COLUMN = "metadata";
    public final static String SEVERITY_COLUMN = "severity";

    public final static String BY_ID = "WHERE _id IN (?)";

    public int _id;

    public final String analysisId;

    public final String code;

    /**
     * metadata is the only field that is not final, so it alone can change after construction.
     */
    public String metadata;

    public final String severity;

    public Inference(final String analysisId, final String code, final String metadata, final String severity) {
        this.analysisId = analysisId;
        this.code = code;
        this.metadata = metadata;
        this.severity = severity;
    }
}
