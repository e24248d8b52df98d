/*
 * Inherits every table operation from the Oracle table operator and changes only the reported
 * database type to "oscar".
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.base.db.table.impl.oracle.OracleTableOperator;

public class OscarTableOperator extends OracleTableOperator{


    @Override
    public String getDbType() {
        return "oscar";
    }



}
