// Stand-in for the maker's HTTP library: its host resolution.
package com.tortetix.http.dns;

import com.tortetix.http.ServicesLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Hosts are mapped by the system property gamesdk.hosts ("name=ip:port,..."), read at each
 * request: a mapped host is reached over plain HTTP at its address; others go out as written.
 */
public class DNSUtils {

    /** Only notes the names; the mapping is read when a request goes out. */
    public static void cache(boolean enable, String... hosts) {
        ServicesLog.d("DNSUtils", "cache " + enable + " " + Arrays.toString(hosts));
    }

    /** The "ip:port" gamesdk.hosts maps the host to, or null. */
    public static String lookup(String host) {
        for (String entry : System.getProperty("gamesdk.hosts", "").split(",")) {
            int i = entry.indexOf('=');
            if (i > 0 && entry.substring(0, i).trim().equalsIgnoreCase(host)) {
                return entry.substring(i + 1).trim();
            }
        }
        return null;
    }

    public static URL resolve(String url) throws MalformedURLException {
        URL u = new URL(url);
        String address = lookup(u.getHost());
        return address == null ? u : new URL("http://" + address + u.getFile());
    }
}
