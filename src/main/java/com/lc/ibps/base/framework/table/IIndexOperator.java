/*
 * Index operations, each available as SQL text or as direct execution that may throw SQLException.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Index;

import java.sql.SQLException;

/**
 * 索引操作。
 */
public interface IIndexOperator {

	String createIndexSql(Index index);

	void createIndex(Index index) throws SQLException;

	String dropIndexSql(String tableName, String indexName);

	void dropIndex(String tableName, String indexName) throws SQLException;
}
