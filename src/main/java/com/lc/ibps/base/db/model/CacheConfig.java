/*
 * Parses one cache region's setting string into a size and an expiry in seconds. Instances are
 * built only by parse, have no setters, and sort by region name.
 */
package com.lc.ibps.base.db.model;

/**
 * 缓存区域配置：caffeine.properties 中的 "大小, 超时时间"（超时单位 s、m、h、d，无单位为秒）。
 */
public class CacheConfig implements Comparable<CacheConfig> {

	private String region;
	private String prefix;
	private long size;
	/** 超时时间（秒） */
	private long expire;

	public static CacheConfig parse(String region, String config) {
		return parse(region, config, null);
	}

	public static CacheConfig parse(String region, String config, String prefix) {
		// For example, "1000, 30m" gives size 1000 and expire 1800, and "500" gives expire 0.
		String[] parts = config.split(",");
		CacheConfig cacheConfig = new CacheConfig();
		cacheConfig.region = region;
		cacheConfig.prefix = prefix;
		cacheConfig.size = Long.parseLong(parts[0].trim());
		// The unit is lower-cased first, so "30M" also means 30 minutes.
		cacheConfig.expire = parts.length > 1 ? parseSeconds(parts[1].trim().toLowerCase()) : 0L;
		return cacheConfig;
	}

	private static long parseSeconds(String expire) {
		char unit = expire.charAt(expire.length() - 1);
		// A trailing digit means the whole string is seconds; for example, "90" gives 90.
		if (Character.isDigit(unit)) {
			return Long.parseLong(expire);
		}
		long value = Long.parseLong(expire.substring(0, expire.length() - 1));
		switch (unit) {
		case 's':
			return value;
		case 'm':
			return value * 60;
		case 'h':
			return value * 60 * 60;
		case 'd':
			// For example, "2d" gives 2 * 86400 = 172800.
			return value * 60 * 60 * 24;
		default:
			// For example, "5w" fails here; a non-number before the unit fails earlier in
			// Long.parseLong.
			throw new IllegalArgumentException("Unknown time unit in cache expire " + expire);
		}
	}

	public String getRegion() {
		return region;
	}

	public String getPrefix() {
		return prefix;
	}

	public long getSize() {
		return size;
	}

	public long getExpire() {
		return expire;
	}

	@Override
	public int compareTo(CacheConfig other) {
		return region.compareTo(other.region);
	}
}
