/*
 * Routes each connection request to the data source whose alias DbContextHolder holds for the
 * current thread, and uses the default data source when no alias is set. Aliases are added at
 * runtime into one concurrent map, and the overridden lookup reads that map on every call.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 按 DbContextHolder 中的别名路由的数据源，未设置别名时使用默认数据源。
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	private final Map<Object, Object> targets = new ConcurrentHashMap<>();

	public DynamicDataSource(DataSource defaultDataSource) {
		setDefaultTargetDataSource(defaultDataSource);
		setTargetDataSources(targets);
		// afterPropertiesSet resolves the default data source here; without it,
		// getResolvedDefaultDataSource would return null on the no-alias path.
		afterPropertiesSet();
	}

	/**
	 * 注册别名对应的数据源（查找直接读并发安全的 targets，注册时不重建已解析的数据源表）
	 */
	public void addDataSource(String alias, DataSource dataSource) {
		targets.put(alias, dataSource);
	}

	/**
	 * 取得别名对应的数据源
	 */
	public DataSource getDataSource(String alias) {
		DataSource dataSource = (DataSource) targets.get(alias);
		if (dataSource == null) {
			// An alias that was never registered fails at once instead of quietly falling back to
			// the default.
			throw new IllegalStateException("Cannot find datasource of alias " + alias);
		}
		return dataSource;
	}

	@Override
	protected Object determineCurrentLookupKey() {
		return DbContextHolder.getDataSource();
	}

	@Override
	protected DataSource determineTargetDataSource() {
		Object alias = determineCurrentLookupKey();
		// Example: with no alias in the holder the default is returned; alias "ds1" returns what
		// addDataSource registered for "ds1", or throws if nothing was registered.
		return alias == null ? getResolvedDefaultDataSource() : getDataSource(alias.toString());
	}
}
