package com.amazon.diode.analyzer;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.wifiManager.DiodeWifiManager;
import com.amazon.diode.wifiManager.DiodeWifiManagerImp;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SystemPropertyAnalyzer provides the device properties and settings contextual information.
 * What contextual information is provided here:
 * 1. adb status
 * 2. selinux status
 * 3. system secure boot status
 * 4. system secure hardware details
 * 5. Secure Wifi details
 */
public class SystemPropertyAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = SystemPropertyAnalyzer.class.getName();
    /**
     * Compared with the FireOS major version, which is the text before the first '.' of
     * getFOSVersion; for example, "7.2" gives 7.
     */
    public static final int FOSVERPIE = 7; //FireOS major version from which DHA results are considered
    /**
     * getprop prints one property per line as "[name]: [value]", the format the extract methods
     * parse.
     */
    public static final String GETPROPCMD = "/system/bin/getprop";

    /**
     * Analyzer version string of the form vX.Y, where X is the
     * major version and Y is the minor version.
     */
    public static final String VERSION = "v0.2";

    public static final String NAME = "SystemPropertyAnalyzer";
    public static final String RESOURCE = "SystemInfo";
    /**
     * getAllProps prefills every name here with "UNKNOWN" and reads only these names from getprop,
     * so each property an inference method reads must appear here.
     */
    public static final String[] ALL_PROPS = {"init.svc.adbd",             //adb daemon status
                                               "persist.sys.usb.config",    //usb config (adb function)
                                               "service.adb.tcp.port",      //adb wifi
                                               "ro.adb.secure",             //adb security status
                                               "ro.secure",                 //adb security status
                                               "ro.debuggable",             //adb debuggability status
                                               "ro.boot.prod",              //prod hardware status
                                               "ro.boot.selinux",           //selinux status
                                               "ro.boot.flash.locked",      //unlocked bootloader
                                               "ro.boot.unlocked_kernel",   //unlocked kernel
                                               "ro.boot.verifiedbootstate", //vbmeta status
                                               "ro.boot.veritymode",        //vbmeta enforcement state
                                               "partition.system.verified", //rootfs verified
                                               "partition.vendor.verified", //rootfs verified
                                               "ro.build.fingerprint",      //build fingerprint
                                               "init.svc.fireosdha-1.0",    //DHA service status
                                               "init.svc.fireosdha-2.0",    //DHA service status
                                               "ro.boot.secure_cpu",        //secure cpu boot status
                                               "ro.boot.rpmb_state"};       //rpmb state
    /**
     * Each name needs a branch in getSettingsValue; a name without one always reads as "UNKNOWN".
     */
    public static final String[] ALL_SETTINGS = {"adb_enabled",
                                                  "development_settings_enabled",
                                                   "install_non_market_apps",
                                                   "wifi_security_type"};

    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    //property and settings values by name, kept as Strings
    public HashMap<String,String> propertyValues = new HashMap<>();
    public HashMap<String,String> settingsValues = new HashMap<>();

    public final Context context;
    /**
     * Only the setters set these flags. getAllProps and getAllSettings never do, so without
     * injected values every provide call reads the device again.
     */
    public boolean isPropReady = false;
    public boolean isSettingsReady =false;
    public AnalyzerTriggerType analysisTriggerType;


    /**
     * Extract the property name only from the whole line.
     * Where line format is: [property name]: [property value]
     * @param inputLine a line of the getprop results
     * @return              the property name
     */
    public static String extractPropertyName(String inputLine) {
        // Uses the first '[' and the first ']', so "[ro.secure]: [1]" gives "ro.secure". A line
        // without a pair gives "UNKNOWN", which matches no listed name, so getAllProps skips it.
        final int nameStartPos = inputLine.indexOf('[');
        final int nameEndPos = inputLine.indexOf(']');
        if (nameStartPos == -1 || nameEndPos == -1 || nameEndPos < nameStartPos) {
            return "UNKNOWN";
        } else {
            return inputLine.substring(nameStartPos + 1, nameEndPos);
        }
    }

    /**
     * Extract the property value only from the whole line.
     * Where line format is: [property name]: [property value]
     * @param inputLine a line of the getprop results
     * @return              the property value
     */
    public static String extractPropertyValue(String inputLine) {
        // Uses the last bracket pair, so "[ro.secure]: [1]" gives "1". An empty value "[]" gives
        // "UNKNOWN", as does a missing pair. A line with a single pair returns that pair's text.
        final int valueStartPos = inputLine.lastIndexOf('[');
        final int valueEndPos = inputLine.lastIndexOf(']');
        if (valueStartPos == -1 || valueEndPos == -1 ||
                valueEndPos < valueStartPos || valueEndPos == (valueStartPos + 1)) {
            return "UNKNOWN";
        } else {
            return inputLine.substring(valueStartPos + 1, valueEndPos);
        }
    }

    /**
     * Compute the ADB Security Posture Inference.
     * @return              InferenceDetails that captures ADB security posture of the device.
     * @throws JSONException
     */
    private InferenceDetails getAdbDebugInference() throws JSONException {
        // Every value read below must be non-null, since equals and contains are called on them.
        // getAllProps and getAllSettings always fill these keys, and injected maps must too.
        JSONObject object = new JSONObject();
        String adbDaemonStatus = propertyValues.get("init.svc.adbd");
        String adbDebugLog = propertyValues.get("persist.sys.usb.config");
        String adbOverWifi = propertyValues.get("service.adb.tcp.port");
        String adbSecure = propertyValues.get("ro.adb.secure");       //secure adb
        String roSecure = propertyValues.get("ro.secure");           //secure adb
        String roDebuggable = propertyValues.get("ro.debuggable");   //debuggability
        String roProd = propertyValues.get("ro.boot.prod");          //prod hardware status
        String adbEnabled = settingsValues.get("adb_enabled");
        String devEnabled = settingsValues.get("development_settings_enabled");
        String installNonMarket = settingsValues.get("install_non_market_apps");
        object.put("init.svc.adbd", adbDaemonStatus);
        object.put("persist.sys.usb.config", adbDebugLog);
        object.put("service.adb.tcp.port", adbOverWifi);
        object.put("ro.adb.secure", adbSecure);
        object.put("ro.secure", roSecure);
        object.put("ro.debuggable", roDebuggable);
        object.put("ro.boot.prod", roProd);
        object.put("adb_enabled", adbEnabled);
        object.put("development_settings_enabled", devEnabled);
        object.put("install_non_market_apps", installNonMarket);

        String code = "ADB_DEBUG_OK";
        Severity severity = Severity.INFO;
        // Any one condition gives a warning. "UNKNOWN" trips none of them, so unread values never
        // warn; for the tcp port, both "UNKNOWN" and "0" count as unset.
        if (adbDaemonStatus.equalsIgnoreCase("running") ||
            adbDebugLog.contains("adb") ||
            (!adbOverWifi.equals("UNKNOWN") && !adbOverWifi.equals("0")) ||
            adbSecure.equals("0") ||
            roSecure.equals("0") ||
            roDebuggable.equals("1") ||
            roProd.equals("0") ||
            adbEnabled.equals("1") ||
            devEnabled.equals("1") ||
            installNonMarket.equals("1")) {
            code = "ADB_DEBUG_UNSATISFACTORY";
            severity = Severity.WARNING;
        }

        return InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .metadata(object.toString())
                .severity(severity)
                .build();
    }

    /**
     * Provide an instance of {@link AnalyzerFactory}.
     * @return a factory creating this analyzer
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new SystemPropertyAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }

    /**
     * Compute the LOCKBOOT Integrity Inference.
     * @return                  InferenceDetails     for the lockboot posture of the device.
     * @throws JSONException
     */
    private InferenceDetails getLockBootInference() throws JSONException {
        JSONObject object = new JSONObject();
        String flashStatus = propertyValues.get("ro.boot.flash.locked");  //flash lock
        String unlockKernel = propertyValues.get("ro.boot.unlocked_kernel"); //unlocked kernel
        String vbmetaVerified = propertyValues.get("ro.boot.verifiedbootstate"); //vbmeta status
        String vbmetaMode = propertyValues.get("ro.boot.veritymode");        //vbmeta enforce state
        String systemVerified = propertyValues.get("partition.system.verified"); //rootfs verified
        String vendorVerified = propertyValues.get("partition.vendor.verified"); //rootfs verified
        String systemVersion = propertyValues.get("ro.build.fingerprint");   //build fingerprint

        object.put("ro.boot.flash.locked", flashStatus);
        object.put("ro.boot.unlocked_kernel", unlockKernel);
        object.put("ro.boot.verifiedbootstate", vbmetaVerified);
        object.put("ro.boot.veritymode", vbmetaMode);
        object.put("partition.system.verified", systemVerified);
        object.put("partition.vendor.verified", vendorVerified);
        object.put("ro.build.fingerprint", systemVersion);


        // Only flash.locked, unlocked_kernel and verifiedbootstate decide the code; the other
        // values are only reported.
        String code = "LOCKBOOT_OK";
        Severity severity = Severity.INFO;
        boolean isFlashUnlocked = flashStatus.equals("0");
        boolean isUnlockedBoot = unlockKernel.equalsIgnoreCase("true");
        // An unread boot state ("UNKNOWN") counts as neither pass nor failure, so only a value
        // that was read and is not green fails.
        boolean isVBHalt = vbmetaVerified.equals("UNKNOWN");
        boolean isVBGreen = vbmetaVerified.equalsIgnoreCase("green");
        // With a warning, the code names the failing side: a bad boot state alone gives
        // LOCKBOOT_BOOT_UNSATISFACTORY, a lock problem alone gives LOCKBOOT_LOCK_UNSATISFACTORY,
        // and both give LOCKBOOT_UNSATISFACTORY. For example, flash.locked "0" with state "orange"
        // gives LOCKBOOT_UNSATISFACTORY.
        if (isFlashUnlocked || isUnlockedBoot || (!isVBHalt && !isVBGreen)) {
            severity = Severity.WARNING;
            if (!isFlashUnlocked && !isUnlockedBoot) {
                code = "LOCKBOOT_BOOT_UNSATISFACTORY";
            } else if (!isVBHalt && !isVBGreen) {
                code = "LOCKBOOT_UNSATISFACTORY";
            } else {
                code = "LOCKBOOT_LOCK_UNSATISFACTORY";
            }
        }

        return InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .metadata(object.toString())
                .severity(severity)
                .build();
    }

    /**
     * Compute the Secure Hardware Inference.
     * @return                  InferenceDetails for the secure hardware status of the device.
     * @throws JSONException
     */
    private InferenceDetails getSecureHardwareInference() throws JSONException {
        JSONObject object = new JSONObject();
        String fosDhaRot9 = propertyValues.get("init.svc.fireosdha-1.0"); //DHA service status
        String fosDhaRot10 = propertyValues.get("init.svc.fireosdha-2.0"); //DHA service status
        String secureCpu = propertyValues.get("ro.boot.secure_cpu");       //secure hardware status
        String rpmbState = propertyValues.get("ro.boot.rpmb_state");  //RPMB state

        String fosVersion = getFOSVersion();
        // The major version is the text before the first '.'. A non-numeric one is logged and
        // leaves fosMajor at 0, which turns off the DHA check below.
        int fosIndex = fosVersion.indexOf('.');
        int fosMajor = 0;
        try {
            fosMajor = Integer.parseInt(fosVersion.substring(0, fosIndex));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to retrieve FireOS version: ", e);
        }

        object.put("init.svc.fireosdha-1.0", fosDhaRot9);
        object.put("init.svc.fireosdha-2.0", fosDhaRot10);
        object.put("ro.boot.secure_cpu", secureCpu);
        object.put("ro.boot.rpmb_state", rpmbState);

        // DHA fails only when neither service reports "running". A secure_cpu or rpmb_state of
        // exactly "0" warns on every version; "UNKNOWN" does not.
        String code = "SECURE_HARDWARE_OK";
        Severity severity = Severity.INFO;
        //DHA results are ignored for FireOS versions older than FOSVERPIE
        if ((fosMajor >= FOSVERPIE &&
             (!fosDhaRot9.equalsIgnoreCase("running") &&
             !fosDhaRot10.equalsIgnoreCase("running"))) ||
             secureCpu.equals("0") ||
             rpmbState.equals("0")) {
            code = "SECURE_HARDWARE_UNSATISFACTORY";
            severity = Severity.WARNING;
        }

        return InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .metadata(object.toString())
                .severity(severity)
                .build();
    }

    /**
     * Compute the Selinux Posture Inference.
     * @return                  InferenceDetails  on selinux status of the device.
     * @throws JSONException
     */
    private InferenceDetails getSelinuxInference() throws JSONException {
        JSONObject object = new JSONObject();
        String selinux = propertyValues.get("ro.boot.selinux");
        object.put("ro.boot.selinux", selinux);
        String code = "SELINUX_OK";
        Severity severity = Severity.INFO;
        // Passes for "enforcing" or "enforce" in any case, and for "UNKNOWN", which includes an
        // empty property value. A value such as "permissive" warns.
        if (!selinux.equalsIgnoreCase("enforcing") &&
                !selinux.equalsIgnoreCase("enforce") &&
                !selinux.equals("UNKNOWN")) {
            code = "SELINUX_UNSATISFACTORY";
            severity = Severity.WARNING;
        }

        return InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .metadata(object.toString())
                .severity(severity)
                .build();
    }

    /**
     * Compute the Wifi Posture Inference.
     * @return                  InferenceDetails     on the wifi posture of the device.
     * @throws JSONException
     */
    private InferenceDetails getWifiSecurityInference() throws JSONException {
        JSONObject object = new JSONObject();
        String wifiSecurity = settingsValues.get("wifi_security_type");
        object.put("wifi_security_type", wifiSecurity);
        String code = "WIFI_SECURITY_OK";
        Severity severity = Severity.INFO;
        // The value is the first bracketed capability, such as "RSN-PSK-CCMP". One without '-',
        // such as "ESS", or one containing "WEP" warns. "UNKNOWN", from no connection or no
        // matching scan, does not.
        if (!wifiSecurity.equals("UNKNOWN") && (!wifiSecurity.contains("-") || wifiSecurity.contains("WEP"))) {
            severity = Severity.WARNING;
            code = "WIFI_SECURITY_WEAK";
        }

        return InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .metadata(object.toString())
                .severity(severity)
                .build();
    }

    /**
     * Construct the Analyzer.
     * @param context Caller application's context reference
     */
    public SystemPropertyAnalyzer(final Context context) {
        // The context is used for settings reads, the wifi manager and the metrics recorder, so a
        // null one is refused here.
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    @Override
    public IPublisher<InferenceDetails> analyze(AnalyzerTriggerType type, Map<String, List<String>> additionalArguments) {
        // Only the trigger type is stored; nothing is read from the device until provide runs.
        analysisTriggerType = type;
        return (new PublisherImpl<InferenceDetails>()).withProvider(this);
    }

    /**
     * For all system defined system properties, put them in the property variable
     */
    public void getAllProps() {
        // Values given through setPropValues are used as they are, and getprop is not run.
        if (isPropReady) {
            return;
        }

        // Prefilling ensures every listed key exists even when getprop fails, stops early or omits
        // a name.
        for (int index = 0; index < ALL_PROPS.length; index++) {
            propertyValues.put(ALL_PROPS[index], "UNKNOWN");
        }
        int counter = 0;
        Process process = null;
        String inputLine = "";
        String propertyName = "";
        String propertyValue = "";

        try {
            // stderr is merged into the read stream; its lines carry no listed name and are
            // skipped.
            process = new ProcessBuilder().command(GETPROPCMD).redirectErrorStream(true).start();
            try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")))) {
                inputLine = input.readLine();
                // counter counts matching lines, so reading stops once it equals the number of
                // listed names. A name printed twice counts twice, and its later value wins.
                while (counter < ALL_PROPS.length && inputLine != null) {
                    propertyName = extractPropertyName(inputLine);
                    if (propertyValues.containsKey(propertyName)) {
                        propertyValue = extractPropertyValue(inputLine);
                        propertyValues.put(propertyName, propertyValue);
                        counter++;
                    }
                    inputLine = input.readLine();
                }
            }
        } catch (Exception e) {
            // Any failure keeps the values already read and leaves the rest as "UNKNOWN".
            Log.e(TAG, "Failed to retrieve property values: ", e);
        } finally {
            if (process != null) {
                // Ends the getprop process on every path, including when reading stopped before
                // its output was exhausted.
                process.destroy();
            }
        }
    }

    /**
     * For all system defined system settings, put them in the settings variable
     */
    public void getAllSettings() {
        if (isSettingsReady) {
            return;
        }
        // getSettingsValue catches its own failures, so each listed setting always gets a non-null
        // string.
        for (int index = 0; index < ALL_SETTINGS.length; index++) {
            settingsValues.put(ALL_SETTINGS[index], getSettingsValue(ALL_SETTINGS[index]));
        }
    }

    /**
     * Get amazon wifi manager instance.
     * @return an instance of the amazon wifi manager.
     */
    public DiodeWifiManager getAmazonWifiManagerInstance() {
        return new DiodeWifiManagerImp(context);
    }

    /**
     * Get the FireOS version.
     * @return String  FireOS version string of the device.
     */
    public String getFOSVersion() {
        return amazon.os.Build.VERSION.FIREOS;
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Get the system settings value of input setting String.
     * @param setting input string for property name.
     * @return String
     */
    public String getSettingsValue(String setting) {
        String settingValue = "UNKNOWN";
        try {
            // Settings.Global.getInt throws when the setting is absent. That, like any failure
            // here, is caught and leaves "UNKNOWN".
            if (setting.equals("adb_enabled") || setting.equals("development_settings_enabled")) {
                settingValue = Integer.toString(android.provider.Settings.Global.getInt(context.getContentResolver(), setting));
            } else if (setting.equals("install_non_market_apps")) {
                //from API 26 on, installing from unknown sources is checked with canRequestPackageInstalls
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Reports whether this app may request package installs, mapped to "1" or "0"
                    // to match the older integer setting.
                    settingValue = context.getPackageManager().canRequestPackageInstalls() ? "1" : "0";
                } else {
                    settingValue = Integer.toString(android.provider.Settings.Secure.getInt(context.getContentResolver(), setting));
                }
            } else if (setting.equals("wifi_security_type")) {
                settingValue = getWifiSecurityType();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve settings value: " + setting, e);
        }
        return settingValue;
    }

    /**
     * Get the security type of the connected wifi network, taken from the first
     * bracketed part of its scan result capabilities.
     * @return String
     */
    public String getWifiSecurityType() {
        String wifiSecurityType = "UNKNOWN";
        try {
            DiodeWifiManager wifiManager = getAmazonWifiManagerInstance();
            List<ScanResult> wifiScanResultList = wifiManager.getScanResults();
            // With no scan results, the connection is never checked.
            if (wifiScanResultList == null || wifiScanResultList.size() == 0) {
                return wifiSecurityType;
            }

            //get wifi info and get ssid
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return wifiSecurityType;
            }
            //the SSID is returned surrounded by double quotes
            String networkSSID = wifiInfo.getSSID();
            if (networkSSID == null) {
                return wifiSecurityType;
            }


            //iterate the wifi scan result list and find a matched result
            for (ScanResult scanResult : wifiScanResultList) {
                //the first result with a matching SSID is used
                if (scanResult != null && scanResult.SSID !=null) {
                    // getSSID wraps the name in quotes, so an SSID returned without them matches
                    // nothing and leaves "UNKNOWN".
                    if (networkSSID.equals("\"" + scanResult.SSID + "\"")) {
                        String wifiCapabilities = scanResult.capabilities;
                        //wifiCapabilities String should be of this format: [RSN-PSK-CCMP][ESS]
                        if (wifiCapabilities != null && wifiCapabilities.length() != 0 &&
                                wifiCapabilities.contains("[") && wifiCapabilities.contains("]")) {
                            // "[RSN-PSK-CCMP][ESS]" gives "RSN-PSK-CCMP". A ']' before the first
                            // '[' makes substring throw, which is caught and leaves "UNKNOWN".
                            wifiSecurityType = wifiCapabilities.substring(wifiCapabilities.indexOf('[') + 1,
                                    wifiCapabilities.indexOf(']'));
                        }
                        // Stops at the first matching SSID even when its capabilities were
                        // unusable.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve wifi security type: ", e);
        }

        return wifiSecurityType;
    }

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(context, getInfo());

        // Properties and settings must be loaded before any inference, because all five inferences
        // read only the two maps.
        try {
            //get all system properties and settings items first
            getAllProps();
            getAllSettings();

            //analyze ADB Security result
            final InferenceDetails adbInference = getAdbDebugInference();
            subscriber.onNext(getSubscription(), adbInference);
            metricsRecorder.recordValue(adbInference);

            //analyze SELinux status results
            final InferenceDetails selinuxInference = getSelinuxInference();
            subscriber.onNext(getSubscription(), selinuxInference);
            metricsRecorder.recordValue(selinuxInference);

            //analyze Lock Boot Integrity results
            final InferenceDetails lockBootInference = getLockBootInference();
            subscriber.onNext(getSubscription(), lockBootInference);
            metricsRecorder.recordValue(lockBootInference);

            //analyze secure hardware status results
            final InferenceDetails secureHardwareInference = getSecureHardwareInference();
            subscriber.onNext(getSubscription(), secureHardwareInference);
            metricsRecorder.recordValue(secureHardwareInference);

            //analyze Wifi security status results
            final InferenceDetails wifiInference = getWifiSecurityInference();
            subscriber.onNext(getSubscription(), wifiInference);
            metricsRecorder.recordValue(wifiInference);

            // An exception from any step leaves the inferences already sent in place, skips
            // onCompleted, and passes the exception to onError unwrapped.
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Error running " + getInfo().getName(), e);
            subscriber.onError(e);
            metricsRecorder.recordError(e);
        }
    }

    /**
     * Set the System Property values.
     * @param propValues     Property values to set. Pair< String propertyName, String propertyValue >
     */
    public void setPropValues(HashMap<String,String> propValues) {
        // A null or empty map is ignored, keeping the current values and flag. The given map is
        // stored as is rather than copied, and it should hold every key the inference methods
        // read.
        if (propValues != null && propValues.size() > 0) {
            propertyValues = propValues;
            isPropReady = true;
        }
    }

    /**
     * Set the System settings values.
     * @param settingValues  Settings values to set. Pair< String settingName, String settingValue >
     */
    public void setSettingsValues(HashMap<String,String> settingValues) {
        // As with properties, null or empty input is ignored, and the given map is stored as is
        // rather than copied.
        if (settingValues != null && settingValues.size() > 0) {
            settingsValues = settingValues;
            isSettingsReady = true;
        }
    }
}
