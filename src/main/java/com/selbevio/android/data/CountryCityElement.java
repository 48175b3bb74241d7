/*
 * Groups location entries under one country, identified by a short code and a full name. Callers
 * append region and city entries and look one up by region name.
 */
package com.selbevio.android.data;

import com.selbevio.android.tasks.LocationInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class CountryCityElement
        implements Serializable
{
    private String country;
    private String country_full;
    /**
     * Filled through insertRegion, which never checks for duplicates, so several entries can share
     * a region name.
     */
    public List<LocationInfo> locations;

    public CountryCityElement(String country, String country_full)
    {
        this.country = country;
        this.country_full = country_full;
        this.locations = new Vector<>();
    }

    public String getCountryCode()
    {
        return this.country;
    }

    public String getCountryFull()
    {
        return this.country_full;
    }

    /**
     * Linear scan that returns the first entry whose region name equals the argument, or null when
     * none matches or the list is empty.
     */
    public LocationInfo hasRegion(String regionName)
    {
        for (LocationInfo i : this.locations)
        {
            if (i.getRegionName().equals(regionName))
                return i;
        }
        return null;
    }

    /**
     * Appends a new entry built only from regionName and cityName.
     */
    public void insertRegion(String country, String country_full, String regionName, String cityName)
    {
        this.locations.add(new LocationInfo(regionName, cityName));
    }
}
