/*
 * Returns the current thread's database type from DbContextHolder, falling back to the configured
 * default.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

/**
 * 数据库工具类。
 */
public class DbUtil {

	/**
	 * 当前数据库类型
	 */
	public static String getCurDBtype() {
		return DbContextHolder.getDbType();
	}
}
