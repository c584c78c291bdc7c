/*
 * Gives one shared CacheFilter per Filter value; computeIfAbsent makes concurrent first requests
 * for a type receive the same instance.
 */
package com.drarano.mwgate.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 过滤缓存工厂,每种过滤类型只有一个缓存
 */
public class CacheFilterFactory {
	private static Map<Filter, CacheFilter> filters = new ConcurrentHashMap<Filter, CacheFilter>();

	public static CacheFilter createFilter(Filter filter) {
		return filters.computeIfAbsent(filter, f -> new CacheFilter());
	}
}
