/*
 * Minimal table contract: a settable name and a read-only comment.
 */
package com.lc.ibps.base.framework.table.model;

/**
 * 数据表。
 */
public interface Table {

	String getName();

	void setName(String name);

	String getComment();
}
