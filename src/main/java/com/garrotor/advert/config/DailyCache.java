/*
 * Cache entry with a fixed one-day lifetime: 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
package com.garrotor.advert.config;

/**
 * Daily cache.
 */
public class DailyCache extends CacheEntry {
	
	DailyCache(String key) {
		super(key);
     }
	
    @Override
	long getLifetimeMillis() {
        return 86400000L;
    }
}
