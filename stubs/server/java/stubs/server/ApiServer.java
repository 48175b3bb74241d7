package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the provider's web API and its VPN servers, on 127.0.0.1:443 over HTTPS (the app
 * reaches it by its real host names through -Djdk.net.hosts.file=stubs/server/hosts and trusts its
 * certificate through -Djavax.net.ssl.trustStore). Its data (the user's location, the startup
 * values, the servers) is stubs/server/data.json. Unlock hands out fresh X25519 keys and two UDP
 * endpoint ports on which it answers the handshake datagrams of the tunnel engine stand-in for an
 * unlocked server; lock releases the server again.
 */
public final class ApiServer {
    private static ApiServer instance;

    private final JSONObject data;
    private final Map<String, List<Map<String, String>>> queries = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> bodies = new ConcurrentHashMap<>();
    /** Unlocked servers: host name to its server public key in hex. */
    private final Map<String, String> unlocked = new ConcurrentHashMap<>();
    private final DatagramSocket[] endpoints = new DatagramSocket[2];
    private final SecureRandom random = new SecureRandom();

    private ApiServer(JSONObject data) {
        this.data = data;
    }

    /** Starts the one server of this JVM, or returns it. */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("stubs.server.data", "stubs/server/data.json"))), StandardCharsets.UTF_8));
            ApiServer server = new ApiServer(data);
            server.listen();
            instance = server;
        }
        return instance;
    }

    /** How many requests reached a path, such as "/vpn_get_startup_values.php". */
    public int requests(String path) {
        return queries(path).size();
    }

    /** The query fields of the requests that reached a path, in order. */
    public List<Map<String, String>> queries(String path) {
        return queries.getOrDefault(path, List.of());
    }

    /** The form fields in the bodies of the requests that reached a path, in order. */
    public List<Map<String, String>> bodies(String path) {
        return bodies.getOrDefault(path, List.of());
    }

    /** The forms that rating_android.php received, in order. */
    public List<Map<String, String>> ratings() {
        return bodies("/rating_android.php");
    }

    public boolean isUnlocked(String hostname) {
        return unlocked.containsKey(hostname);
    }

    /** Forgets requests, ratings and unlocked servers. */
    public void reset() {
        queries.clear();
        bodies.clear();
        unlocked.clear();
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stubs.server.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.server.keystore", "target/tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The JDK's TLS classes read the EC curve parameters once, in their static initializers,
        // from the first provider; Conscrypt (Robolectric installs it first) cannot give those of
        // every curve, so they are initialized once with it set aside.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }

        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        for (int i = 0; i < endpoints.length; i++) {
            endpoints[i] = new DatagramSocket(new InetSocketAddress(loopback, 0));
            final int port = i + 1;
            Thread thread = new Thread(() -> answerHandshakes(endpoints[port - 1], port), "api-stand-in-udp-" + port);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        queries.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(query);
        bodies.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(body);
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        int status = 200;
        String answer;
        try {
            switch (path) {
                case "/vpn_get_startup_values.php":
                    answer = startupValues(exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
                    break;
                case "/vpn_get_new_by_country_region.php":
                    answer = server(query.getOrDefault("country_code", ""), query.getOrDefault("region_name", "")).toString();
                    break;
                case "/rating_android.php":
                    answer = "OK";
                    break;
                case "/unlock":
                case "/lock":
                    JSONObject server = serverByHost(host);
                    if (server == null || !server.getString("username").equals(body.get("username"))
                            || !server.getString("password").equals(body.get("password"))) {
                        status = 403;
                        answer = "{\"result\":\"denied\"}";
                    } else if (path.equals("/unlock")) {
                        answer = unlock(server).toString();
                    } else {
                        unlocked.remove(host);
                        answer = "{\"result\":\"ok\"}";
                    }
                    break;
                default:
                    status = 404;
                    answer = "not found";
            }
        } catch (JSONException e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private JSONObject startupValues(String clientAddress) throws JSONException {
        JSONObject user = new JSONObject(data.getJSONObject("user").toString()).put("ip_address", clientAddress);
        Map<String, JSONArray> byCountry = new LinkedHashMap<>();
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            JSONObject location = new JSONObject();
            for (String key : new String[] {"country_code", "country_name", "region_name", "city_name"}) {
                location.put(key, server.getString(key));
            }
            byCountry.computeIfAbsent(server.getString("country_code"), k -> new JSONArray()).put(location);
        }
        return new JSONObject().put("user", user).put("startup", data.getJSONObject("startup"))
                .put("servers", new JSONObject(byCountry));
    }

    /** The first server of the country and region (empty matches any); an empty country_code when none does. */
    private JSONObject server(String countryCode, String regionName) throws JSONException {
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if ((countryCode.isEmpty() || server.getString("country_code").equals(countryCode))
                    && (regionName.isEmpty() || server.getString("region_name").equals(regionName))) {
                JSONObject answer = new JSONObject();
                for (String key : new String[] {"country_code", "country_name", "region_name", "city_name", "hostname", "username", "password"}) {
                    answer.put(key, server.getString(key));
                }
                return answer.put("certificate_url", "https://" + server.getString("hostname") + "/certificate");
            }
        }
        JSONObject none = new JSONObject();
        for (String key : new String[] {"country_code", "country_name", "region_name", "city_name", "certificate_url", "hostname", "username", "password"}) {
            none.put(key, "");
        }
        return none;
    }

    private JSONObject serverByHost(String host) throws JSONException {
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getString("hostname").equals(host)) {
                return servers.getJSONObject(i);
            }
        }
        return null;
    }

    /** Raw 32-byte X25519 keys: the last 32 bytes of the JDK's encodings. */
    private byte[][] keyPair() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
            byte[] pub = pair.getPublic().getEncoded();
            byte[] priv = pair.getPrivate().getEncoded();
            return new byte[][] {Arrays.copyOfRange(priv, priv.length - 32, priv.length), Arrays.copyOfRange(pub, pub.length - 32, pub.length)};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject unlock(JSONObject server) throws JSONException {
        byte[][] serverKeys = keyPair();
        byte[][] clientKeys = keyPair();
        byte[] preshared = new byte[32];
        random.nextBytes(preshared);
        int client = 2 + random.nextInt(250);
        unlocked.put(server.getString("hostname"), hex(serverKeys[1]));
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject()
                .put("result", "ok")
                .put("server_public", base64.encodeToString(serverKeys[1]))
                .put("client_public", base64.encodeToString(clientKeys[1]))
                .put("client_private", base64.encodeToString(clientKeys[0]))
                .put("preshared", base64.encodeToString(preshared))
                .put("client_ip_private", "10.8.0." + client + "/32")
                .put("client_ip_private6", "fd00:8::" + Integer.toHexString(client) + "/128")
                .put("ipv4_s", "10.8.0.1")
                .put("ipv6_s", "fd00:8::1")
                .put("keepalive", 25)
                .put("dns1", "10.8.0.1")
                .put("dns2", "fd00:8::1")
                .put("endpoint_ip", "127.0.0.1")
                .put("endpoint_ip_ver_num", 4)
                .put("endpoint_port1", endpoints[0].getLocalPort())
                .put("endpoint_port2", endpoints[1].getLocalPort())
                .put("allowed_ips", "0.0.0.0/0, ::/0");
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /**
     * Answers "wg-handshake-initiation <server public key hex>" for an unlocked server, unless the
     * data file says the server does not answer on this port (1 or 2).
     */
    private void answerHandshakes(DatagramSocket socket, int port) {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Unlike WireGuard, whose handshake initiation is a binary message that both sides
                // process with Noise cryptography, this reads a space-separated ASCII line and
                // sends back a fixed text with no keys involved.
                String[] message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).split(" ");
                for (Map.Entry<String, String> server : unlocked.entrySet()) {
                    if (message.length == 2 && message[0].equals("wg-handshake-initiation") && server.getValue().equals(message[1])
                            && serverByHost(server.getKey()).optInt("unanswered_port", 0) != port) {
                        byte[] answer = "wg-handshake-response".getBytes(StandardCharsets.US_ASCII);
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException | JSONException e) {
                // one bad datagram does not stop the endpoint
            }
        }
    }
}
