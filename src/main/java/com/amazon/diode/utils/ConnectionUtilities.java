package com.amazon.diode.utils;

import static android.content.ContentValues.TAG;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 *
 * This class provides methods to for network connectivity operations.
 *
 */
public class ConnectionUtilities {

    /**
     * The probe host is requested over plain HTTP so that a network intercepting HTTP traffic can
     * answer in its place.
     */
    public static final String CAPTIVE_PORTAL_SERVER_HOST = "spectrum.s3.amazonaws.com";

    public static final String CAPTIVE_PORTAL_SERVER_FILE = "/kindle-wifi/wifistub.html";

    /**
     * The probe body must contain this string verbatim. A response without it never counts as
     * proof of internet access.
     */
    public static final String CAPTIVE_PORTAL_AUTH_STRING = "81ce4465-7167-4dcb-835b-dcc9e44c112a";

    public static final int STATUS_OK = 200;

    /**
     * Used for both the connect and the read timeout, so each phase of a probe may wait up to 5
     * seconds.
     */
    public static final int SOCKET_TIMEOUT_MS = 5000;

    public static final int CONNECT_TIMEOUT = 599;

    public final Context context;

    /**
     * CAPTIVEPORTAL_ENABLED means a network is connected but the probe page could not be confirmed
     * through it.
     */
    public enum InternetReachabilityState {CAPTIVEPORTAL_ENABLED, INTERNET_NOT_REACHABLE, INTERNET_REACHABLE}

    /**
     * A null context is rejected here so every later system-service lookup has a context to use.
     */
    public ConnectionUtilities(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    /**
     *
     * This method verifies the internet reachability.
     * If it is possible to reach a file on an external HTTP server then we assume
     * that the wifi router isn't captive portal redirecting all HTTP requests to some entry page
     * like on the public wifi hotspots.
     *
     * If it is possible to reach the file it means that INTERNET is reachable OR otherwise we get one of the following:
     *
     * HttpURLConnection request will fail due to no internet connection availability
     * which may raise the java.net.UnknownHostException
     *
     * The file may also be missing for some reason, as a result the HttpURLConnection will return HTTP 404 Not Found
     *
     * The response my not contain valid response body
     *
     */
    public InternetReachabilityState getInternetReachabilityState() {
        // With no connected active network, no request is made and the result stays
        // INTERNET_NOT_REACHABLE.
        InternetReachabilityState result = InternetReachabilityState.INTERNET_NOT_REACHABLE;
        boolean isNetworkConnected = isNetworkConnected();
        if (isNetworkConnected) {
            // A captive portal is assumed unless the checks below show otherwise.
            result = InternetReachabilityState.CAPTIVEPORTAL_ENABLED;
            HttpURLConnection urlConnection = null;
            boolean usingHttpProxy = false;
            try {
                URL url = new URL("http", CAPTIVE_PORTAL_SERVER_HOST, CAPTIVE_PORTAL_SERVER_FILE);
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // If the connectivity manager is null, this throws IllegalArgumentException, which
                // the catch below maps to INTERNET_NOT_REACHABLE.
                ProxyInfo proxyInfo = ConnectionUtilities.getHttpProxyInfo(connectivityManager);
                // A proxy without a PAC file reports Uri.EMPTY and leaves the probe on the fixed
                // host. Otherwise the PAC file URL replaces the probe URL.
                if ((proxyInfo != null) && (!Uri.EMPTY.equals(proxyInfo.getPacFileUrl()))) {
                    url = new URL(proxyInfo.getPacFileUrl().toString());
                    usingHttpProxy = true;
                }
                // Without a proxy, redirects are not followed. A portal's 3xx reply is then read
                // as-is, lacks the marker, and keeps CAPTIVEPORTAL_ENABLED.
                urlConnection = (HttpURLConnection) url.openConnection();

                //Follow redirects only when going through a proxy.
                urlConnection.setInstanceFollowRedirects(usingHttpProxy);

                urlConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
                urlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
                // With caching off, a stored copy of the page cannot supply the marker once
                // connectivity is gone.
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("User-Agent", "Java");

                // For error statuses such as 404, getInputStream throws, and the catch below turns
                // that into INTERNET_NOT_REACHABLE.
                try (InputStream in = urlConnection.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are dropped, so the marker is found only if it lies within a
                        // single line.
                        out.append(line);
                    }
                    if (out.toString().contains(CAPTIVE_PORTAL_AUTH_STRING)) {
                        result = InternetReachabilityState.INTERNET_REACHABLE;
                        // The finally block still disconnects on this early return.
                        return result;
                    }
                }

                // This is reached only when the body was read but lacked the marker. A non-200
                // status leaves CAPTIVEPORTAL_ENABLED in place.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == STATUS_OK) {
                    // An empty 200 body means no internet rather than a portal. An unknown length
                    // is reported as -1 and does not match here.
                    if (urlConnection.getContentLength() == 0) {
                        result = InternetReachabilityState.INTERNET_NOT_REACHABLE;
                    }

                    // Through a proxy, any 200 reply without the marker counts as no internet.
                    if (usingHttpProxy) {
                        result = InternetReachabilityState.INTERNET_NOT_REACHABLE;
                    }
                }

            } catch (UnknownHostException e) {
                Log.i(TAG, "Error due to no internet connection availability:", e);
                result = InternetReachabilityState.INTERNET_NOT_REACHABLE;
            } catch (Exception e) {
                // Every other failure, including timeouts and malformed PAC URLs, also yields
                // INTERNET_NOT_REACHABLE.
                Log.i(TAG, "Unexpected error while evaluating the internet reachability:", e);
                result = InternetReachabilityState.INTERNET_NOT_REACHABLE;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return result;
    }

    /**
     *
     * This method verifies if it is possible to connect to Wi-Fi network
     * on older api levels (19 till 22).
     * @param connectivityManager the manager to verify the network connectivity.
     *
     * @SuppressWarnings("deprecation") Suppress the warnings for deprecated usage on older api levels (19 - 22).
     *
     */
    @SuppressWarnings("deprecation")
    private boolean isWiFiConnectedOldApi(final ConnectivityManager connectivityManager) {
        // Only the default network's type is checked here. Whether it is connected was already
        // checked by the caller.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ((ni != null) && ConnectivityManager.TYPE_WIFI == ni.getType());
    }

    /**
     *
     * This method obtain the proxy info.
     *
     * @param connectivityManager the manager to verify the network connectivity.
     *                            If it is null, the method will throw the IllegalArgumentException
     *
     * @SuppressWarnings("rawtypes") Suppress the warnings on raw usage of classes.
     *
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressWarnings("rawtypes")
    public static ProxyInfo getHttpProxyInfo(final ConnectivityManager connectivityManager) {
        if (connectivityManager == null) {
            throw new IllegalArgumentException("connectivityManager is null");
        }

        ProxyInfo proxyInfo = null;
        try {
            // getActiveLinkProperties is reached by reflection. If the lookup or invoke fails, the
            // error is logged and null is returned.
            Class classConnectivityManager = Class.forName("android.net.ConnectivityManager");
            Method getActiveLinkPropertiesMethod = classConnectivityManager.getMethod("getActiveLinkProperties");
            LinkProperties lp = (LinkProperties) getActiveLinkPropertiesMethod.invoke(connectivityManager);
            if (lp != null) {
                proxyInfo = lp.getHttpProxy();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error while getting the ProxyInfo:", e);
        }

        return proxyInfo;
    }

    /**
     *
     * This method verifies if airplane mode is turned on.
     *
     */
    public boolean isAirplaneModeOn() {
        // If the setting is absent, it reads as 0, which means airplane mode is off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     *
     * This method verifies the network available to access the internet.
     * The connection can be WIFI, MOBILE, WiMAX or ETHERNET
     */
    public boolean isNetworkConnected() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Any Throwable, including a null connectivity manager, makes this return false rather
            // than throw.
            result = ((ni != null) && ni.isConnected());
        } catch (Throwable ignored) {
            /*
            The main scenario at this point is that Connectivity Manager may not be obtained from the system
            * */
        }
        return result;
    }

