package com.lc.ibps.base.framework.table;

/**
 * 数据库表的元数据。
 */
public interface ITableMeta {

}
