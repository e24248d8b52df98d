/*
 * Generates and runs MySQL index DDL and reads index metadata with SHOW statements, using the
 * inherited jdbcTemplate and execute. When tenancy is enabled, each metadata query is first
 * rewritten for the current tenant. The schema name is resolved under a one-shot ignore flag.
 * Tenants whose schema type is "table" get tenant-specific SQL, and others with a non-blank schema
 * name get schema-qualified SQL. Fuzzy lookup walks every table from getAllTableNames, collects
 * its indexes through getIndexsByTable, and builds each one with getIndex.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.RowMapper;

/**
 * @description mysql数据库
 */
public class MySQLIndexOperator extends BaseIndexOperator {
	/**
	 * Matches the engine clause in SHOW CREATE TABLE output, such as "ENGINE=InnoDB", in any case
	 * and with optional spaces around "="; the match stops at the first whitespace after the
	 * value.
	 */
	private static final Pattern PATTERN = Pattern.compile("ENGINE\\s*=\\s*\\S+", Pattern.CASE_INSENSITIVE);
	protected int BATCH_SIZE = 100;

	@Override
	public String getDbType() {
		return "mysql";
	}

	@Override
	public String createIndexSql(Index index) {
		return genIndexDDL(index);
	}

	@Override
	public void createIndex(Index index) throws SQLException {
		String sql = genIndexDDL(index);
		// The generated DDL is stored on the index before it is executed, so the caller can read
		// back the statement that was run.
		index.setIndexDdl(sql);
		execute(sql);
	}

