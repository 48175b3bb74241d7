/*
 * Serializable, immutable pair of region and city names, read through two getters; the constructor
 * takes the region first, then the city.
 */
package com.selbevio.android.tasks;

import java.io.Serializable;

public class LocationInfo  implements Serializable {
	
	private String region_name;
	private String city_name;	
	
	public LocationInfo(String region_name, String city_name) {
		this.region_name = region_name;
		this.city_name = city_name;
	}
	
	public String getCityName() {
		return city_name;
	}
	
	public String getRegionName() {
		return region_name;
	}
}
