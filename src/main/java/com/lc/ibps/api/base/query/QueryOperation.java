package com.lc.ibps.api.base.query;

/**
 * 查询字段类型对应的 jdbcType。
 */
public enum QueryOperation {
	/** 日期 */
	D("TIMESTAMP"),
	/** 日期（小于） */
	DL("TIMESTAMP"),
	/** 日期（大于） */
	DG("TIMESTAMP"),
	/** 数字 */
	N("NUMERIC"),
	/** 字符串 */
	S("VARCHAR");

	private final String jdbcType;

	QueryOperation(String jdbcType) {
		this.jdbcType = jdbcType;
	}

	/**
	 * 字段类型对应的操作，未知类型返回 null
	 */
	public static QueryOperation ofNullable(String coltype) {
		for (QueryOperation operation : values()) {
			if (operation.name().equals(coltype)) {
				return operation;
			}
		}
		return null;
	}

	/**
	 * 放在 #{param} 中的 jdbcType 片段
	 */
	public String jdbcType() {
		return ",jdbcType=" + jdbcType;
	}
}
