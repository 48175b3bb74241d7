package stubs.nativelibs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server unlock/lock client library that GoBackend loads (not served), reached
 * through the JNI stand-in stubs/native/tuxlerservice.c. Unlock and lock POST their arguments to
 * https://server/unlock and https://server/lock and answer the raw HTTP response (status line, headers, blank line, body),
 * or an empty string on failure. The calls that only dev builds reach do nothing.
 */
public final class ServerUnlockClient {
    private ServerUnlockClient() {
    }

    public static String unlockServer(String server, String username, String password, String params, String purchase) {
        return post(server, "unlock", form(username, password, params) + "&purchase=" + encode(purchase));
    }

    public static String lockServer(String server, String username, String password, String params) {
        return post(server, "lock", form(username, password, params));
    }

    private static String form(String username, String password, String params) {
        return "username=" + encode(username) + "&password=" + encode(password) + (params == null ? "" : params);
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String post(String server, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server + "/" + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    input.transferTo(content);
                }
            }
            StringBuilder raw = new StringBuilder(connection.getHeaderField(0)).append("\r\n");
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Content-Length")) {
                    for (String value : header.getValue()) {
                        raw.append(header.getKey()).append(": ").append(value).append("\r\n");
                    }
                }
            }
            raw.append("Content-Length: ").append(content.size()).append("\r\n\r\n");
            return raw.append(content.toString(StandardCharsets.UTF_8)).toString();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    public static String fetchWebsite(String url, int timeout, String contentType, String post, int port,
                                      String protocol, int tryNumber, boolean follow) {
        return "";
    }

    public static void initSSLLib() {
    }

    public static void setUsernameAndPassword(String username, String password) {
    }

    public static void startService(String username, String password) {
    }

    public static void stopService() {
    }

    public static String getServerHost() {
        return "";
    }
}
