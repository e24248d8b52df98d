/*
 * Serves the "oscar" database by inheriting all view operations from the Oracle view operator and
 * overriding only the type name.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.base.db.table.impl.oracle.OracleViewOperator;

/**
 * Oscar 的视图操作实现，沿用 Oracle 的实现。
 */
public class OscarViewOperator extends OracleViewOperator{

	@Override
	public String getDbType() {
		return "oscar";
	}


}
