/*
 * Static helpers for an Android VPN client that pick a server, fetch its tunnel keys and
 * addresses, and turn them into configuration text. The server flow runs in order:
 * getServerAddress posts the saved credentials and the chosen location to a fixed HTTPS host and
 * returns a VPNRequestResult. Its hostname and credentials then feed getServerConfig, which
 * fetches keys through the native backend, takes the body from the raw HTTP reply with
 * getResponseBody, and writes two configs built by getConfigString. Both getServerConfig and
 * clearServerConfig need the RANDOM_USER_ID preference to be set. shouldShare keeps a small timer
 * state in two static fields between calls, and several helpers move work onto the main looper.
 */
package com.selbevio.android.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.data.CountryCityElement;
import com.selbevio.android.data.RunnableArg;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.tasks.StartupDataFetcher;
import com.selbevio.android.tasks.VPNRequestResult;
import com.selbevio.android.util.BackendAsyncWorker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class which holds all various functions used through application
 */
public class Utils {
	/**
	 * Fallback credentials that getUsername and getPassword return when no saved value exists in
	 * the default preferences.
	 */
	private static final String username_default = "vpnuser";
	private static final String password_default = "free";

	/**
	 * Convert object to string
	 *
	 * @param object
	 *            Object
	 *
	 * @return String
	 */
	public static String ObjectToString(Object object) {
		// Serializes the object with Java serialization and returns the bytes as Base64 text, the
		// format that StringToObject reverses.
		byte[] byte_object;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			ObjectOutputStream out;
			out = new ObjectOutputStream(bos);
			out.writeObject(object);

			out.flush();
		} catch (Exception ex) {
			GoBackend.Log("Utils", ex.toString());
			ex.printStackTrace();
		}
		// If writing failed, whatever bytes reached the buffer are still encoded, so a failure can
		// yield an empty or truncated string rather than null.
		byte_object = bos.toByteArray();
		// Base64.DEFAULT inserts line breaks into long output; StringToObject decodes with the
		// same flag, so the two stay compatible.
		return new String(android.util.Base64.encode(byte_object, android.util.Base64.DEFAULT));
	}

	/**
	 * An interrupt or other exception is logged and ends the sleep early instead of propagating.
	 */
	public static void Sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception ex) {
			GoBackend.Log("GoBackend", ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Sleeps in 500 ms steps so a cancelled worker stops waiting within about half a second.
	 */
	public static void Sleep(int msec, BackendAsyncWorker worker) {
		int time_total = 0;

		int sleep_max = 500;
		// Cancellation is checked before each step and the total rounds up to a multiple of 500;
		// for example, msec = 1200 runs three steps (1500 ms) when not cancelled, and msec <= 0
		// does not sleep at all.
		while ((time_total < msec) && (worker.isTaskCancelled() == false)) {
			time_total += sleep_max;
			Sleep(sleep_max);
		}
	}

	static Vector v = new Vector();
	static int last_log = 0;
	static Timer timer_logs = null;

	/**
	 * String to object
	 *
	 * @param str_object
	 *            Object as string
	 * 
	 * @return Object
	 * */
	public static Object StringToObject(String str_object) {
		Object object = null;

		try {
			// Any failure, including null input, bad Base64 or an unknown class, is caught and
			// yields null.
			byte[] byte_object = android.util.Base64.decode(str_object.getBytes(), android.util.Base64.DEFAULT);
			ByteArrayInputStream bis = new ByteArrayInputStream(byte_object);
			ObjectInputStream in;
			in = new ObjectInputStream(bis);
			object = in.readObject();
		} catch (Exception ex) {
			GoBackend.Log("Utils", ex.toString());
			ex.printStackTrace();
		}
		return object;
	}

	/**
	 * Capitalize a string
	 *
	 * @param s
	 *            String
	 * 
	 * @return String
	 */
	private static String capitalize(String s) {
		// Null or empty input returns an empty string; otherwise only the first character is
		// upper-cased and the rest is left unchanged.
		if ((s == null) || (s.length() == 0)) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Clear the server config
	 * 
	 * @param result
	 *            VPNRequestResult
	 * @param context
	 *            Context
	 * 
	 * @return boolean
	 * 
	 */
	public static boolean clearServerConfig(VPNRequestResult result, Context context) {
		// Tells the server through the native lock call to release this device's session,
		// identified by the stored random id and the device name.
		String device_name = getDeviceName();
		CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
		String uuid_random = settings.getString("com.selbevio.android.RANDOM_USER_ID", null); // NON-NLS

		// Without a stored random id nothing is sent and the result is false; otherwise any
		// non-empty native response counts as success.
		if (uuid_random != null) {
			String command = "&uuid=" + encodeValue(uuid_random) + "&device_name=" + encodeValue(device_name);

			String response = GoBackend.lockServerNative(result.getHostname(), result.getUsername(),
					result.getPassword(), command); // NON-NLS

			return ((response != null) && (response.isEmpty() == false));
		}
		return false;
	}

	/**
	 * Connects a service given the service name (intent action).
	 *
	 * @param connection
	 *            Connection
	 * @param service_name
	 *            Service name
	 */
	public static void connectService(ServiceConnection connection, String service_name) {
		// Resolves the intent action to a service and binds only when exactly one match exists;
		// zero or several matches leave the connection unbound without an error.
		Intent intent = new Intent(service_name);
		final List<ResolveInfo> matchingServices = MainApplication.Companion.getContext().getPackageManager()
				.queryIntentServices(intent, 0);
		if (matchingServices.size() == 1) {
			final Intent connectionIntent = new Intent(intent);
			final ServiceInfo serviceInfo = matchingServices.get(0).serviceInfo;
			final ComponentName component = new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name);
			connectionIntent.setComponent(component);
			MainApplication.Companion.getContext().bindService(connectionIntent, connection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/************************************************************************
	 * Timer helpers
	 ************************************************************************/
	public static void delayedCall(Runnable function, int delay) {
		// The runnable always runs on the main thread, after at least delay milliseconds.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(function, delay);
	}

	/**
	 * Encode value
	 *
	 * @param value
	 *            String
	 * 
	 * @return String
	 */
	public static String encodeValue(String value) {
		String out = "";
		try {
			// Form-encodes with UTF-8, so a space becomes "+"; if encoding throws, the empty
			// string is returned instead.
			out = URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			GoBackend.Log("URLEncoder", e.toString());
		}
		return out;
	}

	public static int getBatteryCharge() {
		// Returns 0 when the battery service or property cannot be read.
		int percentage = 0;

		try {
			BatteryManager bm = (BatteryManager) MainApplication.Companion.getContext()
					.getSystemService(Context.BATTERY_SERVICE);

			// The remaining battery charge as a percentage of
			// total capacity
			percentage = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

		} catch (Exception ex) {
			GoBackend.Log("Utils", ex.toString());
		}
		return percentage;
	}

	/**
	 * Get config string
	 *
	 * @param context
	 *            Context
	 * @param private_key
	 *            Private key
	 * @param public_key
	 *            Public key
	 * @param preshared_key
	 *            Pre-Shared key
	 * @param endpoint_host
	 *            Endpoint host
	 * @param endpoint_host_v6
	 *            Host enpoint v6
	 * @param endpoint_port
	 *            Endpoint port
	 * @param keepalive
	 *                      Keepalive
	 * @param ipv4
	 *             IP v4
	 * 
	 * @return String
	 * 
	 */
	public static String getConfigString(Context context, String private_key, String public_key, String preshared_key,
			String endpoint_host, boolean endpoint_host_v6, int endpoint_port, int keepalive, String ipv4, String ipv6,
			String dns1, String dns2, String allowedIps) {
		// Builds INI-style tunnel text with an [Interface] section for the client and a [Peer]
		// section for the server; string arguments are appended as given, so a null key or
		// allowedIps appears as the text "null".
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("[Interface]\n");
		stringBuilder.append("PrivateKey = ");
		stringBuilder.append(private_key);
		stringBuilder.append("\n");

		stringBuilder.append("Address = ");
		if (ipv4 != null) {
			stringBuilder.append(ipv4 + ((ipv6 != null) ? ", " : ""));
		}
		if (ipv6 != null) {
			stringBuilder.append(ipv6);
		}
		stringBuilder.append("\n");

		stringBuilder.append("DNS = ");
		if (dns1 != null) {
			stringBuilder.append(dns1 + ((dns2 != null) ? ", " : ""));
		}
		if (dns2 != null) {
			stringBuilder.append(dns2);
		}
		stringBuilder.append("\n");

		// Lists this app's own package under ExcludedApplications.
		stringBuilder.append("ExcludedApplications = ");
		stringBuilder.append(context.getPackageName());
		stringBuilder.append("\n");

		stringBuilder.append("[Peer]\n");

		stringBuilder.append("PublicKey = ");
		stringBuilder.append(public_key);
		stringBuilder.append("\n");

		stringBuilder.append("PresharedKey = ");
		stringBuilder.append(preshared_key);
		stringBuilder.append("\n");

		stringBuilder.append("AllowedIPs = ");
		stringBuilder.append(allowedIps);
		stringBuilder.append("\n");

		stringBuilder.append("Endpoint = ");
		// IPv6 hosts are wrapped in brackets so the port separator is unambiguous: host
		// "2001:db8::1" with port 51820 gives "Endpoint = [2001:db8::1]:51820".
		if (endpoint_host_v6) {
			stringBuilder.append("[");
		}
		stringBuilder.append(endpoint_host);
		if (endpoint_host_v6) {
			stringBuilder.append("]");
		}
		stringBuilder.append(":");
		stringBuilder.append(String.valueOf(endpoint_port));
		stringBuilder.append("\n");

		// The last line has no trailing newline.
		stringBuilder.append("PersistentKeepalive = ");
		stringBuilder.append(String.valueOf(keepalive));

		return stringBuilder.toString();
	}

	public static String getCurrentProcessName() {
		// Finds this process among the running app processes by pid; returns null when no entry
		// matches.
		int pid = android.os.Process.myPid();
		String processName = null;
		ActivityManager manager = (ActivityManager) MainApplication.Companion.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				processName = processInfo.processName;
				break;
			}
		}
		return processName;
	}

	public static long getCurrentThreadId() {
		return Thread.currentThread().getId();
	}

	/**
	 * Get default username
	 * 
	 * @return String
	 */
	public static String getDefaultUsername() {
		return username_default;

	}

	/**
	 * Get device name
	 * 
	 * @return String
	 * 
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check is case-insensitive so the maker is not repeated: manufacturer "maker"
		// with model "maker X1" gives "Maker X1", while model "X1" gives "Maker X1" built from
		// both parts.
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return Utils.capitalize(model);
		} else {
			return Utils.capitalize(manufacturer) + " " + model; // NON-NLS
		}
	}

	/**
	 * Get file data
	 *
	 * @param context Context
	 * @param assetName
	 *            Filename as Asset
	 * 
	 * @return String
	 * 
	 */
	public static String getFileData(Context context, String assetName) {
		// Reads a text asset line by line and ends every line, including the last, with "\n"; on
		// an IOException it returns whatever was read so far, possibly "".
		String out = "";

		try {
			InputStream in = context.getAssets().open(assetName);
			DataInputStream din = new DataInputStream(in);
			BufferedReader in_reader = new BufferedReader(new InputStreamReader(din));
			String line;
			while ((line = in_reader.readLine()) != null) {
				out += line + "\n";
			}
			in_reader.close();
			din.close();
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return out;
	}

	/**
	 * Get host address
	 *
	 * @return String
	 * 
	 */
	public static String getHostAddress() {
		// Fixed API host used to build the HTTPS request URLs.
		return "api.vpn-service.example";
	}

	public static String getMbitsKbits(String speed) {
		// The startup value is a speed in kbits; integer division by 1000 picks the unit, so
		// "1500" gives "1 Mbits" and "800" gives "800 kbits". A missing value returns the
		// localized unknown text, and a non-numeric one throws NumberFormatException.
		String speedStartUpValue = GoBackend.getValueStartup(speed, null);

		if (speedStartUpValue == null) {
			return MainApplication.Companion.getContext().getString(R.string.premium_unknown);
		}
		int speedMbits = (int) (Long.parseLong(speedStartUpValue) / 1000);

		if (speedMbits > 0) {
			return speedMbits + " Mbits";
		} else {
			return speedStartUpValue + " kbits";
		}
	}

	/**
	 * Get password
	 *
	 * @return String
	 * 
	 */
	public static String getPassword() {
		// Falls back to the default password when none has been saved.
		CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
		return settings.getString("com.selbevio.android.action.SAVED_PASSWORD", password_default); // NON-NLS
	}

	/**
	 * Get response body
	 *
	 * @param response
	 *            HTTP Response
	 * 
	 * @return String
	 *
	 */
	public static String getResponseBody(String response) {
		// Splits a raw HTTP response into header and body and returns the body, or null when the
		// input is empty, has no blank-line separator, or fails the Content-Length check.
		String out = "";
		if (response.isEmpty() == false) {
			// CRLF framing is tried first; the bare "\n\n" form is searched only when no
			// "\r\n\r\n" exists.
			int pos_separator = response.indexOf("\r\n\r\n"); // NON-NLS
			int pos_separator_nix = -1;
			if (pos_separator == -1) {
				pos_separator_nix = response.indexOf("\n\n"); // NON-NLS
			}
			if ((pos_separator_nix != -1) || (pos_separator != -1)) {
				// The body starts after the separator (4 or 2 characters) and the header keeps the
				// separator, so the Content-Length line is always followed by a line break.
				out = response.substring(((pos_separator_nix == -1) ? pos_separator + 4 : pos_separator_nix + 2));

				String header = response.substring(0, ((pos_separator_nix == -1) ? pos_separator + 4 : pos_separator_nix + 2));
				String find = "Content-Length: "; // NON-NLS
				// Without a Content-Length header the body is returned unchecked.
				int pos = header.indexOf(find);
				if (pos != -1) {
					pos += find.length();
					String header_rem = header.substring(pos);

					pos_separator = header_rem.indexOf("\r\n"); // NON-NLS
					pos_separator_nix = -1;
					if (pos_separator == -1) {
						pos_separator_nix = header_rem.indexOf("\n"); // NON-NLS
					}
					if ((pos_separator_nix != -1) || (pos_separator != -1)) {
						String value = header_rem.substring(0, ((pos_separator_nix == - 1) ? pos_separator : pos_separator_nix));

						try {
							int len = Integer.parseInt(value);

							// The parsed length is compared with the body's character count:
							// "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}" returns "{}", and
							// the same text with "Content-Length: 5" or a non-numeric value
							// returns null.
							if (len != out.length()) {
								out = null;
							}
						} catch (Exception ex) {
							out = null;
						}
					} else {
						out = null;
					}
				}
			} else {
				out = null;
			}
		} else {
			out = null;
		}
		return out;
	}

	/**
	 * Get server response address
	 * 
	 * @param context
	 *            Context
	 * 
	 * @return VPNRequestResult
	 * 
	 */
	public static VPNRequestResult getServerAddress(Context context) {
		// Asks the API for a server in the saved country and region and returns its connection
		// data, or null when the request, the JSON, or the country code fails.
		VPNRequestResult out = null;

		CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
		String countryId = settings.getString("com.selbevio.android.SELECTED_COUNTRY_ID", null);
		String regionId = MainApplication.Companion.getDefaultSharedPreferences()
				.getString("com.selbevio.android.SELECTED_REGION_ID", null);
		String any_country = context.getResources().getString(R.string.location_any_country);
		String any_region = context.getResources().getString(R.string.location_any_region);

		// Missing or empty selections fall back to the localized "any" labels, so the comparisons
		// below always have a value to test.
		if ((countryId == null) || (countryId.isEmpty())) {
			countryId = any_country;
		}
		if ((regionId == null) || (regionId.isEmpty())) {
			regionId = any_region;
		}

		// A saved full country name is mapped to its country code when the location list has been
		// loaded; if the name is not found, the saved value is sent as is.
		if ((any_country.equals(countryId) == false) && (StartupDataFetcher.locationList != null)) {
			CountryCityElement country = StartupDataFetcher.locationList.hasCountryFull(countryId);
			if (country != null) {
				countryId = country.getCountryCode();
			}
		}

		// The "any" choices are sent as empty parameters, which the request treats as no filter.
		if (any_country.equals(countryId)) {
			countryId = "";
		}

		if (any_region.equals(regionId)) {
			regionId = "";
		}

		String command = "https://" + getHostAddress() + "/vpn_get_new_by_country_region.php?country_code=" + encodeValue(countryId)
				+ "&region_name=" + encodeValue(regionId);
		// Location travels in the query string and credentials in the POST body, each URL-encoded;
		// httpRequest returns "" on any failure, which skips parsing.
		String response = Utils.httpRequest(command, "username=" + encodeValue(getUsername()) + "&password=" + encodeValue(getPassword()));
		if ((response != null) && (response.isEmpty() == false)) {
			try {
				JSONObject jObject = new JSONObject(response);

				String country_code = jObject.getString("country_code");
				String country_name = jObject.getString("country_name");
				String region_name = jObject.getString("region_name");
				String city_name = jObject.getString("city_name");
				String certificate_url = jObject.getString("certificate_url");
				String hostname = jObject.getString("hostname");
				String username = jObject.getString("username");
				String password = jObject.getString("password");

				// A missing key throws JSONException and is logged; an empty country_code also
				// yields null.
				if (country_code.isEmpty() == false) {
					out = new VPNRequestResult(certificate_url, username, password, hostname, country_code,
							country_name, city_name, region_name);
				}
			} catch (JSONException e) {
				GoBackend.Log("NewVPNRequest", "Json parsing error: " + e.getMessage()); // NON-NLS
			}
		}
		return out;
	}

	/**
	 * Get server config
	 * 
	 * @param result
	 *            VPNRequestResult
	 * @param context
	 *            Context
	 * 
	 * @return VPNRequestResult
	 * 
	 */
	public static VPNRequestResult getServerConfig(VPNRequestResult result, Context context) {
		// Fetches tunnel keys for the server in result through the native unlock call, stores two
		// configs on that same result object and returns it, or returns null when anything fails.
		VPNRequestResult out = null;

		String device_name = getDeviceName();
		CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
		String uuid_random = settings.getString("com.selbevio.android.RANDOM_USER_ID", null); // NON-NLS

		if (uuid_random != null) {
			Object[] version = getVersionStringBuildAndBuildDate();
			String version_string = (String) version[0];
			// Index 2 is the version code, already cut to int by
			// getVersionStringBuildAndBuildDate.
			String build_num = String.valueOf((int) version[2]);

			String command = "&uuid=" + encodeValue(uuid_random) + "&device_name=" + encodeValue(device_name)
					+ "&build_string=" + encodeValue(version_string) + "&build_num=" + encodeValue(build_num);

			Map<String, String> jsonSubscriptionInfo = new HashMap<>();
			String purchase_json = "";
			// The purchase payload is sent only when getPremium reports true and fills the map;
			// otherwise an empty string is passed.
			if ((Subscriptions.getPremium(jsonSubscriptionInfo)) && (jsonSubscriptionInfo.isEmpty() == false)) {
				purchase_json = jsonSubscriptionInfo.get("play_store_payload");
			}

			String response = GoBackend.unlockServerNative(result.getHostname(), result.getUsername(),
					result.getPassword(), command, purchase_json);

			boolean invalid = ((response == null) || (response.isEmpty()));

			if (invalid == false) {
				// The native call returns the full HTTP text, so the JSON body is taken out and
				// checked against Content-Length first.
				String json_response = getResponseBody(response);
				invalid = ((json_response == null) || (json_response.isEmpty()));

				if (invalid == false) {
					try {
						JSONObject jObject = new JSONObject(json_response);

						String server_public = jObject.getString("server_public");
						String preshared = jObject.getString("preshared");
						String client_ip_private = jObject.getString("client_ip_private");
						String client_ip_private6 = jObject.getString("client_ip_private6");
						String client_public = jObject.getString("client_public");
						String client_private = jObject.getString("client_private");

						int keepalive = jObject.getInt("keepalive");
						String dns1 = jObject.getString("dns1");

						// Only dns2 is optional; every other key read here must exist, or
						// getString or getInt throws and the method returns null.
						String dns2;
						try {
							dns2 = jObject.getString("dns2");
						} catch (Exception ex) {
							GoBackend.Log("GoBackend", "ignore - no second DNS");
							dns2 = null;
						}

						int endpoint_port1 = jObject.getInt("endpoint_port1");
						int endpoint_port2 = jObject.getInt("endpoint_port2");
						String endpoint_ip = jObject.getString("endpoint_ip");
						String ipv4_s = jObject.getString("ipv4_s");
						String ipv6_s = jObject.getString("ipv6_s");
						int endpoint_ip_ver_num = jObject.getInt("endpoint_ip_ver_num");
						String allowedIPs = jObject.getString("allowed_ips");
						String result_status = jObject.getString("result");

						boolean isIPV6 = (endpoint_ip_ver_num == 6);

						// config uses endpoint_port1 and config2 uses endpoint_port2; the two
						// texts are otherwise identical.
						result.setConfig(Utils.getConfigString(context, client_private, server_public, preshared,
										endpoint_ip, isIPV6, endpoint_port1, keepalive, client_ip_private,
										client_ip_private6, dns1, dns2, allowedIPs));
						result.setConfig2(Utils.getConfigString(context, client_private, server_public, preshared,
										endpoint_ip, isIPV6, endpoint_port2, keepalive, client_ip_private,
										client_ip_private6, dns1, dns2, allowedIPs));
						out = result;
					} catch (Exception e) {
						GoBackend.Log("VpnConnector", "Json parsing error: " + e.getMessage()); // NON-NLS
						e.printStackTrace();
					}
				}
			}
		}
		return out;
	}

	public static String getStackTrace() {
		String str = "";
		StackTraceElement[] stack_elements = Thread.currentThread().getStackTrace();

		// Starts at index 1, skipping the first frame; entries are joined with no line breaks
		// between them.
		for (int i = 1; i < stack_elements.length; i++) {
			StackTraceElement element = stack_elements[i];
			str += "\tat " + element.getClassName() + '.' + element.getMethodName() + '(' +
					element.getFileName() + ':' + element.getLineNumber() + ')';
		}
		return str;
	}

	/**
	 * Get String Resource By Name
	 *
	 * @param aString
	 *            String
	 *
	 * @return String
	 */
	private static String getStringResourceByName(String aString) {
		String packageName = MainApplication.Companion.getContext().getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString then throws, so callers must
		// pass an existing string resource name.
		int resId = MainApplication.Companion.getContext().getResources().getIdentifier(aString, "string", packageName); // NON-NLS
		return MainApplication.Companion.getContext().getString(resId);
	}

	/**
	 * Get unix timestamp
	 * 
	 * @return long
	 * 
	 */
	public static long getTimeUnix() {
		// Whole seconds since the epoch, truncated.
		return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
	}

	/**
	 * Get username
	 * 
	 * @return String
	 * 
	 */
	public static String getUsername() {
		// Falls back to the default username when none has been saved.
		CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
		return settings.getString("com.selbevio.android.action.SAVED_USERNAME", username_default); // NON-NLS
	}

	/**
	 * Get version string, build and build date
	 *
	 * @return Object[version, build_date, build_version]
	 */
	public static Object[] getVersionStringBuildAndBuildDate() {
		// On NameNotFoundException the defaults stay, giving {"", "", 0}.
		String version = "";
		long build_version = 0;
		String build_date = "";

		try {
			PackageInfo pInfo = MainApplication.Companion.getContext().getPackageManager()
					.getPackageInfo(MainApplication.Companion.getContext().getPackageName(), 0);
			version = pInfo.versionName;
            // The long version code is narrowed to int at the return, and the date comes from the
            // install's last update time, not from a build stamp.
            build_version = PackageInfoCompat.getLongVersionCode(pInfo);
            Date buildDate = new Date(pInfo.lastUpdateTime);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy"); // NON-NLS
			build_date = dateFormat.format(buildDate);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new Object[] { version, build_date, (int) build_version };
	}

	public static boolean hasVpnPermission() {
		boolean out;
		try {
			// VpnService.prepare returns null once the user has granted VPN consent, so a null
			// intent means permission is held; any exception counts as no permission.
			Intent protect = GoBackend.VpnService.prepare(MainApplication.Companion.getContext());
			out = protect == null;
		} catch (Exception ex) {
			out = false;
		}
		return out;
	}

	/**
	 * Performs a HTTP Request.
	 *
	 * @param location
	 *            URL
	 * @param post
	 *            Body to send as POST, or null for GET
	 * 
	 * @return Result String
	 * 
	 */
	public static String httpRequest(String location, String post) {
		// Sends a GET when post is null, otherwise a form-encoded POST, and returns the response
		// body; every failure, including an HTTP error status, returns "".
		String out = "";
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(location);
			urlConnection = (HttpURLConnection) url.openConnection();

			// A 5 s connect and 7 s read timeout bound each call; redirects are not followed.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(7000);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod((post == null) ? "GET" : "POST");
			urlConnection.setInstanceFollowRedirects(false);

			if (post != null) {
				urlConnection.setDoOutput(true);
				// Content-Length counts UTF-8 bytes, not characters, so non-ASCII form values keep
				// the header correct.
				byte[] postData = post.getBytes(StandardCharsets.UTF_8);
				int postDataLength = postData.length;
				urlConnection.setRequestProperty("charset", "utf-8"); // NON-NLS
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // NON-NLS
				urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength)); // NON-NLS

				try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
					wr.write(postData);
				}
			}

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			InputStreamReader isw = new InputStreamReader(in);

			BufferedReader br = new BufferedReader(isw);
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine strips line breaks, so a multi-line body is joined into one line; the JSON
			// parsing in callers does not depend on them.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			out = sb.toString();
		} catch (Exception ex) {
			// Only the exception class name is logged because the message may contain the request
			// URL.
			out = "";
			// The exception message may contain the request URL
			GoBackend.Log("GoBackend", ex.getClass().getName()); // NON-NLS
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		if (out == null) {
			out = "";
		}
		return out;
	}

	/**
	 * @return true if phone is charging
	 */
	public static boolean isCharging() {
		boolean isCharging = false;

		try {
			BatteryManager bm = (BatteryManager) MainApplication.Companion.getContext()
					.getSystemService(Context.BATTERY_SERVICE);

			// Only the CHARGING status counts; a full battery reports a different status, which is
			// why shouldShare also treats 100% as charging.
			isCharging = (bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) == BatteryManager.BATTERY_STATUS_CHARGING);
		} catch (Exception ex) {
			GoBackend.Log("Utils", ex.toString());
		}
		return isCharging;
	}

	public static boolean isDevBuildVariant() {
		// Always false.
		return false;
	}

	/**
	 * Is license accepted
	 *
	 * @return boolean
	 */
	public static boolean isLicenseAccepted() {
		// False until setLicenseAccepted has stored true.
		return MainApplication.Companion.getDefaultSharedPreferences()
				.getBoolean("com.selbevio.android.action.LICENSE_AGREEMENT", false);
	}


	public static boolean isWiFiConnected() {
		boolean isConnected = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) MainApplication.Companion.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				// From API 23 the active network's transports are checked; older versions use the
				// deprecated NetworkInfo type. Any exception, such as null capabilities, leaves
				// the result false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Network activeNetwork = cm.getActiveNetwork();
					if (activeNetwork != null) {
						NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
						isConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					}
				} else {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					isConnected = (ni != null && ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI));
				}
			}
		} catch (Exception ex) {
			GoBackend.Log("Utils", ex.toString());
		}
		return isConnected;
	}

	/**
	 * Timer state for the low-battery alternation in shouldShare: -1 means no cycle has started,
	 * and the boolean is the state returned for the current cycle.
	 */
	private static long next_interval_disable_enable_sharing = -1;
	private static boolean previous_interval_disable_enable_sharing_state = false;

	/**
	 * Ends any running cycle so the next low-battery check starts with sharing on.
	 */
	private static void resetWaitForInterval() {
		Utils.next_interval_disable_enable_sharing = -1;
		Utils.previous_interval_disable_enable_sharing_state = false;
	}
	/**
	 * Should we share
	 *
	 * @return boolean
	 */
	public static boolean shouldShare() {
		// Decides whether sharing is allowed from startup settings, battery and network; each
		// failed gate falls through to false, and only the high-battery, charging, and first
		// low-battery paths return true.
		GoBackend.Log("share", "checking if share");
		boolean share = false;

		{
			// Settings come from the startup values with these defaults; a non-numeric value
			// throws NumberFormatException out of this method.
			boolean share_only_wifi = Integer.parseInt(GoBackend.getValueStartup("share_only_wifi", "0")) == 1; // NON-NLS
			int minimum_battery_percentage_required_for_always_share = Integer
					.parseInt(GoBackend.getValueStartup("share_always_above_battery_level", "100")); // NON-NLS
			int minute_delay_to_change_share_state_low_battery = Integer
					.parseInt(GoBackend.getValueStartup("share_on_low_battery_interval_minutes", "100")); // NON-NLS
			int minimum_battery_percentage_allowed_to_share_when_not_charging = Integer
					.parseInt(GoBackend.getValueStartup("share_stop_on_low_battery_level", "100")); // NON-NLS

			boolean share_while_charging = Integer.parseInt(GoBackend.getValueStartup("share_always_charging", "0")) == 1; // NON-NLS
			boolean share_con_at_all = Integer.parseInt(GoBackend.getValueStartup("share_con_at_all", "0")) == 1; // NON-NLS
			boolean share_only_charging = Integer.parseInt(GoBackend.getValueStartup("share_only_charging", "1")) == 1; // NON-NLS

			int battery_charge = getBatteryCharge();
			boolean wifi_connected = isWiFiConnected();
			// A 100% charge counts as charging even though isCharging reports false for a full
			// battery.
			boolean charging = isCharging() || (battery_charge == 100);

			GoBackend.Log("share", "battery_charge:" + battery_charge); // NON-NLS
			GoBackend.Log("share", "is_wifi_connected:" + (wifi_connected ? "true" : "false")); // NON-NLS
			GoBackend.Log("share", "is_charging:" + (charging ? "true" : "false")); // NON-NLS

			// Sharing must be enabled at all, and when share_only_charging is 1 (the default) the
			// device must also be charging.
			if ((share_con_at_all) && ((charging) || (share_only_charging == false))) {
				GoBackend.Log("share", "sharing enabled"); // NON-NLS

				// The Wi-Fi requirement applies only when share_only_wifi is 1.
				if ((((share_only_wifi) && (wifi_connected)) || (share_only_wifi == false))) {
					GoBackend.Log("share", "can share wifi available or no wifi sharing allowed"); // NON-NLS
					// The charge must be strictly above the stop level; with the default of 100
					// this gate never passes, because the charge never exceeds 100.
					if (battery_charge > minimum_battery_percentage_allowed_to_share_when_not_charging) {
						GoBackend.Log("share", "battery above critical level - can share"); // NON-NLS

						// Charging with share_while_charging set returns true and clears any
						// low-battery cycle.
						if (share_while_charging && charging) {
							GoBackend.Log("share", "is charging and share when charging enabled"); // NON-NLS
							GoBackend.Log("share", "return TRUE"); // NON-NLS
							share = true;

							Utils.resetWaitForInterval();
						} else {
							// Strictly above the always-share level returns true; at or below it,
							// sharing alternates on a timer.
							if (battery_charge > minimum_battery_percentage_required_for_always_share) {
								GoBackend.Log("share", "battery able to share always"); // NON-NLS
								GoBackend.Log("share", "return TRUE"); // NON-NLS
								share = true;

								Utils.resetWaitForInterval();
							} else {
								GoBackend.Log("share", "battery not able to share always"); // NON-NLS
								// First time below the always level: share now and schedule the
								// next flip minutes * 60 seconds ahead.
								if (Utils.next_interval_disable_enable_sharing == -1) {
									GoBackend.Log("share", "battery below share always - run first time"); // NON-NLS
									GoBackend.Log("share", "return TRUE"); // NON-NLS
									share = true;
									Utils.previous_interval_disable_enable_sharing_state = share;

									Utils.next_interval_disable_enable_sharing = (Utils.getTimeUnix()
											+ (minute_delay_to_change_share_state_low_battery * 60));
								} else {
									GoBackend.Log("share", "battery below share always - run next time"); // NON-NLS

									// Once the deadline passes the state flips and a new deadline
									// is set. With a 30-minute interval: t=0 true (deadline 1800
									// s), t=1000 true, t=1800 false (deadline 3600), t=3700 true.
									if (Utils.getTimeUnix() >= Utils.next_interval_disable_enable_sharing) {
										Utils.next_interval_disable_enable_sharing = (Utils.getTimeUnix()
												+ (minute_delay_to_change_share_state_low_battery * 60));
										Utils.previous_interval_disable_enable_sharing_state = Utils.previous_interval_disable_enable_sharing_state == false; // NON-NLS

										GoBackend.Log("share", "we should change state to: " + (Utils.previous_interval_disable_enable_sharing_state ? "TRUE" : "FALSE")); // NON-NLS

										share = Utils.previous_interval_disable_enable_sharing_state;
										GoBackend.Log("share", "return " + (share ? "TRUE" : "FALSE")); // NON-NLS
										// These early returns skip the reset at the end, so a
										// false phase of the cycle keeps its timer instead of
										// restarting at true.
										return share;
									} else {
										GoBackend.Log("share", "still waiting for next state change time left minutes: " // NON-NLS
												+ ((Utils.next_interval_disable_enable_sharing - Utils.getTimeUnix()) / 60));
										share = Utils.previous_interval_disable_enable_sharing_state;

										GoBackend.Log("share", "return " + (share ? "TRUE" : "FALSE")); // NON-NLS
										return share;
									}
								}
							}
						}
					} else {
						GoBackend.Log("share", "battery too low to share"); // NON-NLS
					}
				} else {
					GoBackend.Log("share", "cannot share wifi not available or no wifi sharing not allowed"); // NON-NLS
				}
			} else {
				GoBackend.Log("share", "sharing disabled"); // NON-NLS
			}
		}

		// Every other false outcome clears the cycle, so the next low-battery run starts again
		// with sharing on.
		if (share == false) {
			GoBackend.Log("share", "return FALSE"); // NON-NLS
			Utils.resetWaitForInterval();
		}

		return share;
	}

	/**
	 * Run on main thread
	 *
	 * @param runnable
	 *            Runnable
	 *
	 * @return RunnableArg
	 */
	public static RunnableArg runOnMainThread(final RunnableArg runnable) {
		// On the main thread the runnable runs at once; from any other thread the caller blocks
		// until the main looper has run it, and the same object is returned.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			// The flag guards against wakeups that arrive with no completed run, and against the
			// task finishing before the caller starts waiting.
			final AtomicBoolean done = new AtomicBoolean(false);

			Handler handler = new Handler(Looper.getMainLooper());
			final Runnable task = new Runnable() {
				public void run() {
					runnable.run();
					// Inside the anonymous class, this is task, the same monitor the caller waits
					// on below.
					synchronized (this) {
						done.set(true);
						notify();
					}
				}
			};
			handler.post(task);
			synchronized (task) {
				// An interrupt is logged and the wait continues, so the caller returns only after
				// the runnable has finished; a blocked main thread keeps it waiting.
				while (!done.get()) {
					try {
						task.wait();
					} catch (InterruptedException ex) {
						GoBackend.Log("GoBackend", ex.toString());
					}
				}
			}
		}
		return runnable;
	}

	/**
	 * Set license is accepted
	 * 
	 */
	public static void setLicenseAccepted() {
		// Persists acceptance; isLicenseAccepted reads this key.
		MainApplication.Companion.getDefaultSharedPreferences().putBoolean("com.selbevio.android.action.LICENSE_AGREEMENT", true);
	}

	public static String translateBillingPeriod(String s) {
		// The period is lower-cased into a resource name, so "ABC" looks up
		// "subscription_info_abc"; an unknown name throws.
		return getStringResourceByName("subscription_info_" + s.toLowerCase());
	}

	public static void toast(final Context context, final String msg) {
		// Posting to the main looper lets background threads call this; the toast is shown with
		// the long duration.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        	}
        });
	}

	/** Regular expression for valid IPv4 address */
	private static final String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	/** Regular expression for a full, uncompressed IPv6 address */
	private static final String ipv6Pattern = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";

	/** Matcher used to determine if an address is an IPv4 address. */
	private static Pattern VALID_IPV4_PATTERN = null;

	/** Matcher used to determine if an address is an IPv6 address. */
	private static Pattern VALID_IPV6_PATTERN = null;

	static {
		// The IPv4 pattern accepts four dot-separated numbers from 0 to 255, and the IPv6 pattern
		// only the full eight-group form without "::" compression, in any letter case. If
		// compiling fails, the error is logged and both fields stay null.
		try {
			VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);
			VALID_IPV6_PATTERN = Pattern.compile(ipv6Pattern, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			GoBackend.Log("GoBackend", e.toString());
		}
	}
}
