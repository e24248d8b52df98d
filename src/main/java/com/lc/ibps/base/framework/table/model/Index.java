/*
 * Mutable description of a table index, with a getter and setter for each property. IIndexOperator
 * turns it into create SQL, and DefaultIndex stores each value as given.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * 表索引。
 */
public interface Index {

	String getTableName();

	void setTableName(String tableName);

	String getIndexName();

	void setIndexName(String indexName);

	String getIndexType();

	void setIndexType(String indexType);

	String getIndexComment();

	void setIndexComment(String indexComment);

	List<String> getColumnList();

	void setColumnList(List<String> columnList);

	boolean isUnique();

	void setUnique(boolean unique);

	boolean isPkIndex();

	void setPkIndex(boolean pkIndex);

	String getIndexDdl();

	void setIndexDdl(String indexDdl);
}
