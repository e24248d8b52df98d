/*
 * Mutable bean describing one table column. The entity attribute code, name and comment come only
 * from the three-argument constructor, and every other property comes from a setter. The flags are
 * "Y"/"N" strings that default to nullable, not a primary key and not a foreign key.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;

/**
 * 表字段的默认实现。
 */
public class DefaultColumn implements Column {
	private String attrCode;
	private String name;
	private String tableName;
	private String comment;
	private String columnType;
	private String defaultValue;
	private String format;
	/**
	 * The defaults make an unset column read as an ordinary nullable column.
	 */
	private String isNull = "Y";
	private String isPk = "N";
	private String isFk = "N";
	/**
	 * When true, this column is left out of uniqueness error messages. It is false by default.
	 */
	private boolean skip;

	/**
	 * Leaves the attribute code, name and comment null, and they have no setters.
	 */
	public DefaultColumn() {
	}

	/**
	 * @param attrCode 实体属性编码
	 * @param name 字段名
	 * @param comment 字段注释
	 */
	public DefaultColumn(String attrCode, String name, String comment) {
		this.attrCode = attrCode;
		this.name = name;
		this.comment = comment;
	}

	@Override
	public String getAttrCode() {
		return attrCode;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getIsNull() {
		return isNull;
	}

	public void setIsNull(String isNull) {
		this.isNull = isNull;
	}

	@Override
	public String getIsPk() {
		return isPk;
	}

	public void setIsPk(String isPk) {
		this.isPk = isPk;
	}

	@Override
	public String getIsFk() {
		return isFk;
	}

	public void setIsFk(String isFk) {
		this.isFk = isFk;
	}

	@Override
	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}
}
