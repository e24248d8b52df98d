package com.lc.ibps.base.db.mybatis.dialect;

/**
 * 神州通用方言
 *
 */
public class OscarDialect extends OracleDialect {

}
