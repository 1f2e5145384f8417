package com.amazon.diode.utils;

import android.util.Log;

import com.amazon.diode.inferences.NetworkInferences;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Discovers the home router over SSDP/UPnP, reads its device description and builds the public IP
 * and router brand/model lookups. Every helper logs and returns a fallback instead of throwing.
 */
public final class NetworkUtils {
    public static final String TAG = NetworkUtils.class.getName();

    public static final String BROADCAST_SSDP_IP = "255.255.255.255";
    public static final String MULTICAST_SSDP_IP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final int SSDP_SOCKET_TIMEOUT_MS = 1000;
    public static final int SSDP_SEARCH_INTERVAL_MS = 1000;
    public static final int NUMBER_OF_DEVICES_TO_SEARCH = 6;
    public static final int DATAGRAM_PACKET_SIZE = 1536;

    public static final String LOCATION_REGEX_PATTERN = "Location:\\s(https?://.*)";
    public static final String INTERNET_GATEWAY_DEVICE_REGEX_PATTERN = ".*:InternetGatewayDevice:.*";

    public static final String CHECKIP_URL = "https://checkip.amazonaws.com";
    public static final String MANUFACTURER_NAME_STR_NONE = "Unknown";
    public static final String MODEL_NAME_STR_NONE = "Unknown";

    public static final String DEVICE_TYPE_XPATH = "//*[local-name() = 'root']" +
            "/*[local-name() = 'device']/*[local-name() = 'deviceType']";
    public static final String MANUFACTURER_XPATH = "//*[local-name() = 'root']" +
            "/*[local-name() = 'device']/*[local-name() = 'manufacturer']";
    public static final String MODEL_NAME_XPATH = "//*[local-name() = 'root']" +
            "/*[local-name() = 'device']/*[local-name() = 'modelName']";
    public static final String MODEL_DESCRIPTION_XPATH = "//*[local-name() = 'root']" +
            "/*[local-name() = 'device']/*[local-name() = 'modelDescription']";
    public static final String FRIENDLY_NAME_XPATH = "//*[local-name() = 'root']" +
            "/*[local-name() = 'device']/*[local-name() = 'friendlyName']";

    public static final String DISALLOW_DOCTYPE_DECL =
            "http://apache.org/xml/features/disallow-doctype-decl";
    public static final String EXTERNAL_GENERAL_ENTITIES =
            "http://xml.org/sax/features/external-general-entities";
    public static final String EXTERNAL_PARAMETER_ENTITIES =
            "http://xml.org/sax/features/external-parameter-entities";
    public static final String LOAD_EXTERNAL_DTD =
            "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * Format IP address from integer to string.
     *
     * @param ipAddress The integer type of IP address.
     * @return The string type of a valid IP address.
     */
    public static String formatIpAddress(final int ipAddress) {
        if (ipAddress == 0) {
            return "";
        } else {
            try {
                // Originally ip address is an integer but in reversed order. putInt always gives the
                // four bytes that getByAddress needs, leading zero bytes included.
                byte[] ipAddressByteArrayReverseOrder = ByteBuffer.allocate(4).putInt(ipAddress).array();
                reverseByteArray(ipAddressByteArrayReverseOrder);
                return InetAddress.getByAddress(ipAddressByteArrayReverseOrder).getHostAddress();
            } catch (UnknownHostException e) {
                Log.e(TAG, "Unable to format ip address: " + e.toString()
                        + ". ip : " + ipAddress);
            }
        }
        // Reached only after the UnknownHostException was logged.
        return "";
    }

