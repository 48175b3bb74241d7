/*
 * Holds one VPN connection result (certificate URL, login, hostname, location names and two config
 * strings) and carries it between components as a Parcelable or Serializable. The eight-argument
 * constructor leaves config and config2 null until their setters fill them, while the copy
 * constructor and parceling cover all ten fields. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package com.selbevio.android.tasks;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class VPNRequestResult implements Parcelable, Serializable  {

	private String certificate_url;
	private String username;
	private String password;
	private String hostname;
	private String country_code;
	private String country_name;
	private String city_name;
	private String region_name;
	private String config;
	private String config2;

	/**
	 * config and config2 start null here; set them with setConfig and setConfig2.
	 */
	public VPNRequestResult(String certificate_url, String username, String password, String hostname, String country_code, String country_name, String city_name, String region_name) {
		this.certificate_url = certificate_url;
		this.username = username;
		this.password = password;
		this.hostname = hostname;
		this.country_code = country_code;
		this.country_name = country_name;
		this.city_name = city_name;
		this.region_name = region_name;
	}

	/**
	 * Copies all ten fields; Strings are immutable, so later setters on either object do not
	 * affect the other.
	 */
	public VPNRequestResult(VPNRequestResult other)
	{
		certificate_url = other.certificate_url;
		username = other.username;
		password = other.password;
		hostname = other.hostname;
		country_code = other.country_code;
		country_name = other.country_name;
		city_name = other.city_name;
		region_name = other.region_name;
		config = other.config;
		config2 = other.config2;
	}

	/**
	 * Reads the ten strings in exactly the order writeToParcel writes them, so a new field must be
	 * added at the same position in both.
	 */
	private VPNRequestResult(Parcel in) {
		certificate_url = in.readString();
		username = in.readString();
		password = in.readString();
		hostname = in.readString();
		country_code = in.readString();
		country_name = in.readString();
		city_name = in.readString();
		region_name = in.readString();
		config = in.readString();
		config2 = in.readString();
	}

	/**
	 * Parcelable requires this to rebuild instances on the receiving side; newArray only allocates
	 * an array of nulls.
	 */
	public static final Creator<VPNRequestResult> CREATOR = new Creator<VPNRequestResult>() {
		@Override
		public VPNRequestResult createFromParcel(Parcel in) {
			return new VPNRequestResult(in);
		}

		@Override
		public VPNRequestResult[] newArray(int size) {
			return new VPNRequestResult[size];
		}
	};

	public String getPassword() {
		return password;
	}

	public String getCertificateUrl() {
		return certificate_url;
	}

	public String getUsername() {
		return username;
	}

	public String getHostname() {
		return hostname;
	}
	
	public String getCountryCode() {
		return country_code;
	}
	
	public String getCountryName() {
		return country_name;
	}
	
	public String getCityName() {
		return city_name;
	}
	
	public String getRegionName() {
		return region_name;
	}

	public String getConfig() {
		return config;
	}

	public String getConfig2() {
		return config2;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCertificateUrl(String certificate_url) {
		this.certificate_url = certificate_url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setCountryCode(String country_code) {
		this.country_code = country_code;
	}

	public void setCountryName(String country_name) {
		this.country_name = country_name;
	}

	public void setCityName(String city_name) {
		this.city_name = city_name;
	}

	public void setRegionName(String region_name) {
		this.region_name = region_name;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setConfig2(String config2) {
		this.config2 = config2;
	}

	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A null field is written as null and read back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(certificate_url);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(hostname);
		dest.writeString(country_code);
		dest.writeString(country_name);
		dest.writeString(city_name);
		dest.writeString(region_name);
		dest.writeString(config);
		dest.writeString(config2);
	}
}
