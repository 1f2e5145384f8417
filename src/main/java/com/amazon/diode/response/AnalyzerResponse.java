package com.amazon.diode.response;

import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.AnalyzerType;
import com.amazon.diode.model.DataSource;
import com.amazon.diode.model.ErrorCode;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.ResponseType;
import com.amazon.diode.serializable.JsonSerializable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * Response sent back to the requesting entity.
 *
 */
@JsonDeserialize(builder = AnalyzerResponse.AnalyzerResponseBuilder.class)
@Value
@EqualsAndHashCode(callSuper = false)
public final class AnalyzerResponse extends JsonSerializable {
    public static final long serialVersionUID = 1L;
    /**
     * This is the default deviceTypeId when the builder never sets it. An explicit
     * deviceTypeId(null) keeps null instead of this value.
     */
    public static final String UNSET_DEVICE_TYPE = "";
    /**
     * This is the shared "not set" marker for rxTimestamp and txTimestamp. A caller passing -1
     * explicitly cannot be told apart from an unset value.
     */
    public static final long UNSET_TIMESTAMP = -1;

    /** Request Id in the request. */
    @NonNull
    public String requestId;

    /** Directed Id. */
    public String directedId;

    /** Amazon Customer Id. */
    public String customerId;

    /** DSN of the device. */
    @NonNull
    public String dsn;

    /** Device type Id in the request. */
    public String deviceTypeId;

    /** Map of Analyzer -> Resources it can measure / assess. */
    @NonNull
    public Map<String, List<String>> supportedResources;

    /** Analyzer Inference results. */
    public Map<String, List<InferenceDetails>> inferenceResults;

    /** Trigger Type from the request. */
    @NonNull
    public AnalyzerTriggerType triggerType;

    /** Type of Analyzer. */
    public AnalyzerType analyzerType;

    /** Response type to the request. */
    public ResponseType responseType;

    /** Return application error codes. */
    public int errorCode;

    /** Time at which the request was received. */
    public long rxTimestamp;

    /** Time at which the response is sent. */
    public long txTimestamp;

    /** Data source of this response. */
    public DataSource dataSource;

    public static AnalyzerResponseBuilder builder() {
        return new AnalyzerResponseBuilder();
    }

    /**
     * Initialize AnalyzerResponse instance from the given json.
     *
     * @param classJson
     *            JSON representing a {@code AnalyzerResponse}
     * @return new instance of {@code AnalyzerResponse}
     */
    public static AnalyzerResponse fromJson(final String classJson) {
        // When Jackson parses this class, the @JsonDeserialize annotation sends it through
        // AnalyzerResponseBuilder. Parsed JSON therefore gets the same defaults and null checks as
        // code that uses builder().
        return fromJson(classJson, AnalyzerResponse.class);
    }

    /**
     * {@code AnalyzerResponse} builder static inner class.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class AnalyzerResponseBuilder {
        /**
         * Because withPrefix is empty, JSON property names map directly to the methods below, for
         * example "requestId" to requestId(...). Because of ignoreUnknown, extra properties are
         * skipped rather than rejected. Required fields that are never set stay null here until
         * build().
         */
        public String requestId;
        public String directedId;
        public String customerId;
        public String dsn;
        /**
         * Fields with a default are stored as a $value paired with a $set flag. build() looks only
         * at the flag, so an explicitly set null or 0 is kept. For example, rxTimestamp(0) yields
         * 0, while never calling it yields -1.
         */
        public String deviceTypeId$value;
        public Map<String, List<String>> supportedResources;
        public Map<String, List<InferenceDetails>> inferenceResults;
        public AnalyzerTriggerType triggerType;
        public AnalyzerType analyzerType$value;
        public ResponseType responseType$value;
        public int errorCode$value;
        public long rxTimestamp$value;
        public long txTimestamp$value;
        public DataSource dataSource$value;


