package com.amazon.diode.utils;

import amazon.os.Build;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.config.GlobalAnalysisConfig;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class provides methods for utility operations.
 *
 */
public final class Utilities {

    public static final String TAG = Utilities.class.getName();

    /**
     * volatile is required because getPfm reads this field outside the lock in its double-checked
     * path.
     */
    public static volatile String cachedPfm;
    public static final Object PFM_CACHE_LOCK = new Object();

    /**
     * After clearing, the next getPfm call reads the attribute store again.
     */
    public static void clearPfmCache() {
        synchronized (PFM_CACHE_LOCK) {
            cachedPfm = null;
        }
    }

    /**
     *
     * This method returns the Directed id.
     *
     * @param context the context to get the directed id.
     * @return the directed id.
     *
     */
    public static String getDirectedId(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        String ret = new MAPAccountManager(context.getApplicationContext()).getAccount();
        // A missing account becomes an empty string, so callers never receive null.
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     *
     * This method returns the PFM value.
     *
     * @param context the context to get the PFM.
     * @return PFM.
     *
     */
    public static String getPfm(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Fast path: once a value is cached, no lock is taken.
        String result = cachedPfm;
        if (result == null) {
            synchronized (PFM_CACHE_LOCK) {
                result = cachedPfm;
                // The field is re-read under the lock so concurrent first callers query the store
                // only once. A null result is not cached, so the next call retries.
                if (result == null) {
                    result = getPfmFromAttributeStore(context);
                    cachedPfm = result;
                }
            }
        }
        return result;
    }

    /**
     *
     * This method returns the PFM from AttributeStore.
     *
     * @param context the context to get the PFM.
     * @return PFM.
     *
     */
    public static String getPfmFromAttributeStore(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        CustomerAttributeStore custStore = CustomerAttributeStore.getInstance(context);
        Bundle dbPfmBundle = custStore.peekAttribute(Utilities.getDirectedId(context), "PFM");
        return CustomerAttributeStore.getValueOrAttributeDefault(dbPfmBundle);
    }

    /**
     * Syncs up the PFM from the account
     *
     * @return a publisher of the PFM
     * @context The app context that makes the call for sync
     */
    public static IPublisher<String> syncAccountPFM(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        return new PublisherImpl<String>()
                .withProvider(new DataProviderImpl<String>() {
                    @Override
                    public void provide(ISubscriber<String> subscriber) {
                        // The cached value is the fallback if the refresh fails. This call also
                        // fills the cache when it is empty.
                        String result = getPfm(context);

                        try {
                            Set<CustomerAttributeStore.GetAttributeOptions> options = EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class);
                            //Set options so that we synchronously fetch and return latest data (including having the
                            //DCP fetch network attributes as needed)
                            options.add(CustomerAttributeStore.GetAttributeOptions.ForceRefresh);
                            // ForceRefresh plus Future.get() blocks the thread running provide
                            // until the fetch finishes or fails.
                            Future<Bundle> dbPfmBundle = CustomerAttributeStore.getInstance(context).getAttribute(
                                    getDirectedId(context), "PFM", null, options);
                            // The refreshed value only goes to the subscriber. cachedPfm keeps its
                            // old value until clearPfmCache is called.
                            result = CustomerAttributeStore.getValueOrAttributeDefault(dbPfmBundle.get());
                        } catch (MAPCallbackErrorException | InterruptedException | ExecutionException e) {
                            // Fall back to the cached value.
                            Log.e(TAG, "Error refreshing PFM", e);
                            if (e instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        // The subscriber always receives exactly one value followed by completion,
                        // even when the fallback is used.
                        subscriber.onNext(getSubscription(), result);
                        subscriber.onCompleted();
                    }

                    @Override
                    public String getName() {
                        return "PFMProvider";
                    }
                });
    }

    /**
     * This method generates the request id
     *
     * @param context the context to generate the request id.
     * @return the requestId.
     *
     */
    public static String createRequestId(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Gives the serial, an underscore, then a UTC timestamp with milliseconds. Throws
        // IllegalStateException when the serial lookup fails.
        return getDeviceSerialNumber(context) + '_' + getCurrentTimeInISO8601Format();
    }

    /**
     *
     * This method provides the current date and time in ISO 8601 format.
     *
     * @return the formatted date and time.
     * Format: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
     * Locale.US,
     * Time zone: TimeZone.getTimeZone("UTC")
     *
     */
    public static String getCurrentTimeInISO8601Format() {
        Date currentDate = new Date();
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' in the pattern is correct only because the zone is forced to UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(currentDate);
    }

    /**
     *
     * This method returns the device serial number.
     *
     * @param context the context to obtain the device serial number.
     * @return device serial number.
     *
     */
    @SuppressLint({"NewApi", "MissingPermission", "HardwareIds"})
    public static String getDeviceSerialNumber(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        String deviceSerialNumber = null;
        // From API 26, the serial needs a phone-state permission. On any exception, the error is
        // logged and the serial stays null, which is rejected below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                deviceSerialNumber = Build.getSerial();
            } catch (SecurityException e) {
                Log.e(TAG, "Cannot get Build.getSerial()." +
                        " No READ_PHONE_STATE or READ_PRIVILEGED_PHONE_STATE permission granted", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception retrieving serial", e);
            }
        } else {
            deviceSerialNumber = Build.SERIAL;
        }

        // A missing, empty or "unknown" serial is rejected rather than used to build request ids.
        if (deviceSerialNumber == null || "".equals(deviceSerialNumber) || "unknown".equals(deviceSerialNumber)) {
            throw new IllegalStateException("Couldn't lookup DSN.");
        }
        return deviceSerialNumber;
    }

    /**
     *
     * This method returns the device type.
     *
     * @param context the context to get the device type.
     * @return the device type value.
     * If error occurs while getting the device type, the default return value is "".
     *
     */
    public static String getDeviceTypeId(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // If the data store throws DeviceDataStoreException, the result stays an empty string.
        String deviceTypeId = "";
        try {
            deviceTypeId = DeviceDataStore.getInstance(context).getValue("DeviceType");
        } catch (DeviceDataStoreException e) {
            Log.e(TAG, "Error getting device type", e);
        }
        return deviceTypeId;
    }

    /**
     *
     * This method returns the application version name.
     *
     * @param context the context to get the application version name.
     * @return the application version name.
     * If error occurs while getting the application version name, the default return value is "UNKNOWN".
     *
     */
    public static String getApkVersion(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "UNKNOWN";
        }
    }

