/*
 * Fetches a remote JSON configuration for the app, caches the latest copy and hands it out through
 * reactive publishers. The configuration ID is kept in private shared preferences, and getRCM
 * builds a RemoteConfigurationManager for it once per instance, with device attributes attached
 * and DEFAULT_ARCUS_CONFIG as the fallback. syncArcus starts a sync whose SyncCallBack updates the
 * cache, notifies the subscriber and reschedules periodic jobs. getCachedConfiguration serves the
 * cache and loads it through the manager when it is still empty. The cache and its read-write lock
 * are static, so every instance shares them.
 */
package com.amazon.diode.configuration;

import amazon.os.Build;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.diode.scheduling.PeriodicJobsHandler;
import com.amazon.diode.utils.Utilities;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator.RemoteConfigurationAndroidClientContextDecorator;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.AttributesImpl;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.ConfigurationImpl;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcusConfiguration {

    public static final String TAG = ArcusConfiguration.class.getName();

    /**
     * These locks are static and guard the static configurationJSON, so one writer excludes
     * readers in every instance, not only in this one.
     */
    public static final ReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
    public static final Lock READ_LOCK = READ_WRITE_LOCK.readLock();
    public static final Lock WRITE_LOCK = READ_WRITE_LOCK.writeLock();

    public static final String PROD_APP_CONFIG_ID =
            "arn:aws:remote-config:us-west-2:<ACCOUNT_ID>:appConfig:<PROD_APP_CONFIG_ID>";
    public static final String BETA_APP_CONFIG_ID =
            "arn:aws:remote-config:us-west-2:<ACCOUNT_ID>:appConfig:<BETA_APP_CONFIG_ID>";

    //Shared preferences file
    public static final String ARCUS_SHARED_PREFERENCES = "arcus_preferences";

    //The Arcus endpoint ARN key.
    public static final String KEY_ARCUS_ENDPOINT = "arcus_endpoint_arn";

    //The default Arcus Configuration
    public static final String DEFAULT_ARCUS_CONFIG = "{\n" +
            "  \"eventsEnabled\": true,\n" +
            "  \"storageWarningThresholdPct\" : 10,\n" +
            "  \"storageCriticalThresholdMB\" : 100,\n" +
            "  \"throughputCriticalThresholdKbps\": 100,\n" +
            "  \"throughputMajorThresholdKbps\": 256,\n" +
            "  \"throughputWarningThresholdKbps\": 512,\n" +
            "\n" +
            "  \"periodicAnalysisConfig\": {\n" +
            "    \"supportedPFMs\" : [\n" +
            "      \"ATVPDKIKX0DER\",\n" +
            "      \"A1F83G8C2ARO7P\",\n" +
            "      \"A1PA6795UKMFR9\",\n" +
            "      \"A39IBJ37TRP1C6\",\n" +
            "      \"A1VC38T7YXB528\"\n" +
            "    ],\n" +
            "    \"frequencyInMillis\": 86400000,\n" +
            "    \"requiresDeviceIdle\": true,\n" +
            "    \"requiresCharging\": true,\n" +
            "    \"requiresBatteryNotLow\": true\n" +
            "  },\n" +
            "  \"globalAnalysisConfig\" : {\n" +
            "    \"logAnalysisStartTimeOffset\": 86400000\n" +
            "  },\n" +
            "  \"arcusSyncConfig\" : {\n" +
            "    \"configSyncRepeatIntervalMillis\" : 86400000,\n" +
            "    \"configSyncOnRetryIntervalMillis\" : 300000\n" +
            "  }\n" +
            "}\n";

    /**
     * This is null until the first getRCM call completes. Afterwards the same manager is returned,
     * so a later change to the stored endpoint does not reach this instance.
     */
    public RemoteConfigurationManager arcusManager;

    public final Context context;

    /**
     * This is written only inside updateConfiguration under WRITE_LOCK. Being volatile also lets
     * SyncCallBack read it directly, without the lock.
     */
    public static volatile JSONObject configurationJSON;

    /**
     * The context is kept for building the manager, reading preferences and creating
     * PeriodicJobsHandler during a sync.
     */
    public ArcusConfiguration(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    /**
     * Gets the Arcus endpoint.
     * @param context The application context
     * @return The Arcus endpoint
     */
    public static String getArcusEndpoint(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        final SharedPreferences sharedPreferences = getSharedPreferences(context);
        // When no endpoint has been stored yet, the production ID is returned.
        final String endpoint = sharedPreferences.getString(
                KEY_ARCUS_ENDPOINT, PROD_APP_CONFIG_ID);
        String.format("Arcus endpoint: %s, isBeta: %b", endpoint,
                BETA_APP_CONFIG_ID.equals(endpoint));
        return endpoint;
    }

    private JSONObject getConfiguration() {
        READ_LOCK.lock();
        try {
            if (configurationJSON == null) {
                // updateConfiguration takes the write lock, and a ReentrantReadWriteLock cannot
                // upgrade a held read lock to a write lock, so the read lock is released first to
                // avoid a self-deadlock. It is taken again afterwards, even when the load throws,
                // so the finally block's unlock stays balanced.
                READ_LOCK.unlock();
                try {
                    // Whatever Configuration this chain yields is parsed into the cache. A null
                    // makes updateConfiguration throw IllegalArgumentException, and the read lock
                    // is still retaken by the finally below.
                    final Configuration configuration = getRCM().b.c();
                    updateConfiguration(configuration);
                } finally {
                    READ_LOCK.lock();
                }
            }
            return configurationJSON;
        } finally {
            READ_LOCK.unlock();
        }
    }

    /**
     * Get the shared preference for arcus configurations.
     * @param context The application context
     * @return The preference file SharedPreferences
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return context.getSharedPreferences(ARCUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sets the Arcus endpoint.
     * @param context The application context
     * @param isBeta whether to use the PROD or BETA ARCUS config
     */
    public static void setArcusEndpoint(final Context context,
                                        final boolean isBeta) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Only these two IDs can be stored through this method. The choice affects only managers
        // built after the write.
        final String endpoint = isBeta ? BETA_APP_CONFIG_ID : PROD_APP_CONFIG_ID;
        String.format("Arcus endpoint: %s, isBeta: %b", endpoint, isBeta);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A getArcusEndpoint call right after this already sees the new value.
        getSharedPreferences(context).edit().putString(
                KEY_ARCUS_ENDPOINT, endpoint).apply();
    }

    /**
     * This parses the configuration and replaces the shared cache. A configuration that fails to
     * parse leaves the previous cache in place.
     */
    private void updateConfiguration(final Configuration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("modifiedConfiguration is null");
        }
        WRITE_LOCK.lock();
        try {
            final JSONObject configurationObject;
            try {
                // The cast throws ClassCastException for any Configuration that is not a
                // ConfigurationImpl. The JSON is parsed before the lock matters to readers, and
                // only the assignment publishes it.
                configurationObject = new JSONObject(((ConfigurationImpl) configuration).a);
            } catch (JSONException e) {
                // Callers see malformed JSON as an unchecked IllegalStateException. In the sync
                // path this exception escapes onConfigurationModified before the subscriber is
                // told anything.
                throw new IllegalStateException("The configuration is invalid.", e);
            }
            configurationJSON = configurationObject;
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Several steps can throw before arcusManager is assigned: a default config that fails to
     * parse, a missing ID, or casts of the manager's members. Each of these leaves the field null,
     * so the next call tries the whole build again.
     */
    public RemoteConfigurationManager getRCM() {
        if (arcusManager == null) {
            final String decoratorTag =
                    "com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator.RemoteConfigurationAndroidClientContextDecorator";
            final RemoteConfigurationManager.Builder builder =
                    new RemoteConfigurationManager.Builder(context, getArcusEndpoint(context));
            // The default JSON is checked for null before it is stored in the builder, so the
            // later builder.c check cannot fail through this path.
            final JSONObject defaultConfig = readDefaultConfig();
            if (defaultConfig == null) {
                throw new NullPointerException("The default configuration may not be null");
            }
            builder.c = defaultConfig;
            if (builder.a == null) {
                throw new IllegalStateException("An App Configuration ID must be specified");
            }
            // Managers are shared per App Configuration ID
            if (!RemoteConfigurationManager.Builder.d.containsKey(builder.a)) {
                if (builder.b == null) {
                    throw new IllegalStateException("The Context may not be null");
                }
                if (builder.a == null) {
                    throw new IllegalStateException("The App Configuration ID may not be null");
                }
                if (builder.c == null) {
                    throw new IllegalStateException("The default configuration may not be null");
                }
                // putIfAbsent keeps the entry stored first for an ID. The get below therefore
                // returns that entry, even if another caller stored one after the containsKey
                // check.
                RemoteConfigurationManager.Builder.d.putIfAbsent(builder.a,
                        new RemoteConfigurationManager(builder, null));
            }
            final RemoteConfigurationManager remoteConfigurationManager =
                    RemoteConfigurationManager.Builder.d.get(builder.a);
            final AttributesImpl attributes = (AttributesImpl) remoteConfigurationManager.d;
            final String deviceName = Build.DEVICE;
            // The device name and TV flag are set on every first build of an instance. This holds
            // even when the manager already came from the shared map.
            attributes.a("DEVICE_NAME", deviceName);
            final Boolean isFireTv = Utilities.isTV(context);
            attributes.a("IS_FIRETV", isFireTv);

            // Add device attributes from MAP R5 and system properties when they are missing
            final RemoteConfigurationAndroidClientContextDecorator decorator =
                    new RemoteConfigurationAndroidClientContextDecorator(context);
            // This block runs only when the decorator reports its source present and attributes.b
            // returns null for DeviceType or DeviceSerialNumber. For example, if DeviceType is set
            // and DeviceSerialNumber is null, both are written again. A key the decorator returns
            // null for is skipped with a log line.
            if (!decorator.a.c()) {
                Log.i(decoratorTag, "No MapR5 Present, not augmenting ARCUS client context attributes");
            } else if (!(attributes.b("DeviceType") != null
                    && attributes.b("DeviceSerialNumber") != null)) {
                Log.i(decoratorTag, "Augmenting ARCUS client context with MAP R5 attributes");
                if (decorator.a.b() != null) {
                    attributes.a("DeviceType", decorator.a.b());
                } else {
                    Log.i(decoratorTag, "MapR5 is present, but DeviceType is missing.");
                }
                if (decorator.a.a() != null) {
                    attributes.a("DeviceSerialNumber", decorator.a.a());
                } else {
                    Log.i(decoratorTag, "MapR5 is present, but DeviceSerialNumber is missing.");
                }
            }
            // The same rule applies here to the three system keys. If all of DeviceCodeName,
            // BuildType and a Long BuildNumber are already non-null, nothing is written.
            if (!decorator.b.d()) {
                Log.i(decoratorTag, "No SystemProperties present, not augmenting ARCUS client context attributes");
            } else if (!(attributes.b("DeviceCodeName") != null
                    && (Long) attributes.a("BuildNumber", Long.class) != null
                    && attributes.b("BuildType") != null)) {
                Log.i(decoratorTag, "Augmenting ARCUS client context with system attributes");
                if (decorator.b.b() != null) {
                    attributes.a("DeviceCodeName", decorator.b.b());
                } else {
                    Log.i(decoratorTag, "SystemProperties is present, but DeviceCodeName is missing.");
                }
                if (decorator.b.a() != null) {
                    attributes.a("BuildType", decorator.b.a());
                } else {
                    Log.i(decoratorTag, "SystemProperties is present, but BuildType is missing.");
                }
                if (decorator.b.c() != null) {
                    attributes.a("BuildNumber", decorator.b.c());
                } else {
                    Log.i(decoratorTag, "SystemProperties is present, but BuildNumber is missing.");
                }
            }
            // The manager is assigned only after all attribute work has succeeded.
            arcusManager = remoteConfigurationManager;
        }
        return arcusManager;
    }

    /**
     * Get the default arcus configuration.
     * @return The default arcus configuration
     */
    public JSONObject readDefaultConfig() {
        try {
            // Each call parses a fresh JSONObject, so a caller that modifies the result does not
            // change later defaults.
            return new JSONObject(DEFAULT_ARCUS_CONFIG);
        } catch (JSONException e) {
            Log.e(TAG, "Error loading default arcus config", e);
            // The JSONException is logged with its cause before this unchecked error ends the
            // manager build.
            throw new RuntimeException("Unexpected/invalid default arcus config");
        }
    }

    /**
     * Get the Arcus configuration.
     * @return IPublisher that should return the {@link Configuration} object.
     */
    public IPublisher<Configuration> syncArcus() {
        // Each call creates a new SyncCallBack. Concurrent syncs therefore each keep their own
        // subscriber.
        return new PublisherImpl<Configuration>().withProvider(
                new SyncCallBack());
    }

    /**
     * Get the locally cached Arcus configuration.
     *
     * @return IPublisher that returns the cached configuration as a {@link JSONObject}.
     */
    public IPublisher<JSONObject> getCachedConfiguration() {
        return new PublisherImpl<JSONObject>().withProvider(new DataProviderImpl<JSONObject>() {
            @Override
            public void provide(final ISubscriber<JSONObject> subscriber) {
                try {
                    // Each subscription reads the cache, which may trigger a load on the calling
                    // thread. Any failure from that load, such as a bad cast or invalid JSON,
                    // reaches the subscriber through onError.
                    subscriber.onNext(getSubscription(), getConfiguration());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Log.e(TAG,"Getting arcus configuration failed", e);
                    subscriber.onError(e);
                }
            }

            @Override
            public String getName() {
                return "ArcusCachedPublisher";
            }
        });
    }

    /**
     * This acts as both the data provider and the manager's sync callback. provide stores the
     * subscriber, and exactly one callback then ends the stream with onCompleted or onError.
     */
    public class SyncCallBack
            extends DataProviderImpl<Configuration>
            implements ConfigurationSyncCallback {

        /**
         * This is set in provide before the sync starts, since every callback below dereferences
         * it.
         */
        public ISubscriber<Configuration> arcusSubscriber;

        @Override
        public void onConfigurationModified(final Configuration modifiedConfiguration) {
            Log.i(TAG, "Arcus sync complete. Arcus configuration modified");
            // The cache is updated first, so the job scheduler below reads the new configuration.
            // The subscriber receives the Configuration object, not the parsed JSON.
            updateConfiguration(modifiedConfiguration);
            arcusSubscriber.onNext(getSubscription(), modifiedConfiguration);
            arcusSubscriber.onCompleted();
            // Periodic jobs are rechecked only when the configuration changed. Unmodified, failed
            // and throttled syncs leave them as they are.
            final PeriodicJobsHandler periodicJobsHandler = new PeriodicJobsHandler(context);
            periodicJobsHandler.checkAndSchedulePeriodicJobs(ArcusConfiguration.configurationJSON);
        }

        @Override
        public void onConfigurationUnmodified(final Configuration unmodifiedConfiguration) {
            Log.i(TAG, "Arcus sync complete. Arcus configuration unmodified");
            // No value is emitted, so a subscriber of syncArcus gets data only when the
            // configuration changed.
            arcusSubscriber.onCompleted();
        }

        @Override
        public void onFailure(final Exception e) {
            Log.e(TAG, "Arcus sync failed: " + e.getMessage());
            // Only the message is logged here; the full exception goes to the subscriber.
            arcusSubscriber.onError(e);
        }

        @Override
        public void onThrottle(final long millis) {
            // A throttled sync completes without data or error, so subscribers cannot tell it
            // apart from an unmodified result. The delay in millis is not used.
            arcusSubscriber.onCompleted();
        }

        @Override
        public void provide(final ISubscriber<Configuration> subscriber) {
            if (subscriber == null) {
                throw new IllegalArgumentException("subscriber is null");
            }
            arcusSubscriber = subscriber;
            // The subscriber must be stored before this call, in case the manager invokes a
            // callback before returning. This call is also where getRCM may first build the
            // manager.
            getRCM().a(ArcusConfiguration.SyncCallBack.this);
        }

        @Override
        public String getName() {
            return "ArcusSyncPublisher";
        }
    }

}
