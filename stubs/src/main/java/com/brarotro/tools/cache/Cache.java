// Stand-in for the maker's caches (com.brarotro.tools.cache): named in-memory LRU caches and the speed switches.
package com.brarotro.tools.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cache {

	/** Most entries a cache keeps; set from the config's max-items-in-cache. */
	public static int CACHED_TRADES = 1000;

	private static final List<Cache> caches = new ArrayList<Cache>();
	private static boolean transitionHandlerOptimizationEnabled = true;
	private static boolean activityItemLockOptimizationEnabled = true;

	private final Map<Object, Object> entries;

	private Cache(final int maxItems) {
		entries = Collections.synchronizedMap(new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxItems;
			}
		});
		synchronized (caches) {
			caches.add(this);
		}
	}

	public Object get(Object key) {
		return entries.get(key);
	}

	public void put(Object key, Object value) {
		entries.put(key, value);
	}

	public void remove(Object key) {
		entries.remove(key);
	}

	/** Drops what every cache holds, so that values are read afresh (on a config reload). */
	public static void disableCaches() {
		synchronized (caches) {
			for (Cache c : caches)
				c.entries.clear();
		}
	}

	/** High performance is the database cache plus the two workflow optimizations. */
	public static void setHighPerformanceEnabled(boolean enabled) {
		DBInterface.setCacheEnabled(enabled);
		transitionHandlerOptimizationEnabled = enabled;
		activityItemLockOptimizationEnabled = enabled;
	}

	public static void setTransitionHandlerOptimizationEnabled(boolean enabled) {
		transitionHandlerOptimizationEnabled = enabled;
	}

	public static void setActivityItemLockOptimizationEnabled(boolean enabled) {
		activityItemLockOptimizationEnabled = enabled;
	}

	public static class CacheHandle {
		private final Cache cache;

		/** name and perTrade describe the cache for its owner; maxItems bounds it. */
		public CacheHandle(String name, boolean perTrade, int maxItems) {
			cache = new Cache(maxItems);
		}

		public Cache getCache() {
			return cache;
		}
	}
}
