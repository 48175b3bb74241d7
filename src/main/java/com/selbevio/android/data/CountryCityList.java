/*
 * Holds a serializable list of per-country elements, stamped with its creation time in seconds.
 * insertCountryRegion finds or creates the element for a country code and appends the region to
 * it, so a code appears at most once when entries are added that way. The hasCountry and
 * hasCountryFull lookups return the first match or null.
 */
package com.selbevio.android.data;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class CountryCityList implements Serializable {
    public List<CountryCityElement> countryCityList;
    private long unixTime;

    public CountryCityList() {
        this.countryCityList = new Vector<CountryCityElement>();
        // Integer division drops milliseconds, so 12345 ms becomes 12. clear() empties the list
        // but keeps this stamp.
        this.unixTime = System.currentTimeMillis() / 1000L;
    }

    public void clear() {
        this.countryCityList.clear();
    }

    /**
     * Compares the short code only. The first match wins.
     */
    public CountryCityElement hasCountry(String country) {
        for (CountryCityElement i : this.countryCityList) {
            if (i.getCountryCode().equals(country))
                return i;
        }
        return null;
    }

    /**
     * Same scan as hasCountry, but it compares the full name.
     */
    public CountryCityElement hasCountryFull(String country_full) {
        for (CountryCityElement i : this.countryCityList) {
            if (i.getCountryFull().equals(country_full))
                return i;
        }
        return null;
    }

    /**
     * The lookup is by code only. If an element already exists under a different full name, the
     * country_full passed here is not stored. A new element is added to the list only after its
     * first region is in place.
     */
    public void insertCountryRegion(String country, String country_full, String regionName, String cityName) {
        boolean toInsert = false;
        CountryCityElement element = this.hasCountry(country);

        if (element == null) {
            toInsert = true;
            element = new CountryCityElement(country, country_full);
        }

        element.insertRegion(country, country_full, regionName, cityName);

        if (toInsert) {
            countryCityList.add(element);
        }
    }

    public boolean isEmpty() {
        return countryCityList.isEmpty();
    }
}
