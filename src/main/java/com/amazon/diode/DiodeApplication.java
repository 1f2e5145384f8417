package com.amazon.diode;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazon.diode.api.Messenger;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.messaging.ODOTMessageHandler;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.receivers.IdentifyReceiver;
import com.amazon.diode.registration.Analyzers;

/**
 * Implementation of {@link Application} that registers a receiver for the
 * {@link #IDENTIFY_ACTION} and sets up the analyzers and the Orchestrator.
 */
public class DiodeApplication extends Application {
    public static final String TAG = DiodeApplication.class.getCanonicalName();

    public static final String IDENTIFY_ACTION =
            "com.amazon.diode.intent.IDENTIFY";

    public IntentFilter identifyFilter;
    public BroadcastReceiver identifyReceiver;

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Override to return a different subclass of {@link Messenger}.
     *
     * @return The default {@link Messenger} subclass used for doing the work.
     */
    public Messenger getMessenger() {
        // A new handler instance is created on every call; onCreate calls this once while setting
        // up the Orchestrator.
        return new ODOTMessageHandler(getContext());
    }

    /**
     * Sets up the UncaughtExceptionHandler
     */
    private void setupCrashHandler() {
        // Keep the current default UncaughtExceptionHandler so it can still
        // be called after the crash has been recorded.
        final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(
                // Create a new UncaughtExceptionHandler that uses
                // the default UncaughtExceptionHandler internally.
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        (new MetricsRecorder(DiodeApplication.this))
                                .recordCount(TAG, "DiodeAPKCrash");
                        // Delegating after recording the metric keeps the usual crash behavior;
                        // the count is recorded first so it is not lost when the process ends.
                        defaultHandler.uncaughtException(t, e);
                    }
                }
        );
    }

    /**
     * Calls the superclass onCreate; invoked at the end of {@link #onCreate()}.
     */
    public void callSuper() {
        super.onCreate();
    }

    /**
     * The lint check is suppressed because super.onCreate() is reached through callSuper() at the
     * end of this method, not called directly.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate() {
        // Installed before any other setup so that a crash during receiver, analyzer or
        // Orchestrator setup is still counted.
        setupCrashHandler();

        // Add a receiver that listens for our IDENTIFY Intent
        identifyReceiver = new IdentifyReceiver();
        identifyFilter = new IntentFilter(IDENTIFY_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(identifyReceiver, identifyFilter);

        Log.i(TAG, "Registered receiver: " + identifyReceiver
                + " with filter: " + identifyFilter + " for intent : "
                + IDENTIFY_ACTION);

        // Register all the different analyzers.
        Analyzers.setup(getContext());

        // Setup the Orchestrator once all the analyzers are registered.
        Orchestrator
                .getInstance()
                .setup(
                        getContext(),
                        getMessenger(),
                        Analyzers.getFactories(getContext()));

        // super.onCreate() runs last, only after the receiver, analyzers and Orchestrator are all
        // set up.
        callSuper();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
