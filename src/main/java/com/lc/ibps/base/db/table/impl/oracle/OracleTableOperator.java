/*
 * Supplies the "oracle" database type to the table operations inherited from BaseTableOperator.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.db.table.base.BaseTableOperator;

/**
 * Oracle 的表操作。
 */
public class OracleTableOperator extends BaseTableOperator {

	@Override
	public String getDbType() {
		return "oracle";
	}
}
