/*
 * Takes MySQLIndexOperator through an index lifecycle on one fresh table. It builds the DDL,
 * creates a plain and a unique index, lists and looks them up, rebuilds the first and drops the
 * second. The table has a primary key, so every listing also contains PRIMARY. The bean is first
 * checked to be an AOP proxy, so calls pass through the transaction advice.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MySQL 索引管理，在本机 MariaDB 上执行。
 */
class MySQLIndexOperatorTest extends AppTestBase {

	@Resource
	private MySQLIndexOperator indexOperator;
	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Builds an index description; a null type gives a plain CREATE INDEX.
	 */
	private static Index index(String table, String name, String type, String... columns) {
		Index index = new DefaultIndex();
		index.setTableName(table);
		index.setIndexName(name);
		index.setIndexType(type);
		index.setColumnList(List.of(columns));
		return index;
	}

	@Test
	void createListFindRebuildAndDrop() throws Exception {
		assertTrue(AopUtils.isAopProxy(indexOperator), "runs under the transaction advice");
		String table = "t_idx_" + System.nanoTime();
		jdbcTemplate.execute("create table " + table + " (id_ varchar(64) primary key, name_ varchar(64), code_ varchar(64), type_ varchar(8))");
		Index plain = index(table, "idx_" + table + "_name", null, "name_", "type_");
		// Columns are joined with commas and no spaces.
		assertEquals("CREATE INDEX idx_" + table + "_name ON " + table + "(name_,type_)", indexOperator.createIndexSql(plain));
		indexOperator.createIndex(plain);
		// createIndex stores the generated DDL on the index object it was given.
		assertEquals(indexOperator.createIndexSql(plain), plain.getIndexDdl());
		indexOperator.createIndex(index(table, "uk_" + table + "_code", "UNIQUE", "code_"));

		List<Index> indexes = indexOperator.getIndexsByTable(table);
		// Names are sorted before comparing, which puts PRIMARY first.
		assertEquals(List.of("PRIMARY", "idx_" + table + "_name", "uk_" + table + "_code"), indexes.stream().map(Index::getIndexName).sorted().collect(Collectors.toList()));
		// The unsorted listing also starts with the primary key index.
		assertTrue(indexes.get(0).isPkIndex());
		Index name = indexOperator.getIndex(table, "idx_" + table + "_name");
		assertEquals(List.of("name_", "type_"), name.getColumnList());
		assertFalse(name.isUnique());
		assertFalse(name.isPkIndex());
		// The type read back from the database is BTREE, and a missing comment comes back as an
		// empty string.
		assertEquals("BTREE", name.getIndexType());
		assertEquals("", name.getIndexComment());
		assertTrue(indexOperator.getIndex(table, "uk_" + table + "_code").isUnique());
		// An unknown index name gives null, not an exception.
		assertNull(indexOperator.getIndex(table, "none"));
		// A fuzzy match on the uk_ prefix finds only the unique index.
		assertEquals(List.of("uk_" + table + "_code"), indexOperator.getIndexByFuzzyMatch("uk_" + table).stream().map(Index::getIndexName).collect(Collectors.toList()));

		indexOperator.rebuildIndex(table, "idx_" + table + "_name");
		assertEquals("ALTER TABLE " + table + " drop index uk_" + table + "_code", indexOperator.dropIndexSql(table, "uk_" + table + "_code"));
		indexOperator.dropIndex(table, "uk_" + table + "_code");
		// Two indexes remain: PRIMARY and the rebuilt plain index.
		assertEquals(2, indexOperator.getIndexsByTable(table).size());
	}
}
