/*
 * Immutable holder for a VPN request: a location (country code and region name) plus a login. The
 * constructor order is country, region, username, password, and the fields have getters only.
 */
package com.selbevio.android.tasks;

public class VPNRequestCredentials {

	private String country_code;
	private String region_name;
	private String username;
	private String password;
	
	public VPNRequestCredentials(String country_code, String region_name, 
			String username, String password) {
		this.country_code = country_code;
		this.region_name = region_name;
		this.password = password;
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}

	public String getRegionName() {
		return region_name;
	}

	public String getUsername() {
		return username;
	}
	
	public String getCountryCode() {
		return country_code;
	}
}
