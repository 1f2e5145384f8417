/*
 * Exercises AnalysisContentProvider through a ContentResolver. An analysis row is inserted first,
 * and its URI then takes inference inserts whose values are protobuf bytes built by inference. The
 * round-trip test checks change notifications, decoding of code, severity and metadata, deletion
 * by row id, cascading deletion and age-based cleanup. The second test checks the request shapes
 * the provider refuses. Provider writes go through Host.offMainThread.
 */
package com.amazon.diode.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.util.Pair;

import com.amazon.diode.Host;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalysisContentProviderTest {

    /** The content values a log analyzer inserts: one inference as protobuf bytes. */
    public static ContentValues inference(String code, String severity, String key, String value)
            throws IOException {
        // Inner message: one key/value entry, with the key as field 1 and the value as field 2.
        final ByteArrayOutputStream entry = new ByteArrayOutputStream();
        final CodedOutputStream entryOut = CodedOutputStream.newInstance(entry);
        entryOut.writeString(1, key);
        entryOut.writeString(2, value);
        // Flushes the buffered bytes into the stream; without it toByteArray could return an
        // incomplete entry.
        entryOut.flush();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        // Outer message: code as field 1, the severity name as field 2 and the encoded entry
        // embedded as field 3.
        out.writeString(1, code);
        out.writeString(2, severity);
        out.writeByteArray(3, entry.toByteArray());
        out.flush();
        final ContentValues values = new ContentValues();
        // The whole inference goes into this single column as one byte array.
        values.put(AnalysisContentProvider.INFERENCE_CONTENT_VALUE, bytes.toByteArray());
        return values;
    }

    @Test
    public void inferencesRoundTripThroughContentResolver() throws Exception {
        final Application app = Host.setUp();
        // The log analyzer reaches the provider from another process, off the main thread.
        Host.offMainThread(() -> {
            final ContentResolver resolver = app.getContentResolver();
            final Uri analysis = AnalysisContentProvider.insertAnalysis(app, "a1");
            assertEquals(AnalysisContentProvider.getUriForAnalysis("a1"), analysis);
            // The analysis URI reports a directory type, one analysis holding many inferences.
            assertEquals("vnd.android.cursor.dir/vnd.com.amazon.diode.inference", resolver.getType(analysis));
            final AtomicInteger changes = new AtomicInteger();
            // With a null handler onChange is called without being posted, so the count is already
            // 2 right after the two inserts.
            resolver.registerContentObserver(analysis, false, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changes.incrementAndGet();
                }
            });

            resolver.insert(analysis, inference("DNS_FAILURE", "MAJOR", "server", "10.0.0.1"));
            resolver.insert(analysis, inference("WIFI_DROP", "WARNING", "count", "3"));
            assertEquals(2, changes.get());

            // Each pair is the row id and the decoded inference, in insertion order, as the index
            // checks below assume.
            List<Pair<Integer, InferenceDetails>> stored = AnalysisContentProvider.queryInferences(app, "a1");
            assertEquals(2, stored.size());
            final InferenceDetails first = stored.get(0).second;
            assertEquals("DNS_FAILURE", first.code);
            assertEquals(Severity.MAJOR, first.severity);
            // metadata is JSON text built from the key/value entries.
            assertEquals("10.0.0.1", new JSONObject(first.metadata).getString("server"));
            assertEquals(Severity.WARNING, stored.get(1).second.severity);

            // Deletes by the row id the query returned; exactly one row goes.
            assertEquals(1, AnalysisContentProvider.deleteInferences(app, "a1",
                    Collections.singletonList(String.valueOf(stored.get(0).first))));
            stored = AnalysisContentProvider.queryInferences(app, "a1");
            assertEquals(1, stored.size());
            assertEquals("WIFI_DROP", stored.get(0).second.code);

            // Deleting the analysis takes its inferences with it (foreign key cascade).
            assertEquals(1, AnalysisContentProvider.deleteAnalysis(app, "a1"));
            assertTrue(AnalysisContentProvider.queryInferences(app, "a1").isEmpty());
            AnalysisContentProvider.insertAnalysis(app, "a3");
            // A cutoff one millisecond after now makes a3 old; the count of 1 shows only a3 was
            // left to delete.
            assertEquals(1, AnalysisContentProvider.deleteOldAnalyses(app, System.currentTimeMillis() + 1));
            return null;
        });
    }

    @Test
    public void unsupportedRequestsAreRefused() throws Exception {
        final Application app = Host.setUp();
        final ContentResolver resolver = app.getContentResolver();
        final Uri analysis = Host.offMainThread(() -> AnalysisContentProvider.insertAnalysis(app, "a2"));

        // A selection on an analysis URI is refused with IllegalArgumentException, and so is a raw
        // WHERE clause on the analyses URI.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(analysis, "_id = ?", new String[]{"1"}));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.delete(AnalysisContentProvider.URI_ANALYSES, "WHERE 1", null));
        // Queries with a selection on an analysis URI are not supported.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(analysis, null, "code = ?", new String[]{"x"}, null));
        // An inference for an analysis that was never inserted breaks the foreign key.
        assertThrows(SQLiteConstraintException.class,
                () -> Host.offMainThread(() -> resolver.insert(AnalysisContentProvider.getUriForAnalysis("none"),
                        inference("X", "INFO", "k", "v"))));
    }
}
