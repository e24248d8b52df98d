/*
 * Runs DemoTableOperator against the local database. The tests cover default-value DDL fragments,
 * index creation and removal, paged batch updates, concurrent data source registration, and
 * routing of statements by tenant to a schema or a data source alias. Tenant rows are written
 * straight into the platform tenant tables with JdbcTemplate. The current tenant id is cleared
 * after each test so it cannot leak into the next one.
 */
package com.lc.ibps.base.db.table.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.demo.DemoTableOperator;

import java.util.List;
import java.util.stream.IntStream;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * 表结构操作，在本机 MariaDB 上执行。
 */
class BaseTableOperatorTest extends AppTestBase {

	@Resource
	private DemoTableOperator operator;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private DynamicDataSource dynamicDataSource;
	@Resource
	private IDataSourceDefService dataSourceDefService;

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own table name.
	 */
	private final String table = "t_bto_" + System.nanoTime();

	@AfterEach
	void clearTenant() {
		TenantContext.clear();
	}

	/**
	 * Builds a column from a type, a default value and a Y/N nullability flag.
	 */
	private static DefaultColumn column(String type, String defaultValue, String isNull) {
		DefaultColumn column = new DefaultColumn("c", "c_", "列");
		column.setColumnType(type);
		column.setDefaultValue(defaultValue);
		column.setIsNull(isNull);
		return column;
	}

	/**
	 * Uses a DemoTableOperator created outside Spring, so only the generated text is checked and
	 * nothing is executed.
	 */
	private static String ddl(DefaultColumn column) {
		StringBuilder sql = new StringBuilder();
		new DemoTableOperator().setDefaultValue(column, sql);
		return sql.toString();
	}

	/**
	 * Counts matching rows in information_schema to show which schema a statement created its
	 * table in.
	 */
	private int tables(String schema, String name) {
		return jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = ? and table_name = ?", Integer.class, schema, name);
	}

	@Test
	void defaultValueByColumnType() {
		// Number and int defaults are written bare, date and varchar defaults are quoted, Y maps
		// to NULL and N to NOT NULL. The varchar case leaves two spaces before NULL.
		assertEquals(" DEFAULT 5 NULL ", ddl(column("number", "5", "Y")));
		assertEquals(" DEFAULT 7 NOT NULL ", ddl(column("int", "7", "N")));
		assertEquals(" DEFAULT '2024-01-01' NOT NULL ", ddl(column("date", "2024-01-01", "N")));
		assertEquals(" DEFAULT 'x'  NULL ", ddl(column("varchar", "x", "Y")));
		// An empty default writes no DEFAULT clause, and neither does a primary key or a clob with
		// a null default.
		assertEquals(" NULL ", ddl(column("varchar", "", "Y")));
		DefaultColumn key = column("varchar", null, "N");
		key.setIsPk("Y");
		assertEquals(" NOT NULL ", ddl(key));
		assertEquals(" NOT NULL ", ddl(column("clob", null, "N")));
		// A one-space default on varchar is refused with ERROR_SQL_FIELD_NOT_DEFAULT rather than
		// written as a quoted space.
		BaseException e = assertThrows(BaseException.class, () -> ddl(column("varchar", " ", "N")));
		assertEquals(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getCode(), e.getState());
	}

	@Test
	void indexThroughTheIndexOperator() throws Exception {
		operator.execute("create table " + table + " (id_ varchar(64) primary key, name_ varchar(64))");
		DefaultColumn column = new DefaultColumn("name", "name_", "名称");
		column.setTableName(table);
		operator.createIndex(column);
		String sql = "select count(*) from information_schema.statistics where table_schema = database() and table_name = ? and index_name = ?";
		// The expected index name is idx_ plus the table plus the column name.
		assertEquals(1, jdbcTemplate.queryForObject(sql, Integer.class, table, "idx_" + table + "_name_"));
		operator.dropIndex(column);
		assertEquals(0, jdbcTemplate.queryForObject(sql, Integer.class, table, "idx_" + table + "_name_"));
	}

