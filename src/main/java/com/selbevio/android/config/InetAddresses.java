/*
 * Turns one textual IP address into an InetAddress after a regex check, and reports both a
 * non-matching string and a rejected literal as ParseException.
 */
package com.selbevio.android.config;

import com.selbevio.util.NonNullForAll;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Reads numeric IP addresses only, so that parsing never starts a DNS lookup.
 */
@NonNullForAll
public final class InetAddresses {
    /**
     * Matches four dot-separated groups of one to three digits, or a run of hex digits, dots and
     * colons that holds at least one colon, as in fd00::1.
     */
    private static final Pattern NUMERIC = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

    private InetAddresses() {
    }

    public static InetAddress parse(String address) throws ParseException {
        if (!NUMERIC.matcher(address).matches()) {
            throw new ParseException(InetAddress.class, address, "Not a numeric address");
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new ParseException(InetAddress.class, address);
        }
    }
}
