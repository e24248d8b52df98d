package com.lc.ibps.base.db.table.colmap;

/**
 * @description oscar数据库类型映射
 */
public class OscarColumnMap extends OracleColumnMap {

}