        /**
         * {@code requestId} builder method.
         *
         * @param requestId
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder requestId(final String requestId) {
            // Required fields reject null as soon as they are set. A required field that is never
            // set is still null at build() and is rejected by the null check on the
            // Lombok-generated constructor.
            if (requestId == null) {
                throw new NullPointerException("requestId is marked non-null but is null");
            }
            this.requestId = requestId;
            return this;
        }

        /**
         * {@code directedId} builder method.
         *
         * @param directedId
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder directedId(final String directedId) {
            this.directedId = directedId;
            return this;
        }

        /**
         * {@code customerId} builder method.
         *
         * @param customerId
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder customerId(final String customerId) {
            this.customerId = customerId;
            return this;
        }

        /**
         * {@code dsn} builder method.
         *
         * @param dsn
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder dsn(final String dsn) {
            if (dsn == null) {
                throw new NullPointerException("dsn is marked non-null but is null");
            }
            this.dsn = dsn;
            return this;
        }

        /**
         * {@code deviceTypeId} builder setter method.
         *
         * @param deviceTypeId
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder deviceTypeId(final String deviceTypeId) {
            this.deviceTypeId$value = deviceTypeId;
            // The flag is set even when the value is null, so null overrides the empty-string
            // default.
            this.deviceTypeId$set = true;
            return this;
        }

        /**
         * {@code supportedResources} builder setter method.
         *
         * @param supportedResources
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder supportedResources(final Map<String, List<String>> supportedResources) {
            if (supportedResources == null) {
                throw new NullPointerException("supportedResources is marked non-null but is null");
            }
            this.supportedResources = supportedResources;
            return this;
        }

        /**
         * {@code inferenceResults} builder setter method.
         *
         * @param inferenceResults
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder inferenceResults(final Map<String, List<InferenceDetails>> inferenceResults) {
            this.inferenceResults = inferenceResults;
            return this;
        }

        /**
         * {@code triggerType} builder method.
         *
         * @param triggerType
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder triggerType(final AnalyzerTriggerType triggerType) {
            if (triggerType == null) {
                throw new NullPointerException("triggerType is marked non-null but is null");
            }
            this.triggerType = triggerType;
            return this;
        }

        /**
         * {@code analyzerType} builder setter method.
         *
         * @param analyzerType
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder analyzerType(final AnalyzerType analyzerType) {
            this.analyzerType$value = analyzerType;
            this.analyzerType$set = true;
            return this;
        }

        /**
         * {@code responseType} builder setter method.
         *
         * @param responseType
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder responseType(final ResponseType responseType) {
            this.responseType$value = responseType;
            this.responseType$set = true;
            return this;
        }

        /**
         * {@code errorCode} builder setter method.
         *
         * @param errorCode
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder errorCode(final int errorCode) {
            this.errorCode$value = errorCode;
            this.errorCode$set = true;
            return this;
        }

        /**
         * {@code rxTimestamp} builder setter method.
         *
         * @param rxTimestamp
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder rxTimestamp(final long rxTimestamp) {
            this.rxTimestamp$value = rxTimestamp;
            this.rxTimestamp$set = true;
            return this;
        }

        /**
         * {@code txTimestamp} builder setter method.
         *
         * @param txTimestamp
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder txTimestamp(final long txTimestamp) {
            this.txTimestamp$value = txTimestamp;
            this.txTimestamp$set = true;
            return this;
        }

        /**
         * {@code dataSource} builder setter method.
         *
         * @param dataSource
         *            field to set
         * @return {@code AnalyzerResponse} builder
         */
        public AnalyzerResponseBuilder dataSource(DataSource dataSource) {
            this.dataSource$value = dataSource;
            this.dataSource$set = true;
            return this;
        }

