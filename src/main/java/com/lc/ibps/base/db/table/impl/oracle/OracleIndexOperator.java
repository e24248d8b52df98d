/*
 * Builds and runs Oracle CREATE INDEX and DROP INDEX statements.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.framework.table.model.Index;

/**
 * Oracle 的索引操作。
 */
public class OracleIndexOperator extends BaseIndexOperator {

	@Override
	public String getDbType() {
		return "oracle";
	}

	@Override
	public String createIndexSql(Index index) {
		// For example, type UNIQUE, name IDX_A, table T and columns [A, B] give CREATE UNIQUE
		// INDEX IDX_A ON T(A,B); without a type the statement is CREATE INDEX.
		String indexType = StringUtil.isNotEmpty(index.getIndexType()) ? StringUtil.build(index.getIndexType(), " ") : "";
		return StringUtil.build("CREATE ", indexType, "INDEX ", index.getIndexName(), " ON ", index.getTableName(), "(",
				String.join(",", index.getColumnList()), ")");
	}

	@Override
	public void createIndex(Index index) {
		String sql = createIndexSql(index);
		// The DDL is stored on the index before it runs, so it is recorded even if execution
		// fails.
		index.setIndexDdl(sql);
		execute(sql);
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		// The table name is ignored because Oracle identifies an index by its name alone, so the
		// result is DROP INDEX IDX_A.
		return StringUtil.build("DROP INDEX ", indexName);
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		execute(dropIndexSql(tableName, indexName));
	}
}
