/*
 * Keeps process-wide named maps from string to long and creates each map on its first request, so
 * every caller using the same name shares one instance.
 */
package com.lc.ibps.base.framework.validation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 进程内的具名并发集合管理。
 */
@Component
public class ConcurrentCollectionManager implements IConcurrentCollectionManager {

	private final Map<String, Map<String, Long>> maps = new ConcurrentHashMap<>();

	@Override
	public Map<String, Long> getMap(String mapName) {
		// computeIfAbsent on a ConcurrentHashMap creates the map atomically, so concurrent first
		// calls for one name still get the same map.
		return maps.computeIfAbsent(mapName, name -> new ConcurrentHashMap<>());
	}
}
