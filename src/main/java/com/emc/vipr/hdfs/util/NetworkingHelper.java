package com.emc.vipr.hdfs.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Helpers for host names and IPv4 addresses.
 */
public final class NetworkingHelper {

    /* Four dotted decimal parts, each 0 to 255 */
    private static final Pattern IPV4 =
        Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private NetworkingHelper() {
    }

    /**
     * @return true when the text is a dotted IPv4 address, such as 127.0.0.1.
     */
    public static boolean validIP(String text) {
        return text != null && IPV4.matcher(text).matches();
    }

    /**
     * @return The address of the host name or address, or null when it is unknown.
     */
    public static String ip(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * @return The host name of the address or host name, or null when it is unknown.
     */
    public static String hostname(String host) {
        try {
            return InetAddress.getByName(host).getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
