/*
 * Describes one query condition: column, parameter name, value and operator, plus its SQL with ?
 * placeholders.
 */
package com.lc.ibps.api.base.query;

import java.io.Serializable;

/**
 * 查询条件。
 */
public interface QueryField extends Serializable {

	String getField();

	String getParam();

	Object getValue();

	QueryOP getCompare();

	/**
	 * 参数以 ? 占位的 SQL 片段
	 */
	String getJdbcSql();
}
