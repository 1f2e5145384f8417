/*
 * Immutable record of one analyzer's inference: a code, optional metadata, a run status, a
 * severity and a timestamp. @JsonDeserialize sends JSON deserialization through the nested
 * builder. Because the builder prefix is empty, its method names match the JSON keys directly. The
 * builder tracks whether status was supplied, and build() substitutes SUCCESS when it was not, so
 * a missing status key still yields a non-null status. The constructor and the builder setters
 * both reject a null code or severity with NullPointerException, and equals, hashCode and toString
 * cover all five fields.
 */
package com.amazon.diode.model;

import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Class storing inference details for a single Analyzer.
 */
@JsonDeserialize(builder = InferenceDetails.InferenceDetailsBuilder.class)
public final class InferenceDetails extends JsonSerializable {
    public static final long serialVersionUID = 1L;

    public final String code;
    public final String metadata;
    public final AnalyzerRunStatus status;
    public final Severity severity;
    public final long timestamp;

    public InferenceDetails(String code, String metadata, AnalyzerRunStatus status, Severity severity, long timestamp) {
        // Only code and severity are checked; metadata may be null, and status can be null when
        // passed directly here or through status(null) on the builder.
        if (code == null) {
            throw new NullPointerException("code is marked non-null but is null");
        }
        if (severity == null) {
            throw new NullPointerException("severity is marked non-null but is null");
        }
        this.code = code;
        this.metadata = metadata;
        this.status = status;
        this.severity = severity;
        this.timestamp = timestamp;
    }

    /**
     * Unknown JSON keys are skipped instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static final class InferenceDetailsBuilder {
        public String code;
        public String metadata;
        /**
         * Becomes true once status() has been called, even with null; a missing status key leaves
         * it false.
         */
        public boolean status$set;
        // Only used so that in deserialization the status is set to default if the member is missing
        public AnalyzerRunStatus status$value;
        public Severity severity;
        public long timestamp;

        // Falls back to the default status when status was never set.
        public InferenceDetails build() {
            // If the builder never got code or severity it passes null here and the constructor
            // throws, so JSON lacking either key fails; a missing timestamp stays 0.
            return new InferenceDetails(this.code, this.metadata,
                (!this.status$set) ? InferenceDetails.$default$status() : this.status$value, this.severity, this.timestamp);
        }

        /**
         * Rejecting null here makes the error appear when the bad value is supplied rather than
         * later in build().
         */
        public InferenceDetailsBuilder code(String code) {
            if (code == null) {
                throw new NullPointerException("code is marked non-null but is null");
            }
            this.code = code;
            return this;
        }

        public InferenceDetailsBuilder metadata(String metadata) {
            this.metadata = metadata;
            return this;
        }

        public InferenceDetailsBuilder severity(Severity severity) {
            if (severity == null) {
                throw new NullPointerException("severity is marked non-null but is null");
            }
            this.severity = severity;
            return this;
        }

        /**
         * Sets a boolean flag as true upon setting the status. This allows us to set a default status
         * in case of missing or corrupt status in analysis.json.
         * @param status analyzer status
         */
        public InferenceDetailsBuilder status(AnalyzerRunStatus status) {
            // The flag is set even for null, so status(null) yields a null status rather than the
            // SUCCESS default.
            this.status$value = status;
            this.status$set = true;
            return this;
        }

        public InferenceDetailsBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public String toString() {
            // Prints status$value, so an unset status shows as null even though build() would use
            // SUCCESS.
            return "InferenceDetails.InferenceDetailsBuilder(code=" + this.code
                    + ", metadata=" + this.metadata
                    + ", status$value=" + this.status$value
                    + ", severity=" + this.severity
                    + ", timestamp=" + this.timestamp + ")";
        }
    }

    public static AnalyzerRunStatus $default$status() {
        return AnalyzerRunStatus.SUCCESS;
    }

    public static InferenceDetailsBuilder builder() {
        return new InferenceDetailsBuilder();
    }

    public static InferenceDetails fromJson(String json) {
        return JsonSerializable.fromJson(json, InferenceDetails.class);
    }

    public String getCode() {
        return code;
    }

    public String getMetadata() {
        return metadata;
    }

    public Severity getSeverity() {
        return severity;
    }

    public AnalyzerRunStatus getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The class is final, so this reduces to an instanceof test.
     */
    public boolean canEqual(Object other) {
        return other instanceof InferenceDetails;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof InferenceDetails)) {
            return false;
        }
        InferenceDetails that = (InferenceDetails) other;
        if (!that.canEqual(this)) {
            return false;
        }
        // The primitive timestamp is compared first; each remaining field is compared null-safely,
        // with two nulls counting as equal.
        if (getTimestamp() != that.getTimestamp()) {
            return false;
        }
        String thisCode = getCode();
        String thatCode = that.getCode();
        if (thisCode == null ? thatCode != null : !thisCode.equals(thatCode)) {
            return false;
        }
        String thisMetadata = getMetadata();
        String thatMetadata = that.getMetadata();
        if (thisMetadata == null ? thatMetadata != null : !thisMetadata.equals(thatMetadata)) {
            return false;
        }
        AnalyzerRunStatus thisStatus = getStatus();
        AnalyzerRunStatus thatStatus = that.getStatus();
        if (thisStatus == null ? thatStatus != null : !thisStatus.equals(thatStatus)) {
            return false;
        }
        Severity thisSeverity = getSeverity();
        Severity thatSeverity = that.getSeverity();
        if (thisSeverity == null ? thatSeverity != null : !thisSeverity.equals(thatSeverity)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result * 59 + hash, with 43 used for a null field.
        final int prime = 59;
        long ts = getTimestamp();
        int result = 1;
        // Folds the long into an int by XORing its high and low 32 bits; for timestamp 1 this adds
        // 1, so result becomes 1 * 59 + 1 = 60.
        result = result * prime + (int) (ts ^ (ts >>> 32));
        String thisCode = getCode();
        result = result * prime + (thisCode == null ? 43 : thisCode.hashCode());
        String thisMetadata = getMetadata();
        result = result * prime + (thisMetadata == null ? 43 : thisMetadata.hashCode());
        AnalyzerRunStatus thisStatus = getStatus();
        result = result * prime + (thisStatus == null ? 43 : thisStatus.hashCode());
        Severity thisSeverity = getSeverity();
        result = result * prime + (thisSeverity == null ? 43 : thisSeverity.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "InferenceDetails(code=" + getCode()
                + ", metadata=" + getMetadata()
                + ", status=" + getStatus()
                + ", severity=" + getSeverity()
                + ", timestamp=" + getTimestamp() + ")";
    }
}
