/*
 * Holds the values parsed from the [Interface] section. Config writes the package-private fields
 * directly, and the getters return the live sets.
 */
package com.selbevio.android.config;

import com.selbevio.util.NonNullForAll;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The [Interface] section of a tunnel configuration.
 */
@NonNullForAll
public final class Interface {
    /**
     * LinkedHashSets keep entries in the order they were read and drop repeats.
     */
    final Set<InetNetwork> addresses = new LinkedHashSet<>();
    final Set<InetAddress> dnsServers = new LinkedHashSet<>();
    final Set<String> excludedApplications = new LinkedHashSet<>();
    final Set<String> includedApplications = new LinkedHashSet<>();
    Optional<Integer> mtu = Optional.empty();
    /**
     * Stays null until a PrivateKey line is read; Config.parse refuses a config where it is still
     * null.
     */
    byte[] privateKey;

    public Set<InetNetwork> getAddresses() {
        return addresses;
    }

    public Set<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public Set<String> getExcludedApplications() {
        return excludedApplications;
    }

    public Set<String> getIncludedApplications() {
        return includedApplications;
    }

    public Optional<Integer> getMtu() {
        return mtu;
    }
}