    /**
     * Invoke http GET call.
     *
     * @return The result return from the http GET call.
     */
    public static String httpGet(final String url) {
        InputStream in = httpGetInputStream(url);
        // Stays "" when the request fails or the body is empty, so callers never get null.
        String result = "";
        if (in != null) {
            // The "\\A" delimiter makes the whole stream one token; closing the Scanner also
            // closes the stream.
            try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                result = s.hasNext() ? s.next() : "";
            }
        }
        return result;
    }

    /**
     * Invoke http GET call.
     *
     * @return The InputStream return from the http GET call.
     */
    public static InputStream httpGetInputStream(final String url) {
        // Returns null on any IOException, so callers must check for null; a non-null stream is
        // owned and closed by the caller.
        BufferedInputStream in = null;
        try {
            URL location = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            // Limits only the connect phase to five seconds.
            connection.setConnectTimeout(5000);
            connection.addRequestProperty("User-Agent", "Mozilla/5.0");
            in = new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "Unable to get http response: "
                    + e.toString() + ".");
        }
        return in;
    }

    /**
     * Get public IP address.
     *
     * @return The String of public IP address.
     */
    public static String getPublicIpAddress() {
        // The response body ends with a line break, which is stripped here; a failed request
        // yields "".
        return httpGet(CHECKIP_URL).replace("\r", "").replace("\n", "");
    }

    /**
     * Check whether the target is Internet Gateway Device. If yes, try to extract
     * the router brand and router model to the input routerInfo map.
     *
     * @param routerInfo The map to store router information.
     * @param processedLocationsForRouterInfo All the locations of processed UPnP devices.
     *                                        Used to avoid duplicated process.
     * @param response UPnP response string.
     */
    public static void checkAndExtractRouterInfo(Map<String, String> routerInfo,
                                                 Set<String> processedLocationsForRouterInfo,
                                                 final String response) {
        // Case-insensitive so any header casing matches. Exactly one whitespace character must
        // follow the colon, and "." stops at CR or LF, so the group is the URL up to the end of
        // its line.
        Pattern locationRegex = Pattern.compile(LOCATION_REGEX_PATTERN, Pattern.CASE_INSENSITIVE);
        Pattern iGDRegex = Pattern.compile(INTERNET_GATEWAY_DEVICE_REGEX_PATTERN,
                Pattern.CASE_INSENSITIVE);
        Matcher locationMatcher = locationRegex.matcher(response);
        // Only the first Location header of a reply is used; a reply without one is ignored.
        if (locationMatcher.find()) {
            final String locationUrl = locationMatcher.group(1);
            if (!processedLocationsForRouterInfo.contains(locationUrl)) {
                // Recorded before fetching, so a location that fails to load or parse is not
                // fetched again for the same set.
                processedLocationsForRouterInfo.add(locationUrl);
                // The stream is closed when parsing ends, which also releases the connection.
                try (InputStream stream = httpGetInputStream(locationUrl)) {
                    if (stream == null) {
                        // The failure has already been logged
                        return;
                    }
                    // The factory is hardened before newDocumentBuilder, because features set
                    // later do not affect a builder already created.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    setDocumentBuilderSecurityFeatures(factory);
                    DocumentBuilder xmlBuilder = factory.newDocumentBuilder();
                    Document xml = xmlBuilder.parse(stream);
                    XPathFactory xPathfactory = XPathFactory.newInstance();
                    XPath xPath = xPathfactory.newXPath();
                    String deviceTypeStr = evaluateXPath(xPath, xml, DEVICE_TYPE_XPATH);
                    Matcher iGDMatcher = iGDRegex.matcher(deviceTypeStr);
                    // Only Internet Gateway Device descriptions write the map, and a later
                    // matching device overwrites an earlier one.
                    if (iGDMatcher.find()) {
                        String modelStr = extractRouterModel(xml, xPath);
                        String manufacturerStr = extractRouterManufacturer(xml, xPath);
                        routerInfo.put(NetworkInferences.ROUTER_BRAND_STR, manufacturerStr);
                        routerInfo.put(NetworkInferences.ROUTER_MODEL_STR, modelStr);
                    }
                } catch (IOException | ParserConfigurationException | SAXException e) {
                    Log.e(TAG, "Unable to parse XML document to retrieve Router Info");
                }
            }
        }
    }

    /**
     * Use XPath to extract element inside inputXML Document given the input XPath String.
     *
     * @param xPath xPath to explore DOM object
     * @param xml input Document object to intepret
     * @param xPathQuery input xPath query
     * @return String containing response object from query
     */
    public static String evaluateXPath(XPath xPath, Document xml, String xPathQuery) {
        String xPathResponseStr = "";
        try {
            // Evaluating to a string yields "" when no node matches, so a missing element looks
            // the same as a failure.
            xPathResponseStr = xPath.evaluate(xPathQuery, xml);
        } catch (XPathExpressionException | NullPointerException e) {
            Log.e(TAG, "Unable to evaluate express \"" + xPathQuery +
                    "\" for given xml: " + e.toString() + ".");
        }
        return xPathResponseStr;
    }

    /**
     * Try to retrieve the router model information given xml and xpath objects.
     *
     * @param xml Document that represents the XML object
     * @param xPath XPath used to decipher XML object
     * @return String containing router model information
     */
    public static String extractRouterModel(Document xml, XPath xPath) {
        // Falls back from modelName to modelDescription to friendlyName, then to "Unknown", so the
        // result is never empty.
        String modelStr = evaluateXPath(xPath, xml, MODEL_NAME_XPATH);
        if (modelStr.isEmpty()) {
            modelStr = evaluateXPath(xPath, xml, MODEL_DESCRIPTION_XPATH);
            if (modelStr.isEmpty()) {
                modelStr = evaluateXPath(xPath, xml, FRIENDLY_NAME_XPATH);
                if (modelStr.isEmpty()) {
                    modelStr = MODEL_NAME_STR_NONE;
                }
            }
        }
        return modelStr;
    }

    /**
     * Try to retrieve the router manufacturer information given xml and xpath objects.
     *
     * @param xml Document that represents the XML object
     * @param xPath XPath used to decipher XML object
     * @return String containing router manufacturer information
     */
    public static String extractRouterManufacturer(Document xml, XPath xPath) {
        String manufacturerStr = evaluateXPath(xPath, xml, MANUFACTURER_XPATH);
        if (manufacturerStr.isEmpty()) {
            manufacturerStr = MANUFACTURER_NAME_STR_NONE;
        }
        return manufacturerStr;
    }

    /**
     * Treat the ipAddress as an array of four bytes, and then reverse it so the order becomes
     * [Byte4, Byte3, Byte2, Byte1].
     *
     * @param ipAddress The bytes of an IP address.
     */
    public static void reverseByteArray(byte[] ipAddress) {
        // Swaps in place and works for any length; the middle byte of an odd-length array stays
        // put.
        for(int i = 0; i < ipAddress.length / 2; i++) {
            byte temp = ipAddress[i];
            ipAddress[i] = ipAddress[ipAddress.length - 1 - i];
            ipAddress[ipAddress.length - 1 - i] = temp;
        }
    }

    /**
     * For XML features specified here we want to fall back to
     * sensible defaults.
     *
     * @param dbf A DocumentBuilderFactory that is configured to not resolve external entities.
     */
    public static void setDocumentBuilderSecurityFeatures(DocumentBuilderFactory dbf) {
        // Holds the feature name being set so the log names the one that was rejected.
        String feature = "";
        try {
            // Note: This may not be supported by all parsers. Failure to set there features
            //       is not an indication that the parser is vulnerable
            //       Continue on if they are not supported.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "FEATURE_SECURE_PROCESSING feature not supported by XML parser. Continuing anyway");
        }

        // Each setting has its own try so an unsupported one does not skip the rest; parsing
        // continues with whatever was accepted.
        try {
            feature = DISALLOW_DOCTYPE_DECL;
            dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "ParserConfigurationException was thrown. The feature '" + feature + "' is " +
                    "probably not supported by your XML processor. Continuing with parsing anyway.");
        }

        try {
            feature = EXTERNAL_GENERAL_ENTITIES;
            dbf.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "ParserConfigurationException was thrown. The feature '" + feature + "' is " +
                    "probably not supported by your XML processor. Continuing with parsing anyway.");
        }

        try {
            feature = EXTERNAL_PARAMETER_ENTITIES;
            dbf.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "ParserConfigurationException was thrown. The feature '" + feature + "' is " +
                    "probably not supported by your XML processor. Continuing with parsing anyway.");
        }

        try {
            feature = LOAD_EXTERNAL_DTD;
            dbf.setFeature(LOAD_EXTERNAL_DTD, false);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "ParserConfigurationException was thrown. The feature '" + feature + "' is " +
                    "probably not supported by your XML processor. Continuing with parsing anyway.");
        }

        try {
            dbf.setXIncludeAware(false);
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "XIncludeAware not supported by XML. Continuing with parsing anyway.");
        }

        try {
            dbf.setExpandEntityReferences(false);
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "ExpandEntityReferences not supported by XML. "+
                    "Continuing with parsing anyway.");
        }
    }

    /**
     * Return router information map containing router brand and model name
     *
     * @return Map<String, String> containing information regarding router
     */
    public static Map<String, String> retrieveRouterInfo() {
        Map<String, String> routerInfo = new HashMap<>();
        // Both keys start as "Unknown", so the map always holds a brand and model even if
        // discovery fails.
        routerInfo.put(NetworkInferences.ROUTER_BRAND_STR, MANUFACTURER_NAME_STR_NONE);
        routerInfo.put(NetworkInferences.ROUTER_MODEL_STR, MODEL_NAME_STR_NONE);

        // Use a set of processed locations to avoid duplicated processing
        Set<String> processedLocations = new HashSet<>();
        // Created unbound so SO_REUSEADDR can be set before binding, which has no effect once the
        // socket is bound.
        try (DatagramSocket dsUnicast = new DatagramSocket(null);
             DatagramSocket dsBroadcast = new DatagramSocket(null)) {
            byte[] receiveData = new byte[DATAGRAM_PACKET_SIZE];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            // Setup unicast and broadcast UDP sockets
            setupDatagramSockets(dsUnicast, dsBroadcast);

            // Start broadcast discovery packets
            ssdpDiscovery(dsUnicast, dsBroadcast);
            int ssdpSearchCount = 0;
            // Zero makes the first loop pass send a search at once, right after the search above.
            long nextSsdpSearchEventTimestamp = 0L;

            // Listen for at most 6 reply packets, repeating the search every second
            // until 5 more searches have been sent
            int numberOfDevices = 0;
            while (true) {
                long now = System.currentTimeMillis();
                if (ssdpSearchCount < 5 && now >= nextSsdpSearchEventTimestamp) {
                    ssdpDiscovery(dsUnicast, dsBroadcast);
                    ssdpSearchCount++;
                    nextSsdpSearchEventTimestamp = now + SSDP_SEARCH_INTERVAL_MS;
                }
                // Right after a send this is SSDP_SEARCH_INTERVAL_MS; otherwise it is the time
                // left until the next send. It is always positive, which matters because
                // setSoTimeout(0) would block with no limit.
                int timeout = (int)(nextSsdpSearchEventTimestamp - now);
                if (ssdpSearchCount >= 5) {
                    // All searches sent, wait a fixed time for further replies
                    timeout = SSDP_SOCKET_TIMEOUT_MS;
                }
                try {
                    // Replies to the multicast search come back to the port of the socket that
                    // sent it, so only dsUnicast is read.
                    dsUnicast.setSoTimeout(timeout);
                    dsUnicast.receive(receivePacket);
                    // Decodes only the received bytes; a reply larger than DATAGRAM_PACKET_SIZE is
                    // cut short.
                    String response = new String(receivePacket.getData(), receivePacket.getOffset(),
                            receivePacket.getLength(), "UTF-8");
                    checkAndExtractRouterInfo(routerInfo, processedLocations, response);
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "Socket Timeout occured while retrieving Router info: "
                            + e.toString() + ".");
                }
                catch (IOException e) {
                    Log.e(TAG, "IOException occured while retrieving Router info: "
                            + e.toString() + ".");
                }
                // Counts every receive attempt, timeouts included, so the loop ends after six
                // attempts, about six seconds at most.
                numberOfDevices++;
                if (numberOfDevices >= NUMBER_OF_DEVICES_TO_SEARCH) {
                    break;
                }
            }
        } catch (UnknownHostException | SocketException e) {
            Log.e(TAG, "Networking error occured occured while retrieving Router info: " +
                    e.toString() + ".");
        } catch (IOException e) {
            Log.e(TAG, "IOException occured occured while retrieving Router info: " +
                    e.toString() + ".");
        }

        // An early socket failure returns the "Unknown" defaults.
        return routerInfo;
    }

    /**
     * Set up two UDP unicast and broadcast sockets used for SSDP discovery.
     *
     * @param dsUnicast The unicast socket which is used to search nearby devices and to receive
     *                  unicast packet.
     * @param dsBroadcast The broadcast socket which is used to search nearby devices.
     * @throws SocketException if a socket option cannot be set or binding fails
     */
    public static void setupDatagramSockets(DatagramSocket dsUnicast,
                                            DatagramSocket dsBroadcast) throws SocketException {
        dsUnicast.setReuseAddress(true);
        // Overwritten before each receive in retrieveRouterInfo.
        dsUnicast.setSoTimeout(SSDP_SOCKET_TIMEOUT_MS);
        // Bind to a free port
        dsUnicast.bind(new InetSocketAddress(0));
        dsBroadcast.setReuseAddress(true);
        dsBroadcast.setSoTimeout(SSDP_SOCKET_TIMEOUT_MS);
        // Required for sending to 255.255.255.255.
        dsBroadcast.setBroadcast(true);
        dsBroadcast.bind(new InetSocketAddress(0));
    }

    /**
     * Use broadcast and multicast UDP packet to discover Router Info information
     *
     * @param dsUnicast Datagram socket to perform the multicasting
     * @param dsBroadcast Datagram socket to perform the broadcasting
     * @throws IOException
     */
    public static void ssdpDiscovery(DatagramSocket dsUnicast, DatagramSocket dsBroadcast)
            throws IOException {
        // HOST must match MULTICAST_SSDP_IP and SSDP_PORT. MX: 1 lets devices delay their reply by
        // up to one second, matching SSDP_SEARCH_INTERVAL_MS. The blank line ends the headers.
        final String ssdpDiscoveryMessage = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "ST:upnp:rootdevice\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 1\r\n"
                + "\r\n";
        final byte[] ssdpDiscoveryMessageInBytes = ssdpDiscoveryMessage.getBytes("UTF-8");

        // Both addresses are IP literals, so getByName does no DNS lookup.
        InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(
                MULTICAST_SSDP_IP), SSDP_PORT);
        InetSocketAddress socketBroadcastAddress = new InetSocketAddress(InetAddress.getByName(
                BROADCAST_SSDP_IP), SSDP_PORT);

        DatagramPacket discoveryPacket = new DatagramPacket(ssdpDiscoveryMessageInBytes,
                ssdpDiscoveryMessageInBytes.length, socketAddress);
        DatagramPacket broadcastDiscoveryPacket = new DatagramPacket(ssdpDiscoveryMessageInBytes,
                ssdpDiscoveryMessageInBytes.length, socketBroadcastAddress);

        dsUnicast.send(discoveryPacket);
        dsBroadcast.send(broadcastDiscoveryPacket);
    }
}
