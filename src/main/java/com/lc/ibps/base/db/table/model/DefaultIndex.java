/*
 * Plain mutable bean implementing Index. Each setter stores its value as given, with no checks,
 * and each getter returns it unchanged. It carries what an index operator needs to build or drop
 * an index, optionally with the DDL text already attached.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Index;

import java.util.List;

/**
 * 索引的默认实现。
 */
public class DefaultIndex implements Index {
	private String tableName;
	private String indexName;
	private String indexType;
	private String indexComment;
	/**
	 * The list reference is stored and returned as is, so changes made through either side are
	 * shared.
	 */
	private List<String> columnList;
	private boolean unique;
	private boolean pkIndex;
	/**
	 * Null until a caller sets it.
	 */
	private String indexDdl;

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	@Override
	public String getIndexType() {
		return indexType;
	}

	@Override
	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	@Override
	public String getIndexComment() {
		return indexComment;
	}

	@Override
	public void setIndexComment(String indexComment) {
		this.indexComment = indexComment;
	}

	@Override
	public List<String> getColumnList() {
		return columnList;
	}

	@Override
	public void setColumnList(List<String> columnList) {
		this.columnList = columnList;
	}

	@Override
	public boolean isUnique() {
		return unique;
	}

	@Override
	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	@Override
	public boolean isPkIndex() {
		return pkIndex;
	}

	@Override
	public void setPkIndex(boolean pkIndex) {
		this.pkIndex = pkIndex;
	}

	@Override
	public String getIndexDdl() {
		return indexDdl;
	}

	@Override
	public void setIndexDdl(String indexDdl) {
		this.indexDdl = indexDdl;
	}
}
