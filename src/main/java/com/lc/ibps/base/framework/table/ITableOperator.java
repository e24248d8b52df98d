/*
 * Table structure operations: exposes table metadata and adds or changes columns in batches on a
 * named table, throwing SQLException on database failure.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Column;

import java.sql.SQLException;
import java.util.List;

/**
 * 数据库表结构的操作。
 */
public interface ITableOperator {

	ITableMeta getTableMeta();

	void addColumnBatch(String tableName, List<Column> columns) throws SQLException;

	void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException;
}
