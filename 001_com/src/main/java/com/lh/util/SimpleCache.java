package com.lh.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps up to maxSize entries keyed by the caller's key; when an add would exceed maxSize, the
 * least-hit entries are evicted first. All map access locks on the map itself.
 */
public class SimpleCache {

	public static class CacheItem {
		private int counter;

		private Object item;

		private Object key;

		public CacheItem(Object key, Object item) {
			this.key = key;
			this.item = item;
			this.counter = 0;
		}

		public void incrementCounter() {

			counter++;

		}

		public void resetCounter() {

			counter = 0;

		}

		public int getCounter() {
			return counter;
		}

		public Object getItem() {
			return item;
		}

		public void updateItem(Object anItem) {
			item = anItem;
		}

		public Object getKey() {
			return key;
		}
	}

	private static class CacheComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			int i1 = ((CacheItem) obj1).getCounter();
			int i2 = ((CacheItem) obj2).getCounter();
			// Ascending by hit count, so the least used items sort first and are the ones cropped.
			return i1 - i2;
		}
	}

	private Map cache = new HashMap();

	private Comparator comparator;

	private int maxSize;

	private int cropScale;

	// Fixes the maximum number of items allowed in the cache, and the number of items removed by each cropping operation.
	public SimpleCache(int maxSize, int cropScale) {
		this.maxSize = maxSize < 0 ? 20 : maxSize;
		// The check uses the raw maxSize argument, not the defaulted field; with maxSize 10 and
		// cropScale 15 the crop size becomes 5.
		this.cropScale = (cropScale < 0 || cropScale >= maxSize) ? maxSize / 2
				: cropScale;
		this.maxSize = maxSize;
		this.comparator = new CacheComparator();
	}

	// Adds an object to cache.
	public void add(Object key, Object item) {

		synchronized (cache) {
			// Cropping happens before the lookup, so a full cache is cropped even when the key
			// already exists and no entry would be added.
			if ((cache.size() + 1) > this.maxSize) {
				cropBy(cropScale);
			}

			Object res = cache.get(key);

			// Re-adding an existing key replaces its value and counts as a hit, keeping it from
			// eviction.
			if (res != null) {
				CacheItem itm = (CacheItem) res;
				itm.updateItem(item);
				itm.incrementCounter();
			} else {
				cache.put(key, new CacheItem(key, item));
			}

		} // end synchronized

	}

	// Removes an object from cache.
	public void remove(Object key) {
		synchronized (cache) {
			cache.remove(key);
		}
	}

	/*
	 * Crops the cache by removing the number of less used elements specified by
	 * <code>items</code> On completion, all other elements will have their
	 * hit counts reset.
	 */
	public void cropBy(int items) {
		synchronized (cache) {
			// make sure the number is in range
			int n = (items < 0) ? 0 : ((items > cache.size()) ? cache.size()
					: items);

			// list the items sorted by counter
			List cachedItems = new ArrayList(cache.values());
			Collections.sort(cachedItems, comparator);

			// remove first n items.
			for (int i = 0; i < n; i++) {
				CacheItem item = (CacheItem) cachedItems.get(i);
				cache.remove(item.getKey());
			}

			// reset all items.
			Iterator it = cache.values().iterator();
			while (it.hasNext()) {
				CacheItem item = (CacheItem) it.next();
				item.resetCounter();
			}
		}
	}

	// Returns the size of the cache.
	public int getSize() {
		synchronized (cache) {
			return cache.size();
		}
	}

	// @return the (shallow clone) of the list of cached items.
	public List getCachedItems() {
		synchronized (cache) {
			// A new list each call, so callers may iterate it without holding the lock; the
			// CacheItem objects themselves are shared.
			return new ArrayList(cache.values());
		}
	}

	// @return an object from cache if one exists with the given key, gets
	// its hit count incremented.
	public Object get(Object key) {
		Object value = null;

		synchronized (cache) {
			if (cache.containsKey(key)) {
				CacheItem anItem = (CacheItem) cache.get(key);
				anItem.incrementCounter();
				value = anItem.getItem();
			}
		}
		return value;
	}

	// Clears the cache.
	public void resetCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

}
