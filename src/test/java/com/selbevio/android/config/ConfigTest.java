/*
 * Checks the WireGuard config model. Text from Utils.getConfigString is parsed into a Config and
 * turned into userspace settings text, malformed config text must throw ParseException, and
 * InetNetwork parsing of addresses and masks is checked. Three fixed base64 key strings feed the
 * config text, and hex builds the expected hex key text the userspace output is compared against.
 */
package com.selbevio.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selbevio.android.utils.Utils;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @After
    public void stopKoin() {
        // Stops Koin's global context so the next test starts without one.
        GlobalContext.INSTANCE.stopKoin();
    }
    /**
     * Three distinct fixed key strings, so a swapped key would show up in the output.
     */
    private static final String KEY1 = "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=";
    private static final String KEY2 = "AgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgI=";
    private static final String KEY3 = "AwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwM=";

    /**
     * Repeats one byte 32 times as two lowercase hex digits; hex(2) gives "02" 32 times, 64
     * characters in all.
     */
    private static String hex(int fill) {
        return String.join("", Collections.nCopies(32, String.format("%02x", fill)));
    }

    @Test
    public void configTextOfGetConfigStringBecomesUserspaceSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Config config = Config.parse(Utils.getConfigString(context, KEY1, KEY2, KEY3, "127.0.0.1", false, 51820, 25,
                "10.8.0.2/32", "fd00::2/128", "10.8.0.1", "fd00::1", "0.0.0.0/0, ::/0"));

        // IPv6 addresses print uncompressed, so fd00::2 shows as fd00:0:0:0:0:0:0:2.
        assertEquals("[10.8.0.2/32, fd00:0:0:0:0:0:0:2/128]", config.getInterface().getAddresses().toString());
        assertEquals(2, config.getInterface().getDnsServers().size());
        // The app's own package is the only excluded application, no application is included, and
        // no MTU is set.
        assertEquals(Collections.singleton("com.selbevio.android"), config.getInterface().getExcludedApplications());
        assertTrue(config.getInterface().getIncludedApplications().isEmpty());
        assertFalse(config.getInterface().getMtu().isPresent());
        assertEquals(1, config.getPeers().size());
        assertEquals(0, config.getPeers().get(0).getAllowedIps().iterator().next().getMask());
        // The userspace text writes keys as lowercase hex, replaces existing peers and allowed IPs
        // before adding new ones, and writes one allowed_ip line per network, with ::/0 in full
        // form.
        assertEquals("private_key=" + hex(1) + "\n"
                + "replace_peers=true\n"
                + "public_key=" + hex(2) + "\n"
                + "preshared_key=" + hex(3) + "\n"
                + "endpoint=127.0.0.1:51820\n"
                + "persistent_keepalive_interval=25\n"
                + "replace_allowed_ips=true\n"
                + "allowed_ip=0.0.0.0/0\n"
                + "allowed_ip=0:0:0:0:0:0:0:0/0\n", config.toWgUserspaceString());

        // an IPv6 endpoint keeps its brackets; missing IPv6 and DNS values leave those lists short
        Config v6 = Config.parse(Utils.getConfigString(context, KEY1, KEY2, KEY3, "fd00::1", true, 51821, 0,
                "10.8.0.2/32", null, null, null, "0.0.0.0/0"));
        // Brackets keep the colons of an IPv6 address apart from the port separator.
        assertTrue(v6.toWgUserspaceString().contains("endpoint=[fd00::1]:51821\n"));
        // Only the IPv4 address is in the list because the IPv6 value is null, and with both DNS
        // values null there are no DNS servers.
        assertEquals(1, v6.getInterface().getAddresses().size());
        assertTrue(v6.getInterface().getDnsServers().isEmpty());
    }

    @Test
    public void brokenConfigTextIsRefused() {
        String peer = "[Peer]\nPublicKey = " + KEY2 + "\nEndpoint = 127.0.0.1:51820\n";
        // Each text breaks a single rule and keeps the rest valid, so a failure points at that one
        // rule.
        String[] broken = {
            "[Interface]\nPrivateKey = AQEB\n" + peer,                           // key of 3 bytes
            "[Interface]\nPrivateKey = not base64!\n" + peer,                    // not base64
            "PrivateKey = " + KEY1 + "\n" + peer,                                // line before any section
            "[Interface]\nPrivateKey = " + KEY1 + "\nColour = blue\n" + peer,    // unknown key
            "[Interface]\nAddress = 10.8.0.2/32\n" + peer,                       // no private key
            "[Interface]\nPrivateKey = " + KEY1 + "\n[Peer]\nEndpoint = 127.0.0.1\n", // endpoint without port
            "[Interface]\nPrivateKey = " + KEY1 + "\nDNS = dns.example\n" + peer,   // DNS server by name
            "[Interface]\nPrivateKey = " + KEY1 + "\nMTU = big\n" + peer,           // MTU not a number
        };
        // A text that parses fails the test with the text itself as the message; only
        // ParseException counts as a refusal, and any other exception ends the test as an error.
        for (String text : broken) {
            try {
                Config.parse(text);
                fail("parsed: " + text);
            } catch (ParseException expected) {
                // refused
            }
        }
    }

    @Test
    public void networksTakeTheirFamilysFullMaskUnlessGivenAndRefuseBadMasksAndNames() throws Exception {
        // Without a slash the mask is the full length of the address family: 32 for IPv4 and 128
        // for IPv6.
        assertEquals(32, InetNetwork.parse("10.8.0.2").getMask());
        assertEquals(128, InetNetwork.parse("fd00::2").getMask());
        assertEquals(24, InetNetwork.parse("10.8.0.0/24").getMask());
        // Parsing equal text gives equal networks, so equals compares by value.
        assertEquals(InetNetwork.parse("10.8.0.0/24"), InetNetwork.parse("10.8.0.0/24"));
        // Refused inputs: masks longer than the family allows, a mask that is not a number, a host
        // name instead of an address, and empty text.
        for (String text : new String[] {"10.8.0.0/33", "fd00::/129", "10.8.0.0/x", "vpn.example/24", ""}) {
            try {
                InetNetwork.parse(text);
                fail("parsed: " + text);
            } catch (ParseException expected) {
                // refused
            }
        }
    }
}
