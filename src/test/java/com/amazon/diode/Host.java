/*
 * Sets up a TV for Robolectric tests and reads back what the app did. setUp resets the static
 * state of the host-side platform classes and installs the Wi-Fi service and data partition.
 * analyze starts the Orchestrator, runs one analyzer and collects its stream into a Run, and
 * queued parses the outbox files. waitFor idles the main looper between polls, so work the app
 * posts there runs while a test waits; the other waits build on it.
 */
package com.amazon.diode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.amazon.android.service.AmazonWifiManager;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.dcp.messaging.Message;
import com.amazon.dcp.messaging.MessagingHelper;
import com.amazon.dcp.ota.OTAController;
import com.amazon.diode.api.Registry;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.scheduling.DelayedArcusSyncJobScheduler;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.Pair;
import com.amazon.reactive.ValueSubscriber;
import com.amazon.diode.utils.Utilities;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * The host's part of a run under Robolectric: the device, account and services the app finds on a
 * TV, and reading what the app queued for upload. Robolectric has already created the app as
 * HostApplication (named in robolectric.properties).
 */
public final class Host {
    /**
     * The device serial, signed-in account and PFM customer attribute that setUp gives the host.
     */
    public static final String SERIAL = "G070L81234567890";
    public static final String ACCOUNT = "amzn1.account.HOSTTEST";
    public static final String PFM = "ATVPDKIKX0DER";

    /** One message the app queued for upload. */
    public static final class Queued {
        public final String topic;
        public final String directedId;
        public final JSONObject json;

        Queued(String topic, String directedId, JSONObject json) {
            this.topic = topic;
            this.directedId = directedId;
            this.json = json;
        }

        @Override
        public String toString() {
            return topic + " " + json;
        }
    }

    private Host() {
    }

    /** What one on-demand analysis delivered. */
    public static final class Run {
        /**
         * Values and the two flags are written by the subscriber callbacks and read by the polling
         * test thread, hence the concurrent list and the volatile fields.
         */
        public final List<InferenceDetails> values = new CopyOnWriteArrayList<>();
        public volatile Exception error;
        public volatile boolean done;

        /**
         * Codes in the order the stream delivered them.
         */
        public List<String> codes() {
            final List<String> codes = new ArrayList<>();
            for (InferenceDetails value : values) {
                codes.add(value.code);
            }
            return codes;
        }

        public JSONObject metadata(int index) throws Exception {
            // Parses the metadata string of the index-th value; throws when it is not a JSON
            // object.
            return new JSONObject(values.get(index).metadata);
        }
    }

    /**
     * Sets up a signed-in TV with a serial, the Wi-Fi service and a data partition; clears what an
     * earlier run left.
     */
    public static Application setUp() {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setSerial(SERIAL);
        MAPAccountManager.directedId = ACCOUNT;
        // These classes keep their data in statics, which outlive a test, so each field is cleared
        // or reset here.
        CustomerAttributeStore.attributes.clear();
        CustomerAttributeStore.attributes.put("PFM", PFM);
        DeviceDataStore.values.clear();
        DeviceDataStore.values.put("DeviceType", "A2GFL5ZMWNE0PX");
        OTAController.pendingManifests.clear();
        OTAController.unavailable = false;
        OTAController.installsStarted.set(0);
        OTAController.closed.set(0);
        ConnectivityManager.serviceConnected = true;
        ConnectivityManager.pairedDevices.clear();
        ConnectivityManager.connectedDevices.clear();
        AmazonWifiManager.rssi = "";
        AmazonWifiManager.noise = "";
        amazon.os.Build.VERSION.FIREOS = "0.0";
        Utilities.cachedPfm = null;
        // Null configuration, so an edited configuration from one test is not seen by the next.
        ArcusConfiguration.configurationJSON = null;
        RemoteConfigurationManager.Builder.d.clear();
        Registry.getInstance().removeAllAnalyzers();
        // Replaces the Wi-Fi service with AmazonWifiManager, whose static rssi and noise the
        // signal analyzer reads.
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, new AmazonWifiManager(app));
        // The data partition has the figures of this machine's disk that holds the app's data.
        final File disk = app.getDataDir();
        // Block counts are bytes divided by ShadowStatFs.BLOCK_SIZE; a 500 GB disk with 4096-byte
        // blocks gives 122,070,312 blocks, well within the int cast.
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
                (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        return app;
    }

