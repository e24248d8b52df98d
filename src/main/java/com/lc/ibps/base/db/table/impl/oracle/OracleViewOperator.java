/*
 * Marks view operations as Oracle by returning "oracle" from the inherited database-type hook.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.db.table.base.BaseDbType;

/**
 * Oracle 的视图操作。
 */
public class OracleViewOperator extends BaseDbType {

	@Override
	public String getDbType() {
		return "oracle";
	}
}
