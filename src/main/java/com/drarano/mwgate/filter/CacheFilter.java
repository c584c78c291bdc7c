/*
 * Thread-safe string-keyed cache on a ConcurrentHashMap; a null key, or a null value in put,
 * throws NullPointerException instead of being stored.
 */
package com.drarano.mwgate.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 过滤缓存
 */
public class CacheFilter {
	private Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public void put(String key, Object value) {
		cache.put(key, value);
	}

	/**
	 * @return 缓存的值,不存在返回null
	 */
	public Object get(String key) {
		return cache.get(key);
	}

	public void invalidate(String key) {
		cache.remove(key);
	}
}
