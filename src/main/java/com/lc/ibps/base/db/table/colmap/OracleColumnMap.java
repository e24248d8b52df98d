package com.lc.ibps.base.db.table.colmap;

/**
 * Oracle 数据库类型映射
 */
public class OracleColumnMap {

}
