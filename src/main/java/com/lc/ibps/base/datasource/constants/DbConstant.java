/*
 * Adjusts a connection validation query for databases whose SELECT needs a FROM clause.
 */
package com.lc.ibps.base.datasource.constants;

import java.util.Arrays;
import java.util.List;

/**
 * 数据库常量。
 */
public class DbConstant {

	/** 查询需要 FROM DUAL 的数据库 */
	private static final List<String> DUAL_DB_TYPES = Arrays.asList("oracle", "oscar", "dm");

	/**
	 * 取得数据库类型适用的连接校验 SQL
	 */
	public static String getValidationQuerySQL(String dbType, String query) {
		// For example, ("oracle", "select 1") gives "select 1 FROM DUAL", while "select 1 from
		// dual" is unchanged. dbType must match the lower-case names exactly.
		if (DUAL_DB_TYPES.contains(dbType) && !query.toLowerCase().contains(" from ")) {
			return query + " FROM DUAL";
		}
		return query;
	}
}
