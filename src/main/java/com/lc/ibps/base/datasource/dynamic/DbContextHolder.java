/*
 * Per-thread choice of data source alias and database type. setDataSource with a blank alias
 * clears both values. A thread on the default data source then reports the configured db.dbType,
 * or mysql when that property is absent.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 当前线程使用的数据源别名与数据库类型。
 */
public class DbContextHolder {

	private static final ThreadLocal<String> ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<>();

	/**
	 * 当前数据库类型，未设置时为配置的 db.dbType
	 */
	public static String getDbType() {
		String dbType = DB_TYPE.get();
		return StringUtil.isBlank(dbType) ? AppUtil.getProperty("db.dbType", "mysql") : dbType;
	}

	/**
	 * 当前数据源别名，null 为默认数据源
	 */
	public static String getDataSource() {
		return ALIAS.get();
	}

	public static void setDefaultDataSource() {
		// remove, rather than set(null), drops the entries from pooled threads entirely.
		ALIAS.remove();
		DB_TYPE.remove();
	}

	/**
	 * 切换数据源，别名为空时使用默认数据源
	 */
	public static void setDataSource(String alias, String dbType) {
		if (StringUtil.isBlank(alias)) {
			setDefaultDataSource();
			return;
		}
		ALIAS.set(alias);
		DB_TYPE.set(dbType);
	}
}
