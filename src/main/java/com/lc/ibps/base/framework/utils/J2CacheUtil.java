/*
 * Loads the J2Cache configuration lazily and clears cache regions through the CacheChannel bean.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.util.CaffeineUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.J2CacheConfig;

/**
 * J2Cache 工具类：配置取自 j2cache.properties，缓存通道为容器中的 CacheChannel。
 */
public class J2CacheUtil {

	private static J2CacheConfig config;

	/**
	 * Synchronized so that concurrent first calls load the file once. A failed load is rethrown
	 * unchecked and leaves config null, so the next call tries again.
	 */
	public static synchronized J2CacheConfig getJ2CacheConfig() {
		if (config == null) {
			try {
				config = J2CacheConfig.initFromConfig("/j2cache.properties");
			} catch (IOException e) {
				throw new IllegalStateException("Failed to load j2cache.properties", e);
			}
		}
		return config;
	}

	/**
	 * 是否启用了一级缓存
	 */
	public static boolean isCaching() {
		// An L1 provider named "none", in any letter case, means no first-level cache; any other
		// name counts as caching.
		return !"none".equalsIgnoreCase(getJ2CacheConfig().getL1CacheName());
	}

	/**
	 * 清空所有缓存区域：本进程用过的区域与 caffeine.properties 中配置的区域
	 */
	public static void flushAll() {
		CacheChannel channel = AppUtil.getBean(CacheChannel.class);
		// Copied into a HashSet so configured regions can be added and a region named twice is
		// cleared once.
		Set<String> regions = channel.regions().stream().map(CacheChannel.Region::getName).collect(Collectors.toCollection(HashSet::new));
		// Adds the regions configured for Caffeine, so regions not yet used in this process are
		// cleared too.
		CaffeineUtil.load().forEach(config -> regions.add(config.getRegion()));
		regions.forEach(channel::clear);
	}

	/**
	 * 清空缓存区域
	 */
	public static void flush(String region) {
		AppUtil.getBean(CacheChannel.class).clear(region);
	}
}
