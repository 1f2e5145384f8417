/*
 * Runs NetworkLogAnalyzer end to end against a fake log-analyzer service bound in place of the
 * real app. The analyze helper starts the host app and the Orchestrator and waits for the start to
 * emit the configuration. It then runs the analyzer on demand and collects every emitted inference
 * until the stream ends. FakeLogAnalyzer answers process with ACCEPTED at once and, on its own
 * thread, writes results into the request's result URI and then broadcasts the final status. Its
 * wait on emitted ties the fake's broadcast to the subscriber's progress.
 */
package com.amazon.diode.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import b.a.a.a.a.ErrorModel;
import b.a.a.a.a.LogAnalyzerService;
import b.a.a.a.a.RequestModel;
import b.a.a.a.a.ResponseModel;

import com.amazon.diode.Host;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.model.AnalyzerRunStatus;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.persistent.AnalysisContentProvider;
import com.amazon.diode.persistent.AnalysisContentProviderTest;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.Pair;
import com.amazon.reactive.ValueSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkLogAnalyzerTest {
    /**
     * Filled by the subscriber callbacks and polled from the fake's thread and the test thread, so
     * it has to be a thread-safe list.
     */
    private final List<InferenceDetails> emitted = new CopyOnWriteArrayList<>();
    /**
     * Set on either onError or onCompleted, so analyze stops waiting whichever way the stream
     * ends.
     */
    private final AtomicBoolean completed = new AtomicBoolean();

    /**
     * The log-analyzer app: accepts the request; on its own thread delivers two inferences into the
     * request's result URI (COMPLETED only), then broadcasts the final status.
     */
    private final class FakeLogAnalyzer extends LogAnalyzerService.Stub {
        private final Application app;
        private final String finalStatus;
        /**
         * Written inside process and read by the test thread after analyze returns; the request
         * supplies the categories and the analysisId that the tests check.
         */
        private volatile RequestModel request;

        FakeLogAnalyzer(Application app, String finalStatus) {
            this.app = app;
            this.finalStatus = finalStatus;
        }

        @Override
        public ResponseModel process(RequestModel request) {
            this.request = request;
            new Thread(() -> {
                // The intent is built before the branch so that both outcomes carry the status and
                // the request's analysisId under REQUEST_ID.
                final Intent response = new Intent(NetworkLogAnalyzer.RESPONSE_ACTION)
                        .putExtra(NetworkLogAnalyzer.STATUS, finalStatus)
                        .putExtra(NetworkLogAnalyzer.REQUEST_ID, request.analysisId);
                try {
                    if ("COMPLETED".equals(finalStatus)) {
                        final Uri results = Uri.parse(request.resultUri);
                        app.getContentResolver().insert(results,
                                AnalysisContentProviderTest.inference("DNS_FAILURE", "MAJOR", "server", "10.0.0.1"));
                        app.getContentResolver().insert(results,
                                AnalysisContentProviderTest.inference("WIFI_DROP", "WARNING", "count", "3"));
                        // The analyzer makes no final sweep after COMPLETED: report once it has
                        // taken the results, so the test does not race its observer.
                        final long end = System.currentTimeMillis() + 10_000;
                        // Polls every 10 ms until both inferences have been emitted or 10 seconds
                        // have passed. On timeout the broadcast still goes out, and the count
                        // assertion in the test then fails.
                        while (emitted.size() < 2 && System.currentTimeMillis() < end) {
                            Thread.sleep(10);
                        }
                    } else {
                        // For any status other than COMPLETED no results are written, and a single
                        // NO_LOGS error goes with the broadcast. failedAnalysisGivesAnalysisError
                        // expects that error in the inference metadata.
                        final ErrorModel error = new ErrorModel();
                        error.code = "NO_LOGS";
                        error.message = "no logs";
                        response.putParcelableArrayListExtra(NetworkLogAnalyzer.ERROR,
                                new ArrayList<>(Collections.singletonList(error)));
                    }
                } catch (Exception e) {
                    // This runs on the fake's thread, so the exception does not fail the test
                    // directly; the broadcast is never sent and analyze times out instead.
                    throw new RuntimeException(e);
                }
                app.sendBroadcast(response);
            }).start();
            // Returned before the thread's work is done, so the analyzer sees acceptance first and
            // the results and status later.
            final ResponseModel accepted = new ResponseModel();
            accepted.status = "ACCEPTED";
            accepted.requestId = request.analysisId;
            return accepted;
        }
    }

    /** Starts the orchestrator and runs NetworkLogAnalyzer as an on-demand slow analyzer. */
    private FakeLogAnalyzer analyze(String finalStatus) throws Exception {
        final Application app = Host.setUp();
        final FakeLogAnalyzer fake = new FakeLogAnalyzer(app, finalStatus);
        // When the app binds to the log-analyzer component, Robolectric hands it this stub.
        shadowOf(app).setComponentNameAndServiceForBindService(
                NetworkLogAnalyzer.REQUEST_DESTINATION_COMPONENT, fake);
        final AtomicBoolean started = new AtomicBoolean();
        Orchestrator.getInstance().start(app).subscribe(new ValueSubscriber<JSONObject>() {
            @Override
            public void onNext(ISubscription subscription, JSONObject config) {
                started.set(true);
            }
        });
        // The analysis is only started once the Orchestrator has emitted its configuration.
        assertTrue(Host.waitFor(started::get, 10_000));

        // One analyzer, triggered ON_DEMAND, with an empty map of extra parameters.
        Orchestrator.getInstance().analyzeConcurrently(app, Collections.singletonList(NetworkLogAnalyzer.NAME),
                AnalyzerTriggerType.ON_DEMAND, Collections.emptyMap())
                .subscribe(new ISubscriber<Pair<String, InferenceDetails>>() {
                    @Override
                    public void onNext(ISubscription subscription, Pair<String, InferenceDetails> value) {
                        emitted.add(value.second());
                    }

                    @Override
                    public void onError(Exception error) {
                        completed.set(true);
                    }

                    @Override
                    public void onCompleted() {
                        completed.set(true);
                    }
                });
        assertTrue(Host.waitFor(completed::get, 20_000));
        return fake;
    }

    @Test
    public void completedAnalysisGivesTheDeliveredInferences() throws Exception {
        final FakeLogAnalyzer fake = analyze("COMPLETED");

        // The analyzer asked only for the NETWORK category.
        assertEquals(Collections.singletonList("NETWORK"), fake.request.categories);
        assertEquals(2, emitted.size());
        assertEquals("DNS_FAILURE", emitted.get(0).code);
        assertEquals(Severity.MAJOR, emitted.get(0).severity);
        assertEquals("10.0.0.1", new JSONObject(emitted.get(0).metadata).getString("server"));
        assertEquals("WIFI_DROP", emitted.get(1).code);
        assertEquals("3", new JSONObject(emitted.get(1).metadata).getString("count"));
        // The analyzer removed its analysis when done.
        assertEquals(0, (int) Host.offMainThread(
                () -> AnalysisContentProvider.deleteAnalysis(fake.app, fake.request.analysisId)));
    }

    @Test
    public void failedAnalysisGivesAnalysisError() throws Exception {
        analyze("FAILED");

        // A failed run gives exactly one inference, which takes the place of any results.
        assertEquals(1, emitted.size());
        final InferenceDetails error = emitted.get(0);
        assertEquals("ANALYSIS_ERROR", error.code);
        assertEquals(AnalyzerRunStatus.FAILURE, error.status);
        final JSONObject metadata = new JSONObject(error.metadata);
        assertEquals("FAILED", metadata.getString(NetworkLogAnalyzer.STATUS));
        // The ErrorModel list from the broadcast appears under "errors", and the first entry keeps
        // its code.
        assertEquals("NO_LOGS", metadata.getJSONArray("errors").getJSONObject(0).getString("code"));
    }
}