        /**
         * returns {@code AnalyzerResponse} built from the parameters previously set.
         *
         * @return a {@code AnalyzerResponse} built with parameters of this {@code AnalyzerResponse.AnalyzerResponseBuilder}
         */
        public AnalyzerResponse build() {

            // Each optional field takes its $value only when its $set flag is true, and its
            // $default$ method otherwise. The builder is not reset, so repeated calls build new
            // instances from the same state.
            return new AnalyzerResponse(
                    this.requestId,
                    this.directedId,
                    this.customerId,
                    this.dsn,
                    this.deviceTypeId$set ? deviceTypeId$value : $default$deviceTypeId(),
                    this.supportedResources,
                    this.inferenceResults,
                    this.triggerType,
                    this.analyzerType$set ? analyzerType$value : $default$analyzerType(),
                    this.responseType$set ? responseType$value : $default$responseType(),
                    this.errorCode$set ? errorCode$value : $default$errorCode(),
                    this.rxTimestamp$set ? rxTimestamp$value : $default$rxTimestamp(),
                    this.txTimestamp$set ? txTimestamp$value : $default$txTimestamp(),
                    this.dataSource$set ? dataSource$value : $default$dataSource());
        }

        /**
         * Each flag stays false until its setter runs. They are public, so assigning a $value
         * field directly without setting its flag leaves build() using the default.
         */
        public boolean deviceTypeId$set = false;
        public boolean analyzerType$set = false;
        public boolean responseType$set = false;
        public boolean errorCode$set = false;
        public boolean rxTimestamp$set = false;
        public boolean txTimestamp$set = false;
        public boolean dataSource$set = false;



        @Override
        public String toString() {
            // This prints the raw $value fields, not the resolved defaults. Before any setter
            // runs, it shows errorCode$value=0 and rxTimestamp$value=0, although build() would use
            // NO_ERROR's value and -1.
            return new StringBuilder("AnalyzerResponse.AnalyzerResponseBuilder(requestId=").append(this.requestId).append(", directedId=").append(this.directedId).append(", customerId=").append(this.customerId).append(", dsn=").append(this.dsn).append(", deviceTypeId$value=").append(this.deviceTypeId$value).append(", supportedResources=").append(this.supportedResources).append(", inferenceResults=").append(this.inferenceResults).append(", triggerType=").append(this.triggerType).append(", analyzerType$value=").append(this.analyzerType$value).append(", responseType$value=").append(this.responseType$value).append(", errorCode$value=").append(this.errorCode$value).append(", rxTimestamp$value=").append(this.rxTimestamp$value).append(", txTimestamp$value=").append(this.txTimestamp$value).append(", dataSource$value=").append(this.dataSource$value).append(")").toString();
        }
    }

    /**
     * Return the default AnalyzerType.
     *
     * @return the default AnalyzerType
     */
    public static AnalyzerType $default$analyzerType() {
        return AnalyzerType.DEVICE;
    }

    /**
     * Return the default DataSource.
     *
     * @return the default DataSource
     */
    public static DataSource $default$dataSource() {
        return DataSource.DEVICE;
    }

    /**
     * Return the default deviceTypeId.
     *
     * @return the default deviceTypeId
     */
    public static String $default$deviceTypeId() {
        return UNSET_DEVICE_TYPE;
    }

    /**
     * Return the default error code.
     *
     * @return the default error code
     */
    public static int $default$errorCode() {
        // The default is taken from ErrorCode.NO_ERROR's numeric value rather than written as a
        // literal, so a response without an error code reports no error.
        return ErrorCode.NO_ERROR.getValue();
    }

    /**
     * Return the default response type.
     *
     * @return the default response type
     */
    public static ResponseType $default$responseType() {
        return ResponseType.ANALYSIS;
    }

    /**
     * Return the default rx timestamp.
     *
     * @return the default rx timestamp
     */
    public static long $default$rxTimestamp() {
        return UNSET_TIMESTAMP;
    }

    /**
     * Return the default tx timestamp.
     *
     * @return the default tx timestamp
     */
    public static long $default$txTimestamp() {
        // This uses the same marker as rxTimestamp, so an unset send time and an unset receive
        // time look identical.
        return UNSET_TIMESTAMP;
    }
}