    /**
     * The app start loads the configuration on its own thread and then schedules the config sync;
     * a test that sets the configuration lets it finish first, so that it can't overwrite it.
     */
    public static void awaitConfigLoadedAtStart(Context context) throws InterruptedException {
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The pending sync job is the signal: it is scheduled only after the load, so seeing it
        // means the load is done.
        assertTrue(waitFor(
                () -> scheduler.getPendingJob(DelayedArcusSyncJobScheduler.JOB_ID) != null, 10_000));
    }

    /**
     * Runs a call on a thread of its own, as another app's call reaches a content provider on a
     * binder thread: the database refuses calls on the main thread.
     */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        // The task runs on a new thread while get blocks the caller until it ends.
        final FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // A Callable can throw only an Exception or an unchecked Error, so the unwrapped cause
            // is rethrown as one of the two.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** Delivers a cloud command as the device messaging service does. */
    public static void sendCommand(Context context, String json) {
        // setPackage limits the broadcast to this app's receivers; the JSON travels as UTF-8 bytes
        // in EXTRA_PAYLOAD.
        final Intent intent = new Intent(Message.ACTION_MESSAGE_RECEIVED)
                .setPackage(context.getPackageName())
                .putExtra(Message.EXTRA_PAYLOAD, json.getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(intent);
    }

    /** Every message queued for upload, oldest first, with its payload decompressed. */
    public static List<Queued> queued(Context context) throws Exception {
        final List<Queued> result = new ArrayList<>();
        final File[] files = new File(context.getFilesDir(), MessagingHelper.OUTBOX_DIR)
                .listFiles((dir, name) -> name.endsWith(".msg"));
        // listFiles returns null when the outbox folder does not exist yet, which means nothing
        // was queued.
        if (files == null) {
            return result;
        }
        // Sorted by file name, which is taken as the queue order.
        Arrays.sort(files);
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // Each file holds the topic and directed id as modified-UTF strings, then an int
                // byte count, then that many bytes of gzip-compressed JSON.
                final String topic = in.readUTF();
                final String directedId = in.readUTF();
                final byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                final byte[] json = new GZIPInputStream(new ByteArrayInputStream(payload)).readAllBytes();
                result.add(new Queued(topic, directedId,
                        new JSONObject(new String(json, StandardCharsets.UTF_8))));
            }
        }
        return result;
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a condition that already holds returns
        // true even with millis 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Idling the looper runs posted work on this thread, and the condition may depend on
            // that work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits until at least {@code count} messages are queued and returns them all. */
    public static List<Queued> awaitQueued(Context context, int count, long millis) throws Exception {
        // A read that fails counts as not yet, and the wait goes on.
        waitFor(() -> {
            try {
                return queued(context).size() >= count;
            } catch (Exception e) {
                return false;
            }
        }, millis);
        // The result of waitFor is ignored, so after a timeout fewer than count messages may come
        // back.
        return queued(context);
    }

    /** Starts the orchestrator as the app does, then runs the analyzer and collects the stream. */
    public static Run analyze(Context app, String id) throws Exception {
        final AtomicBoolean started = new AtomicBoolean();
        // start emits the loaded configuration; its first value marks the Orchestrator as started.
        Orchestrator.getInstance().start(app).subscribe(new ValueSubscriber<JSONObject>() {
            @Override
            public void onNext(ISubscription subscription, JSONObject config) {
                started.set(true);
            }
        });
        // Fails the test if no configuration arrives within 5 seconds.
        assertTrue(waitFor(started::get, 5_000));
        final Run run = new Run();
        Orchestrator.getInstance().analyze(app, Collections.singletonList(id), AnalyzerTriggerType.ON_DEMAND,
                new HashMap<>()).subscribe(new ISubscriber<Pair<String, InferenceDetails>>() {
            @Override
            public void onNext(ISubscription subscription, Pair<String, InferenceDetails> value) {
                run.values.add(value.second());
            }

            @Override
            public void onCompleted() {
                run.done = true;
            }

            @Override
            public void onError(Exception error) {
                // error is written before done; since done is volatile, a reader that sees done
                // true also sees the error.
                run.error = error;
                run.done = true;
            }
        });
        // Fails unless the stream completes or errors within 15 seconds.
        assertTrue(waitFor(() -> run.done, 15_000));
        return run;
    }
}
