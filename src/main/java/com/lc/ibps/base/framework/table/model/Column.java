/*
 * Read-only view of a table column as read by table operators and uniqueness validation. The flags
 * are "Y"/"N" strings, while skip is a boolean.
 */
package com.lc.ibps.base.framework.table.model;

/**
 * 表字段。
 */
public interface Column {

	/** 实体属性编码 */
	String getAttrCode();

	/** 字段名 */
	String getName();

	String getTableName();

	String getComment();

	/** 字段类型：varchar、number、int、date、datetime、clob、blob */
	String getColumnType();

	String getDefaultValue();

	/** 日期格式 */
	String getFormat();

	/** 是否可空：Y/N */
	String getIsNull();

	/** 是否主键：Y/N */
	String getIsPk();

	/** 是否外键：Y/N */
	String getIsFk();

	/** 是否在错误信息中跳过 */
	boolean isSkip();
}
