/*
 * Holds a cache view result: the configured cache regions, plus a map from enabled loader bean
 * names to region names. Both are set by the caller and returned as given.
 */
package com.lc.ibps.base.ext.j2cache;

import com.lc.ibps.base.db.model.CacheConfig;

import java.util.List;
import java.util.Map;

/**
 * 缓存查看结果：缓存区域配置与启用的缓存加载器（bean 名称 → 区域名称）。
 */
public class J2CacheModel {

	private List<CacheConfig> caches;
	private Map<String, String> initCaches;

	public List<CacheConfig> getCaches() {
		return caches;
	}

	public void setCaches(List<CacheConfig> caches) {
		this.caches = caches;
	}

	public Map<String, String> getInitCaches() {
		return initCaches;
	}

	public void setInitCaches(Map<String, String> initCaches) {
		this.initCaches = initCaches;
	}
}
