/*
 * Maps the platform's column types to Oracle column definitions.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.base.framework.table.ITableMeta;

/**
 * Oracle 的表元数据。
 */
public class OracleTableMeta extends BaseDbType implements ITableMeta {

	@Override
	public String getDbType() {
		return "oracle";
	}

	/**
	 * 字段类型对应的 Oracle 类型
	 */
	protected String getColumnType(String columnType, int charLen, int intLen, int decimalLen) {
		// String.valueOf turns a null type into "null", which falls to the default instead of
		// failing in the switch. Matching is case-sensitive.
		switch (String.valueOf(columnType)) {
		case "varchar":
			return StringUtil.build("VARCHAR2(", charLen, ')');
		case "number":
			// Precision is the sum of both lengths; for example, intLen 10 and decimalLen 2 give
			// NUMBER(12,2).
			return StringUtil.build("NUMBER(", intLen + decimalLen, ",", decimalLen, ")");
		case "date":
			return "DATE";
		case "int":
			return StringUtil.build("NUMBER(", intLen, ")");
		case "clob":
			return "CLOB";
		default:
			return "VARCHAR2(50)";
		}
	}
}
