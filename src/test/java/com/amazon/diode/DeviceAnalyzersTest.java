/*
 * Runs each device analyzer through Host.analyze, which starts the Orchestrator and collects one
 * on-demand run, after shaping the input with Robolectric shadows and the static fields of the
 * host-side platform classes. Within a test each step changes one input and reruns, so later steps
 * build on the state left by earlier ones. Errors arrive wrapped in a CompositeException and are
 * unwrapped by cause. The last test checks that a disabled analyzer id is refused when asked for
 * directly.
 */
package com.amazon.diode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.provider.Settings;

import com.amazon.android.service.AmazonWifiManager;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.OTAUnavailableException;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateType;
import com.amazon.diode.analyzer.PackageEventReceiver;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.registration.Analyzers;
import com.amazon.reactive.CompositeException;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Each registered device analyzer, run on demand through the Orchestrator on host-set input,
 * gives the inference its code computes; plus the registry's rules for disabled and unknown ids.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAnalyzersTest {

    private Application app;

    @Before
    public void setUp() {
        // Host.setUp resets the shared statics and the configuration, so values a test sets, such
        // as FIREOS or the configuration JSON, do not reach the next test.
        app = Host.setUp();
    }

    /** The single error an analysis reported (the merge wraps it). */
    private static Exception cause(Host.Run run) {
        // The merged stream reports failures as a CompositeException whose getExceptions list
        // holds pairs with the exception second; only the first pair's exception is returned, so a
        // run with several failures shows just one.
        assertTrue(run.error instanceof CompositeException);
        return ((CompositeException) run.error).getExceptions().get(0).second();
    }

    @Test
    public void internalStorageComparesFreeSpaceWithConfiguredThresholds() throws Exception {
        final String data = Environment.getDataDirectory().getPath();
        // 4096-byte blocks: 4.1 GB in all.
        ShadowStatFs.registerStats(data, 1_000_000, 500_000, 500_000);
        assertEquals(Arrays.asList("STORAGE_LEVEL_OK"), Host.analyze(app, "InternalStorageAnalyzer").codes());

        // 205 MB free: above 100 MB but only 5 %.
        ShadowStatFs.registerStats(data, 1_000_000, 50_000, 50_000);
        final Host.Run warning = Host.analyze(app, "InternalStorageAnalyzer");
        assertEquals(Arrays.asList("STORAGE_LEVEL_WARNING"), warning.codes());
        // Used space is total minus free: 4,096,000,000 - 50,000 × 4096 = 3,891,200,000 bytes.
        assertEquals(4_096_000_000L - 204_800_000L, warning.metadata(0).getLong("UsedSpaceBytesLong"));

        // The same disk against a 300 MB critical threshold from the config.
        ArcusConfiguration.configurationJSON = new JSONObject(ArcusConfiguration.DEFAULT_ARCUS_CONFIG)
                .put("storageCriticalThresholdMB", 300);
        // The 204.8 MB free is now under the 300 MB threshold, so the code moves from warning to
        // critical; only the config changed, not the disk.
        assertEquals(Arrays.asList("STORAGE_LEVEL_CRITICAL"), Host.analyze(app, "InternalStorageAnalyzer").codes());
    }

    @Test
    public void networkReadsCapabilitiesWifiAndAirplaneMode() throws Exception {
        // The capabilities are attached to the shadow's active network; later steps change the
        // same NetworkCapabilities object and rerun without registering it again.
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(Arrays.asList("INTERNET_REACHABLE"), Host.analyze(app, "OdtNetworkAnalyzer").codes());

        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        assertEquals(Arrays.asList("CAPTIVEPORTAL_ENABLED"), Host.analyze(app, "OdtNetworkAnalyzer").codes());

        // No network: the cause is told from the Wi-Fi switch and airplane mode.
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network and Wi-Fi still switched on, the cause given is that no access
        // point is connected.
        assertEquals(Arrays.asList("INTERNET_NOT_REACHABLE_AP_NOT_CONNECTED"),
                Host.analyze(app, "OdtNetworkAnalyzer").codes());
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals(Arrays.asList("INTERNET_NOT_REACHABLE_WIFI_DISABLED"),
                Host.analyze(app, "OdtNetworkAnalyzer").codes());
        // Airplane mode is set while Wi-Fi stays off, and the code becomes AIRPLANE_MODE_SET, so
        // airplane mode wins over the Wi-Fi switch.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(Arrays.asList("INTERNET_NOT_REACHABLE_AIRPLANE_MODE_SET"),
                Host.analyze(app, "OdtNetworkAnalyzer").codes());
    }

    @Test
    public void networkBeforeSdk23IsReachableWhenTheProxyPacFileLoads() throws Exception {
        // Binding to port 0 on loopback lets the system pick a free port, which is read back below
        // to build the PAC URL.
        final HttpServer pac = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pac.createContext("/proxy.pac", exchange -> {
            // Status 200 with length -1 sends an empty body; only that the fetch succeeds matters
            // here.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        pac.start();
        try {
            // The active link's proxy is a PAC file; the platform hands it out through the service.
            final LinkProperties link = new LinkProperties();
            link.setHttpProxy(ProxyInfo.buildPacProxy(
                    Uri.parse("http://127.0.0.1:" + pac.getAddress().getPort() + "/proxy.pac")));
            final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The manager's service field is swapped for a dynamic proxy that answers
            // getActiveLinkProperties with the PAC link and forwards every other call to the
            // original service, so the rest of the shadow's behaviour is kept.
            final Object service = ReflectionHelpers.getField(cm, "mService");
            ReflectionHelpers.setField(cm, "mService", Proxy.newProxyInstance(IConnectivityManager.class.getClassLoader(),
                    new Class<?>[] {IConnectivityManager.class}, (proxy, method, args) ->
                            "getActiveLinkProperties".equals(method.getName()) ? link : method.invoke(service, args)));
            // SDK_INT 22 (LOLLIPOP_MR1) takes the analyzer down its pre-23 path, where
            // reachability follows from loading the PAC file.
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
            assertEquals(Arrays.asList("INTERNET_REACHABLE"), Host.analyze(app, "OdtNetworkAnalyzer").codes());
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            pac.stop(0);
        }
    }

    @Test
    public void otaRemovalTellsInstalledFromRemovedAndTampered() throws Exception {
        final String ota = "com.amazon.device.software.ota";
        final PackageInfo info = new PackageInfo();
        info.packageName = ota;
        // Registering a PackageInfo under the agent's name makes the package manager report it
        // installed.
        shadowOf(app.getPackageManager()).installPackage(info);
        final Host.Run installed = Host.analyze(app, "OTARemovalAnalyzer");
        assertEquals(Arrays.asList("OTA_OK"), installed.codes());
        // otaCode in PackagesStatus carries the detail: -11 for the installed agent, 10 after a
        // recorded uninstall and -12 when it vanishes with no record.
        assertEquals("-11", installed.metadata(0).getJSONObject("PackagesStatus").getString("otaCode"));

        // An update of the agent removes it only to replace it: still installed, no change seen.
        new PackageEventReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.fromParts("package", ota, null)).putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals("-11", Host.analyze(app, "OTARemovalAnalyzer").metadata(0)
                .getJSONObject("PackagesStatus").getString("otaCode"));

        // The agent is uninstalled: the package receiver records it, so it is not taken as tampering.
        shadowOf(app.getPackageManager()).removePackage(ota);
        new PackageEventReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", ota, null)));
        final Host.Run removed = Host.analyze(app, "OTARemovalAnalyzer");
        assertEquals(Arrays.asList("OTA_AGENT_MISSING"), removed.codes());
        assertEquals("10", removed.metadata(0).getJSONObject("PackagesStatus").getString("otaCode"));

        // Absent without an uninstall seen: tampered.
        app.getSharedPreferences("com.amazon.diode.ota", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the com.amazon.diode.ota preferences erased the receiver's record of the
        // uninstall, so the same absent package now reads as tampered; commit writes the clear
        // before the run starts.
        final Host.Run tampered = Host.analyze(app, "OTARemovalAnalyzer");
        assertEquals("-12", tampered.metadata(0).getJSONObject("PackagesStatus").getString("otaCode"));
    }

    @Test
    public void parentalProfileFollowsTheRestriction() throws Exception {
        // With no application restrictions for the app's package, the profile reads as disabled.
        assertEquals(Arrays.asList("PARENTAL_PROFILE_DISABLED"), Host.analyze(app, "ParentalProfileAnalyzer").codes());
        final Bundle restrictions = new Bundle();
        restrictions.putBoolean("PARENTAL_CONTROL_ON", true);
        // The restriction bundle is keyed by the app's own package name; PARENTAL_CONTROL_ON true
        // flips the result.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                .setApplicationRestrictions(app.getPackageName(), restrictions);
        assertEquals(Arrays.asList("PARENTAL_PROFILE_ENABLED"), Host.analyze(app, "ParentalProfileAnalyzer").codes());
    }

    @Test
    public void remoteControlReportsPairedAndConnectedRemotes() throws Exception {
        // connectedDevices starts empty after Host.setUp, which gives NO_PAIRED_REMOTES.
        assertEquals(Arrays.asList("NO_PAIRED_REMOTES"), Host.analyze(app, "RemoteControlAnalyzer").codes());

        final RemoteDevice good = new RemoteDevice("Remote", "R1", 4, true, false, 2, 80, false, false, 2);
        // connectedDevices is a static list on the connectivitymanager ConnectivityManager class,
        // so adding to it is all the analyzer needs to see the remote on the next run.
        com.amazon.connectivitymanager.ConnectivityManager.connectedDevices.add(good);
        final Host.Run ok = Host.analyze(app, "RemoteControlAnalyzer");
        assertEquals(Arrays.asList("REMOTE_OK"), ok.codes());
        // Each connected remote becomes an entry in REMOTE_LIST; the first carries R1's serial,
        // the BLE type and the 80 passed to its constructor.
        final JSONObject remote = ok.metadata(0).getJSONArray("REMOTE_LIST").getJSONObject(0);
        assertEquals("R1", remote.getString("REMOTE_DSN"));
        assertEquals("BLE", remote.getString("REMOTE_TYPE"));
        assertEquals(80, remote.getInt("BATTERY_LEVEL"));

        com.amazon.connectivitymanager.ConnectivityManager.connectedDevices.add(
                new RemoteDevice("Old", "R2", 1, false, false, 2, 5, false, false, 0));
        // The second remote has 5 where R1 has 80, and the whole run yields a single
        // REMOTE_BATTERY_LOW code rather than one code per remote.
        assertEquals(Arrays.asList("REMOTE_BATTERY_LOW"), Host.analyze(app, "RemoteControlAnalyzer").codes());

        // With the service marked disconnected, the run ends in an error and delivers no
        // inference, even though remotes are listed.
        com.amazon.connectivitymanager.ConnectivityManager.serviceConnected = false;
        final Host.Run down = Host.analyze(app, "RemoteControlAnalyzer");
        assertTrue(down.values.isEmpty());
        assertEquals("Remote service not connected", cause(down).getMessage());
    }

    @Test
    public void systemInfoReportsVersionsAndTrigger() throws Exception {
        // FIREOS is a static field of amazon.os.Build.VERSION that shows up as the OS metadata;
        // Host.setUp puts it back to 0.0.
        amazon.os.Build.VERSION.FIREOS = "7.6";
        final Host.Run run = Host.analyze(app, "SystemInfoAnalyzer");
        assertEquals(Arrays.asList("SYSTEM_INFO"), run.codes());
        assertEquals("7.6", run.metadata(0).getString("OS"));
        // analysisType echoes the ON_DEMAND trigger that Host.analyze passes to the Orchestrator.
        assertEquals("ON_DEMAND", run.metadata(0).getString("analysisType"));
    }

    @Test
    public void systemPropertyJudgesSettingsVersionAndWifiSecurity() throws Exception {
        // No getprop on the host: every property reads "UNKNOWN", which passes every check.
        amazon.os.Build.VERSION.FIREOS = "6.2";
        // Five checks report one code each in a fixed order, so metadata(i) below is the metadata
        // of the i-th code.
        assertEquals(Arrays.asList("ADB_DEBUG_OK", "SELINUX_OK", "LOCKBOOT_OK", "SECURE_HARDWARE_OK",
                "WIFI_SECURITY_OK"), Host.analyze(app, "SystemPropertyAnalyzer").codes());

        // ADB switched on, a FireOS 7 device without a running attestation service, and a WEP network.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        amazon.os.Build.VERSION.FIREOS = "7.0";
        // The connected access point advertises WEP in its scan capabilities, which the Wi-Fi
        // check reports as WIFI_SECURITY_WEAK with type WEP.
        connectWifi("Home", "[WEP][ESS]");
        final Host.Run run = Host.analyze(app, "SystemPropertyAnalyzer");
        assertEquals(Arrays.asList("ADB_DEBUG_UNSATISFACTORY", "SELINUX_OK", "LOCKBOOT_OK",
                "SECURE_HARDWARE_UNSATISFACTORY", "WIFI_SECURITY_WEAK"), run.codes());
        assertEquals("1", run.metadata(0).getString("adb_enabled"));
        assertEquals("WEP", run.metadata(4).getString("wifi_security_type"));
        // There is still no getprop, so SELinux reads UNKNOWN and passes while the other inputs
        // change.
        assertEquals("UNKNOWN", run.metadata(1).getString("ro.boot.selinux"));
    }

    /** Connects the host's Wi-Fi to an access point that the scan also sees. */
    private void connectWifi(String ssid, String capabilities) {
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The same BSSID is given to the scan result below, so the connection can be matched with
        // its scan entry.
        shadowOf(info).setBSSID("00:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        final List<ScanResult> scan = new ArrayList<>(Collections.singletonList(
                scanResult(ssid, "00:00:00:00:00:01", 2412, -40)));
        // Overrides the RSN (WPA2) default that scanResult sets.
        scan.get(0).capabilities = capabilities;
        shadowOf(wifi).setScanResults(scan);
    }

    /**
     * Builds a scan entry. frequency is in MHz, where 2412, 2422 and 2437 are channels 1, 3 and 6,
     * and level is the RSSI in dBm.
     */
    private static ScanResult scanResult(String ssid, String bssid, int frequency, int level) {
        final ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.capabilities = "[RSN-PSK-CCMP][ESS]";
        return result;
    }

    @Test
    public void wifiSignalStrengthMapsBarsAndReportsUnknown() throws Exception {
        // rssi and noise are static strings on the AmazonWifiManager that Host.setUp installs as
        // WIFI_SERVICE.
        AmazonWifiManager.rssi = "-50";
        AmazonWifiManager.noise = "-90";
        // SNR is rssi minus noise: -50 - (-90) = 40.
        final Host.Run excellent = Host.analyze(app, "WifiSignalStrengthAnalyzer");
        assertEquals(Arrays.asList("WIFI_SIGNAL_STRENGTH_EXCELLENT"), excellent.codes());
        // The margin of the signal over the noise floor.
        assertEquals(40, excellent.metadata(0).getInt("SNR_INT"));

        // Robolectric's calculateSignalLevel gives a set fraction of the bars, whatever the RSSI.
        AmazonWifiManager.rssi = "-90";
        // The level setting is static on the shadow, so it also holds for the later runs in this
        // test; 20 % of the bars maps to POOR.
        ShadowWifiManager.setSignalLevelInPercent(0.2f);
        assertEquals(Arrays.asList("WIFI_SIGNAL_STRENGTH_POOR"), Host.analyze(app, "WifiSignalStrengthAnalyzer").codes());

        // An empty RSSI string, the value Host.setUp also sets, gives UNKNOWN rather than an
        // error.
        AmazonWifiManager.rssi = "";
        assertEquals(Arrays.asList("WIFI_SIGNAL_STRENGTH_UNKNOWN"), Host.analyze(app, "WifiSignalStrengthAnalyzer").codes());
    }

    @Test
    public void channelQualityRecommendsTheQuietestChannel() throws Exception {
        // Registered only up to SDK 22, where the network analyzer would probe: no network, no probe.
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
        // The factory list is rebuilt after SDK_INT is lowered, because the list registered at app
        // start was built under the default SDK and so lacks ChannelQualityAnalyzer.
        Orchestrator.getInstance().registeredAnalyzerFactories = Analyzers.getFactories(app);

        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        // Only the BSSID is set: it is what marks the first scan entry as the device's own access
        // point.
        shadowOf(info).setBSSID("00:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                scanResult("Own", "00:00:00:00:00:01", 2437, -30),
                scanResult("A", "00:00:00:00:00:02", 2437, -60),
                scanResult("B", "00:00:00:00:00:03", 2437, -60),
                scanResult("C", "00:00:00:00:00:04", 2412, -60))));
        // Channel 6 has two neighbours at -60 and channel 1 has one, so channel 1 is the quieter.
        final Host.Run busySix = Host.analyze(app, "ChannelQualityAnalyzer");
        // In the metadata, channel 6's two -60 neighbours show as -120 and channel 1's single one
        // as -60, in exactly that text form.
        assertEquals(Arrays.asList("CHANNEL_ONE_RECOMMENDED"), busySix.codes());
        // Own access point left out; channels 1 and 6 are too far apart to overlap; metadata kept
        // as the code writes it (backslashes stripped).
        assertTrue(busySix.values.get(0).metadata.contains(
                "{\"CHANNEL_NUMBER\":1,\"NOISE_INT\":-60}, {\"CHANNEL_NUMBER\":6,\"NOISE_INT\":-120}"));

        // Only channel 3 heard: no change from the usual three is recommended.
        shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(
                scanResult("D", "00:00:00:00:00:05", 2422, -50))));
        assertEquals(Arrays.asList("NO_CHANNEL_CHANGE_RECOMMENDED"), Host.analyze(app, "ChannelQualityAnalyzer").codes());

        // No scan results from the Wi-Fi service: the analysis fails.
        shadowOf(wifi).setScanResults(null);
        // A null scan list surfaces as a NullPointerException inside the analyzer, delivered as
        // the run's error with no inference.
        final Host.Run failed = Host.analyze(app, "ChannelQualityAnalyzer");
        assertTrue(failed.values.isEmpty());
        assertTrue(cause(failed) instanceof NullPointerException);
    }

    @Test
    public void softwareUpdatePutsOsBeforeAppUpdates() throws Exception {
        // With no pending manifests, the device counts as up to date.
        assertEquals(Arrays.asList("SOFTWARE_UP_TO_DATE"), Host.analyze(app, "SoftwareUpdateAnalyzer").codes());

        // pendingManifests is a static list on OTAController; each manifest added stays pending
        // until Host.setUp clears it.
        OTAController.pendingManifests.add(new UpdateManifest(Collections.emptyList(), new Update(UpdateType.App)));
        assertEquals(Arrays.asList("APP_UPDATE_PENDING"), Host.analyze(app, "SoftwareUpdateAnalyzer").codes());

        // The OS manifest is added behind the app one, yet the code is OS_UPDATE_PENDING, so the
        // OS update takes priority whatever the order.
        OTAController.pendingManifests.add(new UpdateManifest(Collections.singletonList("busy"),
                new Update(UpdateType.OS)));
        assertEquals(Arrays.asList("OS_UPDATE_PENDING"), Host.analyze(app, "SoftwareUpdateAnalyzer").codes());

        // unavailable makes the OTA controller fail, and the analysis ends with
        // OTAUnavailableException as its error.
        OTAController.unavailable = true;
        assertTrue(cause(Host.analyze(app, "SoftwareUpdateAnalyzer")) instanceof OTAUnavailableException);
    }

    @Test
    public void registryLeavesOutDisabledAnalyzersAndRefusesUnknownIds() throws Exception {
        // Lets the startup load finish before configurationJSON is replaced, so the load cannot
        // overwrite the edited copy.
        Host.awaitConfigLoadedAtStart(app);
        ArcusConfiguration.configurationJSON = new JSONObject(ArcusConfiguration.DEFAULT_ARCUS_CONFIG);
        // disabledAnalyzers inside globalAnalysisConfig lists the ids to leave out of the
        // registry.
        ArcusConfiguration.configurationJSON.getJSONObject("globalAnalysisConfig")
                .put("disabledAnalyzers", new JSONArray().put("SystemInfoAnalyzer"));
        // Host.analyze starts the Orchestrator under the edited config, and another analyzer still
        // runs, so only the listed id is left out.
        assertEquals(Arrays.asList("SOFTWARE_UP_TO_DATE"), Host.analyze(app, "SoftwareUpdateAnalyzer").codes());
        try {
            // Called directly, analyze throws an IllegalArgumentException naming the id at call
            // time instead of reporting it through the stream.
            Orchestrator.getInstance().analyze(app, Collections.singletonList("SystemInfoAnalyzer"),
                    AnalyzerTriggerType.ON_DEMAND, new HashMap<>());
            throw new AssertionError("SystemInfoAnalyzer was run");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("SystemInfoAnalyzer"));
        }
    }
}
