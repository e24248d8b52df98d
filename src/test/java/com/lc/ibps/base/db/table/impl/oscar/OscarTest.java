/*
 * Checks, without Spring, that the Oscar table meta and operators report the oscar type and
 * produce Oracle-style column types and index DDL.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.db.table.model.DefaultIndex;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Oscar 数据库支持。
 */
class OscarTest {

	@Test
	void oscarColumnTypes() {
		OscarTableMeta meta = new OscarTableMeta();
		assertEquals("oscar", meta.getDbType());
		assertEquals("VARCHAR2(64)", meta.getColumnType("varchar", 64, 0, 0));
		// Precision 10 with scale 2 becomes NUMBER(12,2); the 12 is 10 plus the scale 2.
		assertEquals("NUMBER(12,2)", meta.getColumnType("number", 0, 10, 2));
		assertEquals("TIMESTAMP(3)", meta.getColumnType("date", 0, 0, 0));
		assertEquals("NUMBER(9)", meta.getColumnType("int", 0, 9, 0));
		assertEquals("CLOB", meta.getColumnType("clob", 0, 0, 0));
		// A blob maps to VARCHAR2(200), not to a binary type.
		assertEquals("VARCHAR2(200)", meta.getColumnType("blob", 0, 0, 0));
	}

	@Test
	void oscarOperatorsInheritOracle() {
		assertEquals("oscar", new OscarTableOperator().getDbType());
		assertEquals("oscar", new OscarViewOperator().getDbType());
		OscarIndexOperator indexOperator = new OscarIndexOperator();
		assertEquals("oscar", indexOperator.getDbType());
		DefaultIndex index = new DefaultIndex();
		index.setTableName("T_USER");
		index.setIndexName("IDX_NAME");
		index.setColumnList(List.of("NAME_", "CODE_"));
		assertEquals("CREATE INDEX IDX_NAME ON T_USER(NAME_,CODE_)", indexOperator.createIndexSql(index));
		// The drop statement names only the index, so the table argument does not appear.
		assertEquals("DROP INDEX IDX_NAME", indexOperator.dropIndexSql("T_USER", "IDX_NAME"));
	}
}