	@Test
	void executeQueryAndBatchUpdateInPages() {
		// With a batch size of 3, the five statements run in pages of three and two.
		setProperty("business.table.batch.update.size", 3);
		operator.batchUpdate(List.of("insert into " + table + " values (1)", "create table " + table + " (id_ int)", "insert into " + table + " values (2)",
				"insert into " + table + " values (3)", "insert into " + table + " values (4)"));
		// The count expects four rows, including the insert listed ahead of the create statement.
		assertEquals(4, operator.queryForObject("select count(*) from " + table, Integer.class));
		SqlRowSet rows = operator.queryForRowSet("select id_ from " + table + " order by id_");
		// Rows are ordered by id, so the last one holds 4.
		assertTrue(rows.last());
		assertEquals(4, rows.getInt("id_"));
	}

	@Test
	void aliasesRegisteredWhileOthersAreLookedUp() {
		DataSource dataSource = dynamicDataSource.getResolvedDefaultDataSource();
		dynamicDataSource.addDataSource(table, dataSource);
		// A thousand new aliases are registered in parallel while each thread looks up the alias
		// added before the loop. Every lookup must still return the same DataSource.
		IntStream.range(0, 1000).parallel().forEach(i -> {
			dynamicDataSource.addDataSource(table + i, dataSource);
			assertSame(dataSource, dynamicDataSource.getDataSource(table));
		});
		// Afterwards, each of the thousand aliases must resolve.
		IntStream.range(0, 1000).forEach(i -> assertSame(dataSource, dynamicDataSource.getDataSource(table + i)));
	}

	/**
	 * Inserts a passed tenant and one CREATED platform-provider schema row, which holds either a
	 * schema name or a data source alias.
	 */
	private void tenant(String tenantId, String schema, String alias) {
		jdbcTemplate.update("insert into ibps_saas_tenant (id_, name_, status_) values (?, 'bto', 'PASSED')", tenantId);
		jdbcTemplate.update("insert into ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, ds_alias_, schema_status_) values (?, ?, 'ibps-platform-provider', ?, ?, 'CREATED')",
				tenantId, tenantId, schema, alias);
	}

	@Test
	void tenantSchemaAndDatasourceAlias() {
		String tenantId = "bto-" + System.nanoTime();
		// The tenant schema has to exist before statements can be routed into it.
		jdbcTemplate.execute("create database if not exists ibps_tenant_bto");
		tenant(tenantId, "ibps_tenant_bto", null);
		// The second tenant has only an alias and no schema, so its statements go to the data
		// source registered under that alias.
		tenant(tenantId + "-alias", null, "ds_" + tenantId);
		// Routing applies only once tenancy is enabled.
		setProperty("com.lc.ibps.tenant.enabled", true);
		TenantContext.setCurrentTenantId(tenantId);
		operator.execute("create table " + table + " (id_ int)");
		operator.batchUpdate(new String[] { "insert into " + table + " values (1)" });
		// The table was created in the tenant schema and not in the default ibps schema.
		assertEquals(1, tables("ibps_tenant_bto", table));
		assertEquals(0, tables("ibps", table));
		assertEquals(1, operator.queryForObject("select count(*) from " + table, Integer.class));

		DataSourceVo vo = new DataSourceVo();
		vo.setDriverUrl("jdbc:mariadb://localhost:3306/ibps_tenant_bto");
		vo.setUserName("ibps");
		vo.setPassword("ibps");
		// Registers a data source for the tenant database under the alias before switching to the
		// alias tenant.
		dynamicDataSource.addDataSource("ds_" + tenantId, dataSourceDefService.createDataSource(vo));
		TenantContext.setCurrentTenantId(tenantId + "-alias");
		operator.execute("create table " + table + "_alias (id_ int)");
		// The alias tenant's table turns up in the tenant database, reached through the registered
		// data source.
		assertEquals(1, tables("ibps_tenant_bto", table + "_alias"));
	}
}
