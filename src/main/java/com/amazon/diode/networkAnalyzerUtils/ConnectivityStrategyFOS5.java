package com.amazon.diode.networkAnalyzerUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.util.Log;

import com.amazon.diode.utils.ConnectionUtilities;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * In FOS 5 or lesser some of the connectivity API such as `getActiveNetwork` is not available.
 * One way to check if there is internet connectivity is to do a GET request to our captive portal servers.
 * If the response is `204` that means that there is an internet connectivity.
 * If there is captive portal enabled then there is no internet connectivity the request might silently fail or will get
 * a different response code.
 * */
public class ConnectivityStrategyFOS5 implements ConnectivityStrategy {

    /**
     * The context is needed on every call to look up the connectivity service.
     */
    public final Context context;
    /**
     * This is a host name only; the scheme and path are added when the probe URL is built.
     */
    public final String captivePortalServer;

    /**
     * Captive portal endpoint
     */
    public static final String CAPTIVE_PORTAL_SERVER_FILE = "/generate_204";

    /**
     * Server status codes
     */
    public static final int STATUS_OK = 204;
    public static final int STATUS_PAC = 200;

    /**
     * Socket timeout duration in ms
     */
    public static final int SOCKET_TIMEOUT_MS = 5000;

    /**
     * Initializes the connectivity strategy
     * @param context the application context
     * @param captivePortalServer the specific server endpoint
     */
    public ConnectivityStrategyFOS5(final Context context, final String captivePortalServer) {
        // Null arguments are rejected here, so neither field is null later.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (captivePortalServer == null) {
            throw new IllegalArgumentException("captivePortalServer is null");
        }
        this.context = context;
        this.captivePortalServer = captivePortalServer;
    }

    /**
     * Get HTTP Proxy information
     * @param connectivityManager The connectivity manager
     * @return The PAC proxy
     */
    public static ProxyInfo getHttpProxyInfo(final ConnectivityManager connectivityManager) {
        // A null manager throws here, while any failure inside the reflective call returns null
        // instead.
        if (connectivityManager == null) {
            throw new IllegalArgumentException("connectivityManager is null");
        }
        try {
            // This method does not exist in the ConnectivityManager public API, so in order to retrieve
            // the HTTP Proxy information we have to call it dynamically
            Class connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
            // If the method is missing or the call fails, the exception is logged and null is
            // returned, so the caller probes the captive portal server directly.
            Method activeLinkPropertiesMethod = connectivityManagerClass.getMethod("getActiveLinkProperties");
            LinkProperties activeLinkProperties = (LinkProperties) activeLinkPropertiesMethod.invoke(connectivityManager);
            return activeLinkProperties != null ? activeLinkProperties.getHttpProxy() : null;
        } catch (Exception e) {
            Log.i("ContentValues", "Error while getting the ProxyInfo:", e);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("MissingPermission")
    public ConnectionUtilities.InternetReachabilityState getInternetReachabilityState() {
        // The result starts as not reachable, so an early return or any exception reports no
        // internet unless a 204 actually arrives.
        int statusCode = STATUS_OK;
        HttpURLConnection urlConnection = null;

        ConnectionUtilities.InternetReachabilityState result =
                ConnectionUtilities.InternetReachabilityState.INTERNET_NOT_REACHABLE;
        try {
            // This is a plain http URL made of the configured host and the path /generate_204.
            URL url = new URL("http", captivePortalServer, CAPTIVE_PORTAL_SERVER_FILE);
            boolean isPACQuery = false;
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // If there is no active network or the network is not connected, the internet is not reachable
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                // With no connected network, no request is made.
                return result;
            }
            // The device does not provide an API to get the ProxyInfo and only by default if the device is under a PAC
            // it uses that file for the HTTP connections
            ProxyInfo httpProxy = getHttpProxyInfo(connectivityManager);
            // Only a non-empty PAC file URL replaces the probe target. A null proxy or an empty
            // Uri keeps the captive portal probe.
            if (httpProxy != null && !Uri.EMPTY.equals(httpProxy.getPacFileUrl())) {
                url = new URL(httpProxy.getPacFileUrl().toString());
                isPACQuery = true;
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are followed only for the PAC file. On the probe, a redirect is seen as
            // its own status code and so stays not reachable.
            urlConnection.setInstanceFollowRedirects(isPACQuery);
            urlConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("User-Agent", "Java");
            statusCode = urlConnection.getResponseCode();
            // 204 means reachable. A 200 from the probe means something other than the expected
            // empty answer replied, which is taken as a captive portal. A 200 for the PAC file is
            // reachable. Every other code keeps the default.
            if (statusCode == STATUS_OK) {
                result = ConnectionUtilities.InternetReachabilityState.INTERNET_REACHABLE;
            } else if (statusCode == STATUS_PAC) {
                result = isPACQuery ? ConnectionUtilities.InternetReachabilityState.INTERNET_REACHABLE
                        : ConnectionUtilities.InternetReachabilityState.CAPTIVEPORTAL_ENABLED;
            }
        } catch (UnknownHostException e) {
            // There is no internet connectivity
            Log.i("ContentValues", "Error due to no internet connection availability:", e);
            result = ConnectionUtilities.InternetReachabilityState.INTERNET_NOT_REACHABLE;
        } catch (Exception e) {
            Log.i("ContentValues", "Unexpected error while evaluating the internet reachability:", e);
            result = ConnectionUtilities.InternetReachabilityState.INTERNET_NOT_REACHABLE;
        } finally {
            // This is null when the method returns early or the URL fails to build, so only an
            // opened connection is closed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }
}
