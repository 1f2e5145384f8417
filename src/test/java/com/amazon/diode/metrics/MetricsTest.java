/*
 * Checks metric events by reading the lines the metrics client logs under its tag, one per event,
 * with region, group, schema, fields and the predefined list. A fake default uncaught-exception
 * handler is set before the first application is created and set again after each test, so every
 * app finds it as the handler already in place. It records each crash it receives along with how
 * many crash-counter lines had been logged by then, which lets the crash test show that the app
 * counted the crash before passing it on. The schema test changes the remote-config schemas and
 * restores the default at the end.
 */
package com.amazon.diode.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.diode.Host;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.metrics.minerva.MinervaMetricsRecorderImpl;
import com.amazon.diode.model.metrics.MetricsArcusModel;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.Predefined;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Metric events as the metrics client receives them (one log line each from its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    /**
     * The suffix every event line ends with: a space, then the predefined values as
     * Arrays.toString renders them.
     */
    private static final String PREDEFINED = " predefined=" + Arrays.toString(Predefined.values());

    /** One call of the handler the app found installed: the crash and the crash counts logged by then. */
    private static final class PassedOn {
        final Thread thread;
        final Throwable crash;
        /**
         * Crash-counter lines already logged when this handler ran; 1 means the app had recorded
         * the crash first.
         */
        final long countsBefore;

        PassedOn(Thread thread, Throwable crash, long countsBefore) {
            this.thread = thread;
            this.crash = crash;
            this.countsBefore = countsBefore;
        }
    }

    /**
     * Copy-on-write because the handler adds entries on the crashing thread while the test thread
     * reads the list.
     */
    private static final List<PassedOn> PASSED_ON = new CopyOnWriteArrayList<>();
    private static final Thread.UncaughtExceptionHandler PLATFORM_HANDLER = (thread, crash) ->
            PASSED_ON.add(new PassedOn(thread, crash, events().stream()
                    .filter(line -> line.contains("fields={Metric=DiodeAPKCrash, Counter=1}")).count()));
    /**
     * The handler in place before this class ran, put back after its last test.
     */
    private static Thread.UncaughtExceptionHandler original;

    /**
     * Robolectric creates the application before each test body, so the handler a platform would
     * have installed is put in place before the first application and again after each test: every
     * DiodeApplication finds it as the default when its onCreate runs.
     */
    @BeforeClass
    public static void installPlatformHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
    }

    @After
    public void reinstallPlatformHandler() {
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM_HANDLER);
    }

    @AfterClass
    public static void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private static List<String> events() {
        return ShadowLog.getLogsForTag(AmazonMinerva.TAG).stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }

    private static boolean logged(String regex) {
        // String.matches needs the whole line to fit the pattern, so callers escape literal braces
        // and brackets.
        return events().stream().anyMatch(line -> line.matches(regex));
    }

    @Test
    public void analyzerRunRecordsCompletionAndInferenceCount() throws Exception {
        final Application app = Host.setUp();
        Host.sendCommand(app, "{\"command\":\"analyze\",\"requestId\":\"m1\","
                + "\"args\":{\"resources\":[\"Storage\"]}}");

        final String group = "region=us-east-1 group=zf3aoewa ";
        // Brackets escaped so that the predefined suffix matches literally inside the regex.
        final String predefined = PREDEFINED.replace("[", "\\[").replace("]", "\\]");
        // One Storage run must log two events within 10 s: an inference count with any STORAGE_
        // code, and a completion with a decimal timer.
        assertTrue(Host.waitFor(() -> logged(group + "schema=ajjz/2/02330410 fields=\\{Analyzer="
                + "InternalStorageAnalyzer, Inference=STORAGE_[A-Z_]+, Counter=1\\}" + predefined)
                && logged(group + "schema=t7b2/2/01330410 fields=\\{Analyzer=InternalStorageAnalyzer,"
                + " Counter=1, Timer=[0-9.]+\\}" + predefined), 10_000));
    }

    @Test
    public void crashIsCountedThenPassedToThePreviousHandler() throws Exception {
        Host.setUp();
        final IllegalStateException crash = new IllegalStateException("crash");
        final Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // join returns only after the thread has ended, which is after the uncaught exception was
        // dispatched, so PASSED_ON already holds the call.
        thread.join();

        // Filtered by thread because PASSED_ON is static and can hold calls made by other tests'
        // threads.
        final List<PassedOn> calls = PASSED_ON.stream().filter(call -> call.thread == thread)
                .collect(Collectors.toList());
        assertEquals(1, calls.size());
        assertSame(crash, calls.get(0).crash);
        // A count of 1 shows the crash was counted exactly once before the previous handler
        // received it.
        assertEquals(1, calls.get(0).countsBefore);
    }

    @Test
    public void arcusSchemasChangeTheSchemaMinervaRecorderUses() throws Exception {
        final MinervaMetricsRecorderImpl recorder = new MinervaMetricsRecorderImpl(Host.setUp());
        final JSONObject config = new JSONObject(ArcusConfiguration.DEFAULT_ARCUS_CONFIG);
        // Applies the default config first, so the first completion event uses the default schema.
        MetricsArcusModel.processArcusMessage(config);
        recorder.recordAnalyzerCompletion("A", 5.0);
        // Overrides only the completion schema; the inference-count event that follows keeps its
        // own schema, as the third expected line shows.
        config.put("minervaMetricSchemas", new JSONObject().put("analyzerCompletedSchema", "abcd/2/1"));
        MetricsArcusModel.processArcusMessage(config);
        recorder.recordAnalyzerCompletion("A", 5.0);
        recorder.recordAnalyzerInferenceCount("A", "I");
        // Back to the default for whatever runs next in this process.
        config.put("minervaMetricSchemas", new JSONObject().put("analyzerCompletedSchema", "t7b2/2/02330410"));
        MetricsArcusModel.processArcusMessage(config);

        final String group = "region=us-east-1 group=" + MinervaMetricsRecorderImpl.DIODE_ANODE_METRIC_GROUP;
        // The exact, ordered list of all event lines, so any extra event logged during this test
        // fails it.
        assertEquals(Arrays.asList(
                group + " schema=t7b2/2/02330410 fields={Analyzer=A, Counter=1, Timer=5.0}" + PREDEFINED,
                group + " schema=abcd/2/1 fields={Analyzer=A, Counter=1, Timer=5.0}" + PREDEFINED,
                group + " schema=ajjz/2/02330410 fields={Analyzer=A, Inference=I, Counter=1}" + PREDEFINED),
                events());
    }
}
