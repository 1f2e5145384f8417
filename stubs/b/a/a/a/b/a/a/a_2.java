package b.a.a.a.b.a.a;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the log analyzer's generated protobuf classes, under the name the app's code gives
 * them. {@link b_2} is one inference, written on the wire as (proto3):
 * <pre>
 * message Inference {
 *   string code = 1;
 *   string severity = 2;              // a Severity constant name
 *   repeated Entry metadata = 3;      // same bytes as map&lt;string, string&gt; metadata = 3
 * }
 * message Entry {
 *   string key = 1;
 *   string value = 2;
 * }
 * </pre>
 * Absent strings read as "", a repeated key keeps its last value, unknown fields are skipped.
 */
public final class a_2 {
    private a_2() {
    }

    /**
     * One inference.
     */
    public static final class b_2 {
        /**
         * Parses an inference with protobuf's {@link CodedInputStream}.
         */
        public static final b.c.a.c<b_2> i = b_2::parse;

        private final String code;
        private final String severity;
        private final d metadata;

        private b_2(String code, String severity, d metadata) {
            this.code = code;
            this.severity = severity;
            this.metadata = metadata;
        }

        /**
         * @return the inference code
         */
        public String k() {
            return code;
        }

        /**
         * @return the severity name
         */
        public String l() {
            return severity;
        }

        /**
         * @return the metadata
         */
        public d m() {
            return metadata;
        }

        private static b_2 parse(byte[] data) throws InvalidProtocolBufferException {
            final CodedInputStream input = CodedInputStream.newInstance(data);
            String code = "";
            String severity = "";
            final Map<String, String> metadata = new LinkedHashMap<>();
            try {
                while (true) {
                    final int tag = input.readTag();
                    if (tag == 0) {
                        break;
                    } else if (tag == tag(1)) {
                        code = input.readStringRequireUtf8();
                    } else if (tag == tag(2)) {
                        severity = input.readStringRequireUtf8();
                    } else if (tag == tag(3)) {
                        final int limit = input.pushLimit(input.readRawVarint32());
                        String key = "";
                        String value = "";
                        while (true) {
                            final int entryTag = input.readTag();
                            if (entryTag == 0) {
                                break;
                            } else if (entryTag == tag(1)) {
                                key = input.readStringRequireUtf8();
                            } else if (entryTag == tag(2)) {
                                value = input.readStringRequireUtf8();
                            } else if (!input.skipField(entryTag)) {
                                break;
                            }
                        }
                        input.checkLastTagWas(0);
                        input.popLimit(limit);
                        metadata.put(key, value);
                    } else if (!input.skipField(tag)) {
                        break;
                    }
                }
                input.checkLastTagWas(0);
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return new b_2(code, severity, new d(metadata));
        }

        /**
         * Tag of a length-delimited field: field number shifted left 3, wire type 2.
         */
        private static int tag(int fieldNumber) {
            return fieldNumber << 3 | 2;
        }
    }

    /**
     * An inference's metadata.
     */
    public static final class d {
        private final Map<String, String> entries;

        private d(Map<String, String> entries) {
            this.entries = Collections.unmodifiableMap(entries);
        }

        /**
         * @return the metadata entries, key to value
         */
        public Map<String, String> c() {
            return entries;
        }
    }
}
