/*
 * Reuses the Oracle index operator unchanged and reports "oscar" as its database type.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;

public class OscarIndexOperator extends OracleIndexOperator{

    @Override
    public String getDbType() {
        return "oscar";
    }
}
