/*
 * Loads startup data (the user's location, the server location list and key/value startup
 * parameters) from a cached JSON copy in shared preferences or from an HTTP request, and reports
 * the outcome to a callback. run executes doInBackground and onPostExecute on the calling thread:
 * tryLoadLocationList loops, choosing cache or network, until parseResponse succeeds, saves fresh
 * responses, then hands the parameters to the splash binding on the main thread. State lives in
 * static fields shared by every instance and by the static getValueStartup and loadDataFromCache.
 */
package com.selbevio.android.tasks;

import com.selbevio.android.MainApplication;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseActivity;
import com.selbevio.android.data.CountryCityList;
import com.selbevio.android.data.RunnableArg;
import com.selbevio.android.screen.splash.SplashActivity;
import com.selbevio.android.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupDataFetcher implements Runnable {

	/**
	 * Filled from the response's user object by parseResponse and shared statically.
	 */
	public static class UserLocation {
		public String city_name;
		public String country_code;
		public String country_name;
		public String region_name;
		public String ip_address;
	}

	public enum REQUEST_RESULT {
		ERROR, OK
	}

	/**
	 * Cache lifetime in seconds: with a load at t=1000 and now t=1300, the age 300 is at least
	 * 300, so the data is refetched.
	 */
	private static int cache_startup = 300;
	/**
	 * Counts failed non-cache attempts and is reset to 0 after a successful parse.
	 */
	private static int fetch_error_count = 0;
	/**
	 * Once fetch_error_count reaches this value (1), a stale cache is used instead of being
	 * refetched.
	 */
	private static int fetch_error_count_fetch_cache = 1;
	/**
	 * Last response text, which saveLocationListCache writes to preferences.
	 */
	private static String http_response = null;
	public static UserLocation userLocation = new UserLocation();
	public static CountryCityList locationList = new CountryCityList();
	/**
	 * Filled by parseResponse and never cleared there, so old keys remain and later values
	 * overwrite earlier ones.
	 */
	private static Map<String, String> startupParameters = new HashMap<String, String>();
    private BaseActivity activity;
	RunnableArg callWhenDone;
    StartupDataCredentials credentials;

	public StartupDataFetcher()
	{		
		
	}
	
	/**
	 * run needs this constructor, because makeRequest reads credentials and returnResult calls
	 * callWhenDone.
	 */
	public StartupDataFetcher(BaseActivity activity, RunnableArg callWhenDone, StartupDataCredentials credentials)
	{
		this.activity = activity;
		this.callWhenDone = callWhenDone;
        this.credentials = credentials;
    }

	private static String getIPListCache()
	{
		return MainApplication.Companion.getDefaultSharedPreferences().getString("com.selbevio.android.IP_LIST_ID", null);
	}
	
	/**
	 * Returns default_value only when the key was never loaded.
	 */
	public static String getValueStartup(String key, String default_value)
	{
		String retval = startupParameters.get(key);
		if (retval == null) {
			return default_value;
		}
		return retval;
	}
	
	private String makeRequest() {
		String url = "https://" + Utils.getHostAddress() + "/vpn_get_startup_values.php";
		// Username and password are URL-encoded into a form-style string, and the response text
		// goes straight to parseResponse.
		return Utils.httpRequest(url, "username=" + Utils.encodeValue(credentials.getUsername()) + "&password=" + Utils.encodeValue(credentials.getPassword()));
	}

	/**
	 * Fills the static data from preferences without a network call; returns false when nothing is
	 * cached or the cached text fails to parse.
	 */
	public static boolean loadDataFromCache() {
		String json = getIPListCache();
		if (json == null || json.isEmpty())
			return false;
		return parseResponse(json);		
	}

	/**
	 * Needs top-level user, startup and servers objects and all five user strings; a missing one
	 * returns false, and a missing user string can leave userLocation partly updated.
	 */
	public static boolean parseResponse(String json) {		
		if (json == null || json.isEmpty())
		{
			return false;
		}
		try {
			JSONObject root = new JSONObject(json);
			JSONObject user = root.getJSONObject("user");
			JSONObject startup = root.getJSONObject("startup");
			JSONObject servers = root.getJSONObject("servers");
			userLocation.city_name = user.getString("city_name");
			userLocation.country_code = user.getString("country_code");
			userLocation.country_name = user.getString("country_name");
			userLocation.region_name = user.getString("region_name");
			userLocation.ip_address = user.getString("ip_address");
			Iterator<String> keys = servers.keys();            
	        // Only server keys whose value is an array count: {"eu":[a,b],"note":"x"} inserts a
	        // and b and skips note.
	        locationList.clear();
	        int i;
	        boolean has_data = false;
	        while( keys.hasNext() ) {
	            String key = keys.next();	          
	            if (servers.get(key) instanceof JSONArray) {
	            	JSONArray array = servers.getJSONArray(key);   
	        		for(i = 0; i < array.length(); i++){
	        		    JSONObject obj = array.getJSONObject(i);
	        		    String country_code = obj.getString("country_code");
	        		    String country_name = obj.getString("country_name");
	        		    String region_name = obj.getString("region_name");
	        		    String city_name = obj.getString("city_name");
	        		    locationList.insertCountryRegion(country_code, country_name, region_name, city_name);		
	        		    // Success means at least one server entry, so a servers object holding
	        		    // only empty arrays returns false.
	        		    has_data = true;	    
	        		}     	
	            }	            
	        }

	        // An error here is only logged and does not fail the parse; each value is stored
	        // through toString, so numbers become text.
	        try {
				Iterator<String> startup_keys = startup.keys();
				while (startup_keys.hasNext()) {
					String key = startup_keys.next();
					String value = startup.get(key).toString();
					startupParameters.put(key, value);
				}
			} catch (JSONException e) {
				GoBackend.Log("LocationListFetcher", "Json parsing error: " + e.getMessage());
			}

            return has_data;
		} catch (JSONException e) {
			GoBackend.Log("LocationListFetcher", "Json parsing error: " + e.getMessage());
		}

		return false;
	}

	private void returnResult(REQUEST_RESULT result)
	{
		callWhenDone.run(result, locationList);
	}

	private void saveLocationListCache() {
		String dataString = StartupDataFetcher.http_response;
		// Stored in whole seconds to match the age check in tryLoadLocationList.
		long load_time = System.currentTimeMillis() / 1000;		
		MainApplication.Companion.getDefaultSharedPreferences().putString("com.selbevio.android.IP_LIST_ID", dataString);
		MainApplication.Companion.getDefaultSharedPreferences().putLong("com.selbevio.android.IP_LIST_LOAD_TIME__ID", load_time);
		return;
	}

	private void sendStartupDataToService()
	{

		// Missing files count as empty text.
		String license_cached = Utils.getFileData(MainApplication.Companion.getContext(), "license.txt");
		String license_cached_dev = "";
		if (Utils.isDevBuildVariant())
		{
			license_cached_dev = Utils.getFileData(MainApplication.Companion.getContext(), "licensedev.txt");
		}
		if (license_cached == null)
		{
			license_cached = "";
		}
		if (license_cached_dev == null)
		{
			license_cached_dev = "";
		}
		final String license_string;
		// The dev license is spliced in after each banner block of the main license only when both
		// texts are non-empty; otherwise the main text is used unchanged.
		if (!license_cached.isEmpty() && !license_cached_dev.isEmpty())
		{
			String license_s_empty = "************************************************************************************\n" +
					"Selbevio-android license\n" +
					"************************************************************************************";
			String repString = "************************************************************************************" +
					"\nSelbevio-android license" +
					"\n************************************************************************************" +
					license_cached_dev;
			license_string = license_cached.replace(license_s_empty, repString);
		}
		else
		{
			license_string = license_cached;
		}

		// The binding is touched only on the main thread, and the license text is computed
		// beforehand and captured as a final local.
		Utils.runOnMainThread(new RunnableArg() {
			@Override
			public void run()
			{
				GoBackend.logCurrentThread("StartupDataFetcher sendStartupDataToService");
				try {
					if (SplashActivity.binding != null) {
						Iterator<Map.Entry<String, String>> itr = startupParameters.entrySet().iterator();
						while (itr.hasNext()) {
							Map.Entry<String, String> entry = itr.next();
							String name = entry.getKey();
							String value = entry.getValue();
							GoBackend.startupParameters.put(name, value);
						}
						// The license text goes only into GoBackend.startupParameters, not into
						// the map sent through the binding.
						SplashActivity.binding.sendStartupValues(startupParameters);
						GoBackend.startupParameters.put("license_cached", license_string);
					} else {
						// Without a binding nothing is sent, and the exception is only logged.
						throw new Exception("BaseActivity.binding == null");
					}
				} catch (Exception e) {
					GoBackend.Log("splashtop", e.toString());
				}
			}
		});
	}

	/**
	 * Loops until a parse succeeds; each pass chooses cache or network from the cached text, its
	 * load time and the error count.
	 */
	private boolean tryLoadLocationList() {
		// Declared outside the loop, so a pass that throws before assigning reparses the previous
		// pass's response.
		String http_response = null;
		boolean is_from_cache = false;
		boolean result = false;
		while  (true) {
			GoBackend.Log("splashtop_display", "fetch startup data");
			is_from_cache = false;
			String json = getIPListCache();
			long load_time = MainApplication.Companion.getDefaultSharedPreferences().getLong("com.selbevio.android.IP_LIST_LOAD_TIME__ID", 0);
			try {
                // Without the splash binding no request is made, and the pass counts as a
                // non-cache failure.
                if (SplashActivity.binding == null) {
                    throw new Exception("BaseActivity.binding == null");
                }
				// Fetches when there is no cache or no load time, or when the cache is stale and
				// no fetch has failed yet; otherwise the cached text is used, even a stale one
				// after a failed fetch.
				if (json == null || load_time == 0) {
					json = makeRequest();
				} else if (((System.currentTimeMillis() / 1000) - load_time) >= StartupDataFetcher.cache_startup && fetch_error_count < fetch_error_count_fetch_cache) {
					json = makeRequest();
				} else {
					is_from_cache = true;
				}
				http_response = json;
			}
			catch (Exception e)
			{
				GoBackend.Log("GoBackend", e.toString());
			}
			StartupDataFetcher.http_response = http_response;
			locationList.clear();

			if ((result = parseResponse(http_response))) {
				break;
			} else {
				if (is_from_cache == false) {
					fetch_error_count++;
					GoBackend.Log("fetchlist", "fetch error not cache tries: " + String.valueOf(fetch_error_count));
				} else {
					// A cached copy that fails to parse is overwritten by saving a null response
					// with the current time.
					StartupDataFetcher.http_response = null;
					saveLocationListCache();
					GoBackend.Log("fetchlist", "fetch error cache tries: " + String.valueOf(fetch_error_count));
				}
				// wait before the next attempt
				Utils.Sleep(SplashActivity.init_retries_interval_sec * 1000);
				continue;
			}
		}

		if (is_from_cache == false) {
			GoBackend.Log("fetchlist", "fetch ok not cache");
		} else {
			GoBackend.Log("fetchlist", "fetch ok cache");
		}

		// Resetting the counter lets a later run refetch a stale cache again.
		fetch_error_count = 0;

        // Only network responses are saved, which restarts the cache age; a cache hit keeps its
        // original load time.
        if (is_from_cache == false) {
            StartupDataFetcher.http_response = http_response;
            saveLocationListCache();
        }

		if (result) {
			sendStartupDataToService();
		}

		return result;
	}

	/**
	 * Clears the shared list first, so a failed load leaves it empty for the callback.
	 */
	protected Boolean doInBackground() {
		locationList.clear();
		if (!tryLoadLocationList())
		{			
			locationList.clear();
			return false;
		}
		return true;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();	    
	}

	/**
	 * Maps the Boolean onto REQUEST_RESULT; the callback also receives the shared locationList.
	 */
	protected void onPostExecute(Boolean result) {
		REQUEST_RESULT r;
		if (result == false)
			r = REQUEST_RESULT.ERROR;
		else
			r = REQUEST_RESULT.OK;
		returnResult(r);
	}

	/**
	 * Both steps run on the calling thread, which blocks during requests and retry sleeps.
	 */
	@Override
	public void run() {
		this.onPostExecute(this.doInBackground());		
	}
}
