package com.selbevio.android;

import static org.junit.Assert.assertTrue;

import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Utils;

import org.robolectric.shadows.ShadowVpnService;

import stubs.host.Host;

/** Test helper: a user who accepted the licence and granted the VPN consent earlier. */
public final class ReturningUser {
    private ReturningUser() {
    }

    public static HomeActivity openHome(Host host) throws Exception {
        HomeActivity home = host.openHome();
        Utils.setLicenseAccepted();
        ShadowVpnService.setPrepareResult(null);
        return home;
    }

    /** Turns the switch on and waits until connected. */
    public static void connect(Host host, HomeActivity home) throws Exception {
        host.tap(home.findViewById(R.id.flRoot));
        assertTrue(host.waitForState(GoBackend.State.CONNECTED, 30000));
    }
}