    /**
     *
     * This method verifies if it is possible to connect to Wi-Fi network
     *
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isWiFiConnected() {
        boolean result = false;

        boolean isNetworkConnected = isNetworkConnected();
        if (isNetworkConnected) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            // getActiveNetwork exists only from API 23. Older levels fall back to the deprecated
            // NetworkInfo type check.
            if (SdkVersionUtils.canUseConnectivityManagerGetActiveNetwork()) {
                Network network = connectivityManager.getActiveNetwork();
                // The transport is checked on the active network, so Wi-Fi counts only when it is
                // the current default. A network lost in between has no capabilities.
                NetworkCapabilities capabilities = (network != null)
                        ? connectivityManager.getNetworkCapabilities(network) : null;
                if ((capabilities != null) && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    /*
                    The getActiveNetworkInfo method of ConnectivityManager is deprecated.
                    This method only returns information for the connection currently used by default for applications in your process.
                    In most situations this is not useful because applications typically need to monitor networks other than the current default,
                    and you may be monitoring several types of networks (using registerNetworkCallback(android.net.NetworkRequest, android.net.ConnectivityManager.NetworkCallback).
                    * */
                    result = true;
                }
            } else {
                result = isWiFiConnectedOldApi(connectivityManager);
            }
        }
        return result;
    }

    /**
     *
     * This method verifies if WI-FI adapter on the device is enabled.
     *
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isWifiEnabled() {
        // The manager is taken from the application context so it is not tied to a shorter-lived
        // component.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
}