    /**
     *
     * This method verifies if the device is supported.
     *
     * @param context the context of the application.
     * @param configuration the configuration holding the global analysis config.
     * @return true if this device type is supported.
     *
     */
    public static boolean isDiodeSupported(final Context context,
                                           final JSONObject configuration) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (configuration == null) {
            throw new IllegalArgumentException("configuration is null");
        }

        final String deviceType = getDeviceTypeId(context);

        try {
            // getJSONObject throws JSONException when the key is missing or not an object. Both
            // that and IllegalArgumentException lead to false and a recorded metric.
            final GlobalAnalysisConfig globalAnalysisConfig = GlobalAnalysisConfig
                    .fromJson(String.valueOf(configuration.getJSONObject("globalAnalysisConfig")));

            // This is a deny list: any device type not listed, including an empty one, counts as
            // supported.
            if (globalAnalysisConfig.getUnSupportedDeviceTypes().contains(deviceType)) {
                Log.i(TAG, "Device type " + deviceType + " is not supported.");
                return false;
            }

            return true;
        } catch (final JSONException | IllegalArgumentException e) {
            Log.e(TAG, "Invalid global analysis config ", e);
            new MetricsRecorder(context).recordCount(TAG, "InvalidGlobalAnalysisConfig");
            return false;
        }
    }

    /**
     * This method verifies if the device is amazon TV.
     *
     * @param context the context of the application.
     * @return true if the device is amazon TV.
     *
     */
    public static boolean isTV(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("context is null");
        }

        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Returns the milliseconds since boot, including time spent in sleep.
     * This time is used for time duration measurement only.
     *
     * @return the milliseconds since boot.
     *
     */
    public static long getRealtime() {
        // This clock keeps counting through sleep and ignores wall-clock changes, so differences
        // between readings are valid durations.
        return SystemClock.elapsedRealtime();
    }
}
