/*
 * Logical connector that DefaultFieldLogic places, padded with spaces, between clause SQL.
 */
package com.lc.ibps.api.base.query;

/**
 * 查询条件之间的关系。
 */
public enum FieldRelation {
	AND("AND"), OR("OR");

	private final String value;

	FieldRelation(String value) {
		this.value = value;
	}

	/**
	 * SQL 关键字
	 */
	public String value() {
		return value;
	}
}
