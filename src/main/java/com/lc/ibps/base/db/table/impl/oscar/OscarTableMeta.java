/*
 * Maps generic column types to Oracle-style DDL types for the "oscar" database and inherits all
 * other table metadata handling from the Oracle implementation.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableMeta;

public class OscarTableMeta extends OracleTableMeta{

    @Override
    public String getDbType() {
        return "oscar";
    }

    @Override
    protected String getColumnType(String columnType,int charLen, int intLen, int decimalLen) {
        if ("varchar".equals(columnType)) {
            return StringUtil.build("VARCHAR2(", charLen, ')');
        }
        if ("number".equals(columnType)) {
            // Precision is the total digit count: intLen 10 and decimalLen 2 give NUMBER(12,2).
            return StringUtil.build("NUMBER(", intLen + decimalLen, ",", decimalLen, ")");
        }
        if ("date".equals(columnType)) {
            return "TIMESTAMP(3)";
        }
        if ("int".equals(columnType)) {
            return StringUtil.build("NUMBER(", intLen, ")");
        }
        if ("clob".equals(columnType)) {
            return "CLOB";
        }
        // Any other type falls back to VARCHAR2(200), and so does a null type, because each check
        // calls equals on the literal.
        return "VARCHAR2(200)";
    }
}
