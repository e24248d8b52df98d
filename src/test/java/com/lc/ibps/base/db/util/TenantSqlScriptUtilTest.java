/*
 * Checks how TenantSqlScriptUtil puts a schema in front of table names in update, create, select
 * with joins, index, insert and alter statements. It also checks that the DDL variant fills a
 * {{schemaName}} placeholder. Rewritten keywords come out uppercase and spacing changes, so
 * results are squashed before comparing. The last test captures standard output while main runs
 * and restores it in a finally block.
 */
package com.lc.ibps.base.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * 租户 schema 的 SQL 改写。
 */
class TenantSqlScriptUtilTest {

	/** 改写会留下多余的空格 */
	private static String squash(String sql) {
		return sql.replaceAll("\\s+", " ");
	}

	@Test
	void schemaBeforeEachTable() {
		// The output has no leading or trailing space, although the input has both.
		assertEquals("UPDATE s1.t_user SET name_ = 'x'", squash(TenantSqlScriptUtil.formatSchema(" UPDATE t_user SET name_ = 'x' ", "s1")));
		assertEquals("CREATE TABLE s1.t_user (id_ int)", squash(TenantSqlScriptUtil.formatSchema("CREATE TABLE t_user (id_ int)", "s1")));
		// Each table after FROM or JOIN gets the prefix, while the names in the ON clauses stay as
		// written.
		assertEquals("select * FROM s1.a LEFT JOIN s1.b on a.id_ = b.id_ INNER JOIN s1.c on c.id_ = a.id_",
				squash(TenantSqlScriptUtil.formatSchema("select * from a left join b on a.id_ = b.id_ inner join c on c.id_ = a.id_", "s1")));
		assertEquals("CREATE UNIQUE INDEX idx_a ON s1.t_user(name_)", squash(TenantSqlScriptUtil.formatSchema("create unique index idx_a on t_user(name_)", "s1")));
		assertEquals("select count(*) FROM s1.t_user", squash(TenantSqlScriptUtil.formatSchemaForDML("select count(*) from t_user", "s1")));
		assertEquals("UPDATE s1.t_demo SET name_ = 'x' WHERE id_ = '1'", squash(TenantSqlScriptUtil.formatSchemaForDML("UPDATE t_demo SET name_ = 'x' WHERE id_ = '1'", "s1")));
		assertEquals("INSERT INTO s1.t_user (id_) values (1)", squash(TenantSqlScriptUtil.formatSchemaForDML("insert into t_user (id_) values (1)", "s1")));
		assertEquals("ALTER TABLE s1.t_user add c int", squash(TenantSqlScriptUtil.formatSchemaForDDL("alter table t_user add c int", "s1")));
		// The DDL variant fills the placeholder and leaves grant and select lowercase.
		assertEquals("grant select on s1.x to u", squash(TenantSqlScriptUtil.formatSchemaForDDL("grant select on {{schemaName}}.x to u", "s1")));
		// A null or blank schema returns the statement unchanged, outer spaces included.
		for (String blank : new String[] { null, " " }) {
			assertEquals(" select * from t ", TenantSqlScriptUtil.formatSchema(" select * from t ", blank));
			assertEquals(" select * from t ", TenantSqlScriptUtil.formatSchemaForDML(" select * from t ", blank));
			assertEquals(" select * from t ", TenantSqlScriptUtil.formatSchemaForDDL(" select * from t ", blank));
		}
	}

	@Test
	void mainPrintsTwoRewrittenStatements() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush ensures all printed text is in the buffer when main returns.
		System.setOut(new PrintStream(printed, true));
		try {
			TenantSqlScriptUtil.main(new String[0]);
		} finally {
			// Restored even if main throws, so later output reaches the console.
			System.setOut(out);
		}
		String text = printed.toString();
		// The captured text is the failure message, so a mismatch shows what was printed.
		assertTrue(text.startsWith("UPDATE ibps_saas_saas_test_tjcszh_ibps_business_provider.T_KFCSZHYWDX001 SET  dff = 'xx'"), text);
		assertTrue(text.contains("CREATE TABLE ibps_saas_saas_test_tjcszh_ibps_business_provider.R_TRANSFORMATION"), text);
	}
}
