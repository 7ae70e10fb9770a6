package com.galrivio.ap.commons.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * LRUCache Based on configurable map-size limit
 */
public class LRUCache {
	private LRUCache() {

	}

	/**
	 * Returns a synchronized, access-ordered LinkedHashMap that evicts its
	 * least recently used entry once it grows beyond maxSize.
	 * 
	 * @param maxSize
	 *            size/memory-limit for the map's size
	 * @return Synchronized LRU (Least Recently Used) LinkedHashMap
	 */
	public static <K, V> Map<K, V> create(final int maxSize) {
		// Access order (true) moves an entry to the end on every get or put, so eviction drops the
		// least recently used one. Initial capacity is only a hint, capped at 100: maxSize 30
		// gives 50, maxSize 600 gives 100.
		return Collections.synchronizedMap(new LinkedHashMap<K, V>(Math.min(maxSize * 5 / 3, 100), 1f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected synchronized boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Checked after each insert, so size never stays above maxSize; maxSize 0 keeps
				// the map empty.
				return size() > maxSize;
			}

		});
	}

	/// Synchronized set that drops its oldest inserted element once it grows beyond maxSize
	public static <T> Set<T> lruHashSet(final int maxSize) {
		// Insertion-ordered, so re-adding an existing element does not refresh its position,
		// unlike create().
		return Collections.newSetFromMap(Collections.synchronizedMap(new LinkedHashMap<T, Boolean>() {
			private static final long serialVersionUID = -220001648983160713L;

			@Override
			protected synchronized boolean removeEldestEntry(Map.Entry<T, Boolean> eldest) {
				return size() > maxSize;
			}
		}));
	}
}
