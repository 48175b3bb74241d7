package stubs.tun;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device (this host has none): a Robolectric shadow of VpnService.Builder
 * whose establish hands out a file opened read-write where the system would hand out the tun
 * interface. The per-app rules check the package through the host's package manager, since the
 * system service the real Builder asks is not there, and a DNS server given as text is read with
 * the JVM's InetAddress, which lacks Android's parseNumericAddress. Registered in
 * robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor device = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        // Android's detachFd needs libcore's descriptor ownership, which the JVM lacks: the
        // descriptor is handed over as it is, and closing the detached wrapper leaves it open.
        return new ParcelFileDescriptor(device) {
            private boolean detached;

            @Override
            public int detachFd() {
                detached = true;
                return device.getFd();
            }

            @Override
            public void close() throws IOException {
                if (!detached) {
                    device.close();
                }
            }
        };
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }
}
