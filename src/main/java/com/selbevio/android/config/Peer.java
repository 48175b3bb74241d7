/*
 * Holds one [Peer] section's values. The keys and endpoint stay null, and persistentKeepalive
 * stays 0, when their lines are absent.
 */
package com.selbevio.android.config;

import com.selbevio.util.NonNullForAll;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A [Peer] section of a tunnel configuration.
 */
@NonNullForAll
public final class Peer {
    final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
    byte[] publicKey;
    byte[] preSharedKey;
    String endpoint;
    int persistentKeepalive;

    public Set<InetNetwork> getAllowedIps() {
        return allowedIps;
    }
}
