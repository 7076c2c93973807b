package tenet.lib.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.UUID;

public class NetUtils {
    private static final int TIMEOUT_MS = 15000;

    /**
     * URL-encodes a query value as UTF-8 (a space becomes '+'). null gives "".
     */
    public static String enc(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Blocking GET. Returns the body as UTF-8 text, untrimmed; throws on any network failure or an
     * HTTP error status. Call it off the UI thread.
     */
    public static String loadUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sets the query parameter name to the encoded value: the first "name=..." pair of the query
     * gets the new value, and a missing parameter is appended with '?' or '&'. Example:
     * ("http://h/p?a=1&shift=5", "shift", "90") gives "http://h/p?a=1&shift=90".
     */
    public static String replaceUrlParam(String url, String name, String value) {
        String pair = name + "=" + enc(value);
        int query = url.indexOf('?');
        if (query >= 0) {
            int start = query + 1;
            while (start <= url.length()) {
                int end = url.indexOf('&', start);
                if (end < 0) end = url.length();
                if (url.startsWith(name + "=", start) || url.substring(start, end).equals(name)) {
                    return url.substring(0, start) + pair + url.substring(end);
                }
                start = end + 1;
            }
        }
        if (query < 0) return url + "?" + pair;
        return url + (url.endsWith("?") || url.endsWith("&") ? "" : "&") + pair;
    }

    public static Uri replaceUriParam(Uri uri, String name, String value) {
        return Uri.parse(replaceUrlParam(uri.toString(), name, value));
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A stable device id built from the build properties, without any permission.
     */
    public static String getPseudoID() {
        String dev = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT;
        return new UUID(dev.hashCode(), String.valueOf(Build.FINGERPRINT).hashCode()).toString();
    }

    /**
     * The hardware address of eth0, else wlan0, else of the first interface that has one, as
     * "AA:BB:CC:DD:EE:FF". "" when none is found.
     */
    public static String getMacAddress() {
        try {
            byte[] mac = null;
            for (String name : new String[]{"eth0", "wlan0"}) {
                NetworkInterface ni = NetworkInterface.getByName(name);
                if (ni != null && ni.getHardwareAddress() != null) {
                    mac = ni.getHardwareAddress();
                    break;
                }
            }
            if (mac == null) {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] a = ni.getHardwareAddress();
                    if (a != null && a.length == 6) {
                        mac = a;
                        break;
                    }
                }
            }
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6 as asked. "" when none is found.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String host = addr.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) return host;
                    if (!useIPv4 && !isIPv4) {
                        // Drops the zone suffix, e.g. "fe80::1%wlan0".
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Throwable e) {
            return "";
        }
        return "";
    }
}
