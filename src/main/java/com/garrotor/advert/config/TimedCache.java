/*
 * Cache entry whose lifetime is a "duration" value read from its config string after the base
 * class has applied that config. Equality and hash add the duration to the base class's, so
 * entries the base deems equal still differ when their durations do.
 */
package com.garrotor.advert.config;

/**
 * Timed cache.
 * 
 */
public class TimedCache extends CacheEntry {
	
    private long duration;
    
    TimedCache(String key) {
    	super(key);
    }
    
	@Override
	void applyConfig(String config) {
		super.applyConfig(config);
		
		// duration
		this.duration = ValueParser.getDurationInMinutes(config, "duration", 300000L);
	}

    @Override
	long getLifetimeMillis() {
        // The configured duration; 5 minutes (5 × 60 × 1000 ms) when the config gives none.
        return duration;
    }
    
    public long getDuration() {
        return duration;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		TimedCache that = (TimedCache) o;

		return duration == that.duration;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the 64-bit duration into an int by XOR of its high and low halves, as
		// Long.hashCode does.
		result = 31 * result + (int) (duration ^ (duration >>> 32));
		return result;
	}
}
