package com.lantator.model.twitter;

/**
 * A place Twitter has trends for (trends/available.json). Sorted by name, as the list shows them.
 */
public class TrendingLocation implements Comparable<TrendingLocation> {

    private long woeid;
    private String name;

    public TrendingLocation(String countryCode, long woeid, long parentid, String country, String name) {
        this.woeid = woeid;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getWoeid() {
        return woeid;
    }

    @Override
    public int compareTo(TrendingLocation another) {
        return name.compareToIgnoreCase(another.name);
    }
}
