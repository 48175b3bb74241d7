/*
 * Parses configuration text line by line into one Interface and a list of Peers, then renders them
 * as WireGuard userspace settings. parse fills the package-private fields of Interface and Peer
 * through parseInterfaceLine and parsePeerLine, which share list, parseInt and parseKey. Any bad
 * line aborts the whole parse with a ParseException. toWgUserspaceString relies on parse having
 * set the private key, and parse is the only way to make a Config.
 */
package com.selbevio.android.config;

import android.util.Base64;

import com.selbevio.util.NonNullForAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A tunnel configuration in the wg-quick text form that Utils.getConfigString writes: an
 * [Interface] section, then [Peer] sections, with "Key = Value" lines.
 */
@NonNullForAll
public final class Config {
    private final Interface anInterface = new Interface();
    private final List<Peer> peers = new ArrayList<>();

    private Config() {
    }

    public Interface getInterface() {
        return anInterface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public static Config parse(String text) throws ParseException {
        Config config = new Config();
        Peer peer = null;
        boolean inInterface = false;
        // Splitting on \n alone still handles CRLF text, because the trim below drops each
        // trailing \r.
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            // Only whole-line comments are skipped; a # after a value stays part of that value.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Headers match in any case. Each [Peer] starts a new Peer even if an equal one came
            // before, and a second [Interface] keeps adding to the same interface.
            if (line.equalsIgnoreCase("[Interface]")) {
                inInterface = true;
                peer = null;
                continue;
            }
            if (line.equalsIgnoreCase("[Peer]")) {
                inInterface = false;
                peer = new Peer();
                config.peers.add(peer);
                continue;
            }
            int eq = line.indexOf('=');
            // A key line before any header is rejected, and so is a line with no '='. Only the
            // first '=' splits the line, so base64 padding stays in the value: "PrivateKey = abc="
            // gives key privatekey and value abc=.
            if (eq < 0 || (!inInterface && peer == null)) {
                throw new ParseException(Config.class, line, "Line outside a section or without '='");
            }
            String key = line.substring(0, eq).trim().toLowerCase();
            String value = line.substring(eq + 1).trim();
            if (inInterface) {
                config.parseInterfaceLine(key, value);
            } else {
                parsePeerLine(peer, key, value);
            }
        }
        // This is checked only after all lines, so the key may appear anywhere in the section.
        if (config.anInterface.privateKey == null) {
            throw new ParseException(Interface.class, text, "Missing private key");
        }
        return config;
    }

    /**
     * Keys arrive lowercased. A repeated privatekey or mtu overwrites the earlier value, while
     * repeated list keys add to the sets, where duplicates collapse.
     */
    private void parseInterfaceLine(String key, String value) throws ParseException {
        switch (key) {
            case "privatekey":
                anInterface.privateKey = parseKey(value);
                break;
            case "address":
                for (String item : list(value)) {
                    anInterface.addresses.add(InetNetwork.parse(item));
                }
                break;
            case "dns":
                for (String item : list(value)) {
                    anInterface.dnsServers.add(InetAddresses.parse(item));
                }
                break;
            case "excludedapplications":
                anInterface.excludedApplications.addAll(list(value));
                break;
            case "includedapplications":
                anInterface.includedApplications.addAll(list(value));
                break;
            case "mtu":
                anInterface.mtu = Optional.of(parseInt(value));
                break;
            default:
                throw new ParseException(Interface.class, key, "Unknown key");
        }
    }

    /**
     * This is static because it writes into the Peer passed in. A peer with no publickey line is
     * accepted, and no public_key is written for it later.
     */
    private static void parsePeerLine(Peer peer, String key, String value) throws ParseException {
        switch (key) {
            case "publickey":
                peer.publicKey = parseKey(value);
                break;
            case "presharedkey":
                peer.preSharedKey = parseKey(value);
                break;
            case "allowedips":
                for (String item : list(value)) {
                    peer.allowedIps.add(InetNetwork.parse(item));
                }
                break;
            case "endpoint":
                // The port follows the last ':', so in an IPv6 endpoint such as [::1]:51820 the
                // host keeps its colons. A value with no ':', or one that starts with ':', is
                // rejected.
                if (value.lastIndexOf(':') <= 0) {
                    throw new ParseException(Peer.class, value, "Endpoint without port");
                }
                // The port only has to read as an int, and the number is discarded. host:abc
                // throws, while host:51820 is stored as written.
                parseInt(value.substring(value.lastIndexOf(':') + 1));
                peer.endpoint = value;
                break;
            case "persistentkeepalive":
                peer.persistentKeepalive = parseInt(value);
                break;
            default:
                throw new ParseException(Peer.class, key, "Unknown key");
        }
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static int parseInt(String value) throws ParseException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ParseException(Integer.class, value);
        }
    }

    /** A key is 32 bytes in base64. */
    private static byte[] parseKey(String value) throws ParseException {
        byte[] key;
        try {
            // 32 bytes are 44 base64 characters with one '=' of padding. Text that decodes to any
            // other length fails the check below.
            key = Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new ParseException(Config.class, value, "Invalid key");
        }
        if (key.length != 32) {
            throw new ParseException(Config.class, value, "Invalid key length");
        }
        return key;
    }

    private static String hex(byte[] key) {
        StringBuilder out = new StringBuilder();
        for (byte b : key) {
            // %02x prints a byte unsigned with two digits, so -1 becomes ff and a 32-byte key
            // becomes 64 hex characters.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /**
     * The key=value settings of WireGuard's userspace configuration protocol, with hex keys, as
     * libwg-go's wgTurnOn takes them.
     */
    public String toWgUserspaceString() {
        StringBuilder out = new StringBuilder();
        out.append("private_key=").append(hex(anInterface.privateKey)).append('\n');
        // This asks the receiver to drop its current peers, so the output alone defines the peer
        // set.
        out.append("replace_peers=true\n");
        for (Peer peer : peers) {
            if (peer.publicKey != null) {
                out.append("public_key=").append(hex(peer.publicKey)).append('\n');
            }
            if (peer.preSharedKey != null) {
                out.append("preshared_key=").append(hex(peer.preSharedKey)).append('\n');
            }
            if (peer.endpoint != null) {
                out.append("endpoint=").append(peer.endpoint).append('\n');
            }
            // This line is always written. A peer without a PersistentKeepalive line writes 0, the
            // int field's default.
            out.append("persistent_keepalive_interval=").append(peer.persistentKeepalive).append('\n');
            // Each peer's allowed IPs replace, rather than extend, the ones the receiver already
            // holds for that peer.
            out.append("replace_allowed_ips=true\n");
            for (InetNetwork network : peer.allowedIps) {
                out.append("allowed_ip=").append(network).append('\n');
            }
        }
        return out.toString();
    }
}