	/**
	 * For type "UNIQUE", name idx_a, table t and columns a,b this yields "CREATE UNIQUE  INDEX
	 * idx_a ON t(a,b)"; with no type it yields "CREATE INDEX idx_a ON t(a,b)".
	 */
	private String genIndexDDL(Index index) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("CREATE");
		if(StringUtil.isNotEmpty(index.getIndexType())) {
			ddl.append(" ").append(index.getIndexType()).append(" ");
		}
		ddl.append(" INDEX");
		ddl.append(" ").append(index.getIndexName());
		ddl.append(" ON ").append(index.getTableName());
		ddl.append("(");
		for (String column : index.getColumnList()) {
			ddl.append(column).append(",");
		}
		// Removes the comma left after the last column.
		ddl.setLength(ddl.length() - 1);
		ddl.append(")");
		return ddl.toString();
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return StringUtil.build("ALTER TABLE ", tableName, " drop index ", indexName);
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		String sql = dropIndexSql(tableName, indexName);
		execute(sql);
	}

	// 通过重新设置表引擎重建索引
	public void rebuildIndex(String tableName, String indexName) {
		// Running ALTER TABLE with the table's current ENGINE clause makes MySQL rebuild the table
		// and all its indexes, so the rebuild is not limited to indexName.
		String sql = StringUtil.build("SHOW CREATE TABLE ", tableName);
		List<String> ddls = new ArrayList<String>();
		if(TenantUtil.isTenantEnabled()){
			String tenantId = TenantContext.getCurrentTenantId();
			String schemaName=null;
			try {
				// The ignore flag is set only around the schema lookup and is cleared in finally,
				// even when the lookup throws.
				TenantContext.ignoreOne(true);
				schemaName  = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			} catch (Exception e) {
				throw e;
			} finally {
				TenantContext.clearIgnoreOne();
			}
			String schemaType  = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
			// A "table" schema type is rewritten with the tenant id; otherwise a non-blank schema
			// name selects the schema-specific rewrite; if neither applies, the SQL runs
			// unchanged.
			if ("table".equalsIgnoreCase(schemaType)){
				sql=TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
			}else if(StringUtil.isNotBlank(schemaName)){
				sql=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
			}
		}
		ddls = jdbcTemplate.query(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("Create Table");
			}
		});
		// SHOW CREATE TABLE returns a single row whose "Create Table" column holds the full DDL;
		// if the pattern finds no ENGINE clause, nothing is executed.
		String ddl = ddls.get(0);
		Matcher matcher = PATTERN.matcher(ddl);
		if (matcher.find()) {
			String str = matcher.group();
			String alterSql =StringUtil.build("ALTER TABLE ", tableName, " ", str);
			execute(alterSql);
		}
	}

	public List<Index> getIndexByFuzzyMatch(String indexName) throws SQLException {
		List<String> allTableNames = getAllTableNames();
		List<Index> allIndexs = new ArrayList<Index>();
		for (String tableName : allTableNames) {
			allIndexs.addAll(getIndexsByTable(tableName));
		}
		List<Index> indexs = new ArrayList<Index>();
		for (Index index : allIndexs) {
			// The match is a case-sensitive substring test, so an empty indexName returns every
			// index of every table.
			if (index.getIndexName().contains(indexName)) {
				indexs.add(index);
			}
		}
		return indexs;
	}

	public List<Index> getIndexsByTable(String tableName) throws SQLException {
		// The table name is pasted into the statement as given, with no quoting.
		String sql = "show index from ?tableName;";
		sql = sql.replace("?tableName", tableName);
		if(TenantUtil.isTenantEnabled()){
			String tenantId = TenantContext.getCurrentTenantId();
			String schemaName=null;
			try {
				TenantContext.ignoreOne(true);
				schemaName  = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			} catch (Exception e) {
				throw e;
			} finally {
				TenantContext.clearIgnoreOne();
			}
			String schemaType  = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
			if ("table".equalsIgnoreCase(schemaType)){
				sql=TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
			}else if(StringUtil.isNotBlank(schemaName)){
				sql=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
			}
		}
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
		List<String> indexNames = new ArrayList<String>();
		List<Index> indexs = new ArrayList<Index>();
		// SHOW INDEX returns one row per indexed column, so only the first row of each Key_name
		// triggers a getIndex call; an index on two columns produces one Index, not two.
		for (Map<String, Object> row : rows) {
			String indexName = StringUtil.build(row.get("Key_name"),"");
			if (!indexNames.contains(indexName)) {
				indexNames.add(indexName);
				indexs.add(getIndex(tableName, indexName));
			}
		}
		return indexs;
	}

	public Index getIndex(String tableName, String indexName) throws SQLException {
		String sql = "show index from ?tableName where key_name='?indexName';";
		sql = sql.replace("?tableName", tableName);
		// 转义索引名中的反斜杠和单引号
		sql = sql.replace("?indexName", indexName.replace("\\", "\\\\").replace("'", "''"));
		if(TenantUtil.isTenantEnabled()){
			String tenantId = TenantContext.getCurrentTenantId();
			String schemaName=null;
			try {
				TenantContext.ignoreOne(true);
				schemaName  = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			} catch (Exception e) {
				throw e;
			} finally {
				TenantContext.clearIgnoreOne();
			}
			String schemaType  = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
			if ("table".equalsIgnoreCase(schemaType)){
				sql=TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
			}else if(StringUtil.isNotBlank(schemaName)){
				sql=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
			}
		}
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
		Index index = null;
		List<String> columnList = new ArrayList<String>();
		// Header fields come from the first row, and every row then adds its Column_name in the
		// order MySQL returns them. With no rows the method returns null.
		for (Map<String, Object> row : rows) {
			if (index == null) {
				index = new DefaultIndex();
				// The primary key is detected from the requested name rather than from the row
				// data.
				index.setPkIndex(indexName.equals("PRIMARY"));
				index.setIndexComment(StringUtil.build( row.get("Comment"),""));
				index.setIndexName(StringUtil.build( row.get("Key_name"),""));
				index.setIndexType(StringUtil.build( row.get("Index_type"),""));
				index.setTableName(tableName);
				// Non_unique is 0 for unique indexes, so "0" maps to unique = true and "1" maps to
				// false.
				index.setUnique(StringUtil.build( row.get("Non_unique"),"").equals("0"));
			}
			columnList.add(StringUtil.build( row.get("Column_name"),""));
		}
		if (index != null) {
			index.setColumnList(columnList);
		}
		return index;
	}

	private List<String> getAllTableNames() {
		List<String> tableNames = new ArrayList<String>();
		String sql = "show tables;";
		if(TenantUtil.isTenantEnabled()){
			String tenantId = TenantContext.getCurrentTenantId();
			String schemaName=null;
			try {
				TenantContext.ignoreOne(true);
				schemaName  = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			} catch (Exception e) {
				throw e;
			} finally {
				TenantContext.clearIgnoreOne();
			}
			String schemaType  = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
			if ("table".equalsIgnoreCase(schemaType)){
				sql=TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
			}else if(StringUtil.isNotBlank(schemaName)){
				sql=TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
			}
		}
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
		// Every value of every row is taken, because the single SHOW TABLES column is named after
		// the current database and cannot be read by a fixed key.
		for (Map<String, Object> row : rows) {
			for (Object object : row.values()) {
				tableNames.add(object + "");
			}
		}
		return tableNames;
	}
}
