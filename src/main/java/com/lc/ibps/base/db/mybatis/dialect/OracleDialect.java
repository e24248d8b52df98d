package com.lc.ibps.base.db.mybatis.dialect;

/**
 * Oracle 方言
 */
public class OracleDialect {

}
