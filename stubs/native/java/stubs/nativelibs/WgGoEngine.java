package stubs.nativelibs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the WireGuard engine of libwg-go (not served), reached through the JNI stand-in
 * stubs/native/wg-go.c. It keeps tunnels by handle, reads the key=value settings of the userspace
 * configuration protocol, and stands in for the handshake by exchanging a UDP datagram with the
 * peer's endpoint: the handshake time is reported only once the endpoint has answered. No packets
 * of the tun device are carried.
 */
public final class WgGoEngine {
    /** Seconds between attempts while the endpoint does not answer, and between handshakes. */
    static final int RETRY_SECONDS = 5;
    static final int REKEY_SECONDS = 120;

    private static final Map<Integer, Tunnel> tunnels = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(0);

    private WgGoEngine() {
    }

    private static final class Tunnel implements Runnable {
        final String publicKey;
        final InetSocketAddress endpoint;
        final DatagramChannel channel;
        volatile long lastHandshakeSec = -1;
        volatile boolean running = true;

        Tunnel(String publicKey, InetSocketAddress endpoint) throws IOException {
            this.publicKey = publicKey;
            this.endpoint = endpoint;
            this.channel = DatagramChannel.open();
            channel.bind(new InetSocketAddress(0));
        }

        /**
         * Sends an initiation naming the peer's public key, then again every RETRY_SECONDS until
         * answered, then every REKEY_SECONDS.
         */
        @Override
        public void run() {
            byte[] initiation = ("wg-handshake-initiation " + publicKey).getBytes(StandardCharsets.US_ASCII);
            ByteBuffer answer = ByteBuffer.allocate(1500);
            try {
                channel.configureBlocking(false);
                long nextSend = 0;
                while (running) {
                    long now = System.currentTimeMillis();
                    if (now >= nextSend) {
                        channel.send(ByteBuffer.wrap(initiation), endpoint);
                        nextSend = now + RETRY_SECONDS * 1000L;
                    }
                    answer.clear();
                    SocketAddress from = channel.receive(answer);
                    if (from != null && from.equals(endpoint)) {
                        lastHandshakeSec = System.currentTimeMillis() / 1000;
                        nextSend = System.currentTimeMillis() + REKEY_SECONDS * 1000L;
                    } else if (from == null) {
                        Thread.sleep(50);
                    }
                }
            } catch (IOException | InterruptedException e) {
                running = false;
            }
        }

        void close() {
            running = false;
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void wgEnableLogger() {
    }

    public static String wgVersion() {
        return "stand-in";
    }

    /** Returns a handle, or a negative number for settings without a private key or a peer. */
    public static int wgTurnOn(String name, int tunFd, String settings) {
        String privateKey = null;
        String publicKey = null;
        String endpoint = null;
        for (String line : settings.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("private_key")) {
                privateKey = value;
            } else if (key.equals("public_key")) {
                publicKey = value;
            } else if (key.equals("endpoint")) {
                endpoint = value;
            }
        }
        if (privateKey == null || publicKey == null || endpoint == null) {
            return -22;
        }
        int colon = endpoint.lastIndexOf(':');
        String host = endpoint.substring(0, colon).replace("[", "").replace("]", "");
        try {
            Tunnel tunnel = new Tunnel(publicKey, new InetSocketAddress(host, Integer.parseInt(endpoint.substring(colon + 1))));
            int handle = nextHandle.getAndIncrement();
            tunnels.put(handle, tunnel);
            Thread thread = new Thread(tunnel, "wg-stand-in-" + name + "-" + handle);
            thread.setDaemon(true);
            thread.start();
            return handle;
        } catch (IOException | RuntimeException e) {
            return -5;
        }
    }

    public static void wgTurnOff(int handle) {
        Tunnel tunnel = tunnels.remove(handle);
        if (tunnel != null) {
            tunnel.close();
        }
    }

    /** The file descriptor of the tunnel's UDP socket, which serves both address families. */
    public static int wgGetSocketV4(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        if (tunnel == null) {
            return -1;
        }
        try {
            Field fd = tunnel.channel.getClass().getDeclaredField("fdVal");
            fd.setAccessible(true);
            return fd.getInt(tunnel.channel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    public static int wgGetSocketV6(int handle) {
        return wgGetSocketV4(handle);
    }

    public static String wgGetConfig(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        if (tunnel == null) {
            return null;
        }
        StringBuilder config = new StringBuilder();
        config.append("listen_port=").append(tunnel.channel.socket().getLocalPort()).append('\n');
        config.append("public_key=").append(tunnel.publicKey).append('\n');
        config.append("endpoint=").append(tunnel.endpoint.getHostString()).append(':').append(tunnel.endpoint.getPort()).append('\n');
        if (tunnel.lastHandshakeSec >= 0) {
            config.append("last_handshake_time_sec=").append(tunnel.lastHandshakeSec).append('\n');
            config.append("last_handshake_time_nsec=0\n");
        }
        return config.toString();
    }
}
