/*
 * Builds column DDL fragments (a DEFAULT clause plus NULL or NOT NULL), creates and drops
 * single-column indexes through the injected index operator, and runs queries and batched
 * statements. When multi-tenancy is enabled, every query and every batched statement is rewritten
 * for the current tenant first. The real schema name is looked up while a one-shot tenant-ignore
 * flag is set, and that flag is cleared in finally. A "table" schema type then rewrites by tenant
 * id, while any other type rewrites by a non-blank schema name. Batches are split into pages by a
 * configurable size, and each page runs on either the inherited jdbcTemplate or one resolved from
 * the tenant's data source alias.
 */
package com.lc.ibps.base.db.table.base;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * 
 * <pre>
 * 描述：数据库表结构的操作
 * </pre>
 */
public abstract class BaseTableOperator extends BaseDbType implements ITableOperator {
    
    private static Logger logger = LoggerFactory.getLogger(BaseTableOperator.class);
    
    /**
     * 数据库中表相关操作的元信息。
     */
    protected ITableMeta tableMeta;
    
    /**
     * 索引操作对象
     */
    protected IIndexOperator indexOperator;
    
    /**
     * 设置索引操作对象
     */
    public void setIndexOperator(IIndexOperator indexOperator) {
        // createIndex and dropIndex dereference indexOperator, so it must be set before either is
        // called.
        this.indexOperator = indexOperator;
    }
    
    /**
     * 取得元数据对象
     */
    @Override
    public ITableMeta getTableMeta() {
        // Resolved from the application context on every call; the tableMeta field is not read
        // here.
        return AppUtil.getBean(ITableMeta.class);
    }
    
    /**
     * No-op in this base class: the call returns without touching the database unless a subclass
     * overrides it.
     */
    @Override
    public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
    }
    
    /**
     * No-op in this base class, like addColumnBatch.
     */
    @Override
    public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
    }
    
    /**
     * 设置默认值
     * 
     * @param column
     * @param sqlBuilder
     */
    protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
        String columnName = column.getName();
        String defaultValue = column.getDefaultValue();
        if (logger.isDebugEnabled()) {
            logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", new Object[] { columnName, column.getIsNull(), defaultValue, column.getFormat() });
        }
        // A blank default only runs the validation in handlerException, so no DEFAULT clause is
        // written, but the NULL/NOT NULL clause below still is.
        if (StringUtil.isBlank(defaultValue)) {
            this.handlerException(column, sqlBuilder);
        } else if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {// 处理数字类型
            this.setNumberDefaultValue(sqlBuilder, defaultValue);
        } else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) {// 处理日期类型
            this.setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
        } else {
            this.setOtherDefaultValue(sqlBuilder, defaultValue);
        }
        // Appended after whichever default branch ran; "Y" in any case gives NULL, and every other
        // value, null included, gives NOT NULL.
        if ("Y".equalsIgnoreCase(column.getIsNull())) {
            sqlBuilder.append(" NULL ");
        } else {
            sqlBuilder.append(" NOT NULL ");
        }
    }
    
    /**
     * 异常处理
     * 
     * @param column
     * @param sqlBuilder
     */
    protected void handlerException(Column column, StringBuilder sqlBuilder) {
        // Throws only when isPk, isFk and isNull are all "N" and the type is neither blob nor
        // clob; a null flag makes the test false, so no exception is raised.
        if ("N".equals(column.getIsPk()) && "N".equals(column.getIsFk()) && "N".equalsIgnoreCase(column.getIsNull())
                && (!"blob".equals(column.getColumnType())) && (!"clob".equals(column.getColumnType()))) {
            throw new BaseException(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getCode(), StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getText());
        }
    }
    
    /**
     * 设置默认的数字类型的值
     * 
     * @param sqlBuilder
     * @param defaultValue
     */
    protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
        // Numbers go in unquoted, exactly as given.
        sqlBuilder.append(" DEFAULT ");
        sqlBuilder.append(defaultValue);
    }
    
    /**
     * 设置默认的日期类型的值
     * 
     * @param sqlBuilder
     * @param defaultValue
     */
    protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
        sqlBuilder.append(" DEFAULT ");
        // With quotes false the date value is written raw, so subclasses can pass a database
        // function call instead of a literal.
        if (quotes) {
            sqlBuilder.append("'");
        }
        sqlBuilder.append(defaultValue);
        if (quotes) {
            sqlBuilder.append("'");
        }
    }
    
    protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
        // Every other type is single-quoted and followed by a trailing space.
        sqlBuilder.append(" DEFAULT ");
        sqlBuilder.append("'");
        sqlBuilder.append(defaultValue);
        sqlBuilder.append("' ");
    }
    
    protected void createIndex(Column column) throws SQLException {
        Index idx = this.createIndexObject(column);
        this.indexOperator.createIndex(idx);
    }
    
    protected Index createIndexObject(Column column) {
        // Example: table t_a, column name, comment "姓名" gives index idx_t_a_name with comment
        // "姓名_索引".
        Index idx = new DefaultIndex();
        idx.setTableName(column.getTableName());
        idx.setIndexComment(StringUtil.build(column.getComment(), "_索引"));
        idx.setIndexName(createIndexName(column));
        List<String> colList = new ArrayList<String>();
        colList.add(column.getName());
        idx.setColumnList(colList);
        return idx;
    }
    
    protected String createIndexName(Column column) {
        return StringUtil.build("idx_", column.getTableName(), "_", column.getName());
    }
    
    protected void dropIndex(Column column) throws SQLException {
        // Finds the index by rebuilding the same name that createIndexObject used, so it only
        // matches indexes named by that rule.
        indexOperator.dropIndex(column.getTableName(), this.createIndexName(column));
    }
    
    protected <T> T queryForObject(String sql, Class<T> requiredType) {
		OperatorParamter[] paramters = new OperatorParamter[1];
        // The dbType parameter is handed to the tenant SQL rewriters below.
        paramters[0] = new OperatorParamter("dbType", getDbType());
        if (TenantUtil.isTenantEnabled()) {    	
    		String tenantId = TenantContext.getCurrentTenantId();
    		String schemaName = null;
			try {
				// The ignore flag is set only around the schema lookup and cleared in finally, so
				// it does not leak to later calls even when the lookup throws; the catch rethrows
				// the same exception.
				TenantContext.ignoreOne(true);
				schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
	    	} catch (Exception e) {	
	    		throw e;
	    	}finally {
	    		TenantContext.clearIgnoreOne();
	    	}
	    	String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
	    	// The comparison ignores case; a blank schema name on the non-table path leaves the
	    	// SQL unchanged.
	    	if ("table".equalsIgnoreCase(schemaType)) {
	    		sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
	    	} else {
	    		if(StringUtil.isNotBlank(schemaName)) {
	    			sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
	    		}
	    	}
        }
        // JdbcTemplate.queryForObject expects exactly one row with one column.
        return jdbcTemplate.queryForObject(sql, requiredType);
    }

	/**
	 * Applies the same tenant rewrite as queryForObject before returning a disconnected row set.
	 */
	protected SqlRowSet queryForRowSet(String sql) {
		OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", getDbType());
        if (TenantUtil.isTenantEnabled()) {
    		String tenantId = TenantContext.getCurrentTenantId();
    		String schemaName = null;
			try {
				TenantContext.ignoreOne(true);
				schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
	    	} catch (Exception e) {	
	    		throw e;
	    	}finally {
	    		TenantContext.clearIgnoreOne();
	    	}
	    	String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
	    	if ("table".equalsIgnoreCase(schemaType)) {
	    		sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
	    	} else {
	    		if(StringUtil.isNotBlank(schemaName)) {
	    			sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);    			
	    		}
	    	}
        }
        return jdbcTemplate.queryForRowSet(sql);
	}
	
	protected void batchUpdate(List<String> sqls) {
		// The array passed on is a new one, so the in-place rewrite does not change the caller's
		// list.
		batchUpdate(sqls.toArray(new String[0]));
	}

	protected void batchUpdate(String[] sqls) {
		// The page size comes from business.table.batch.update.size, with a default of 1000; an
		// array of exactly that size takes the single-pass branch.
		int size = AppUtil.getProperty("business.table.batch.update.size", Integer.class, 1000);
		if(sqls.length > size){
			// Example: 2500 statements with size 1000 are split by PageUtils.getAllPageDatas, and
			// each page is rewritten and executed in turn.
			List<String[]> allSqlPageDatas = PageUtils.getAllPageDatas(size, sqls);
			for(String[] sqlPageData: allSqlPageDatas) {
				transferSchemaDdlSql(sqlPageData);
				// Resolved again for each page; a blank alias uses the inherited jdbcTemplate,
				// otherwise the provider's template for that alias.
				String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
				if(StringUtil.isBlank(dsAlias)) {
					batchExecute(this.jdbcTemplate, sqlPageData);
				}else {
					JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
					JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
					batchExecute(jdbcTemplate, sqlPageData);
				}
			}
		}else{
			transferSchemaDdlSql(sqls);
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
			if(StringUtil.isBlank(dsAlias)) {
				batchExecute(this.jdbcTemplate, sqls);
			}else {
				JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
				JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
				batchExecute(jdbcTemplate, sqls);
			}
		}
	}
	
	private void batchExecute(JdbcTemplate jdbcTemplate, String[] sqls) {
		List<String> dmlsql = Lists.newArrayList();
		List<String> ddlsql = Lists.newArrayList();
		for(String sql: sqls) {
			// Classifies by a trimmed, lower-cased prefix: only statements starting with create or
			// alter count as DDL, and drop, insert and the rest are batched.
			String tmpsql = sql.trim().toLowerCase();
			if(tmpsql.startsWith("create") || tmpsql.startsWith("alter")) {
				ddlsql.add(sql);
			}else {
				dmlsql.add(sql);
			}
		}
		// DDL runs one statement at a time and before any batched statement, so [insert, create]
		// executes the create first.
		for(String sql: ddlsql) {
			jdbcTemplate.execute(sql);
		}
		// Skips the batch call when there are no non-DDL statements.
		if(dmlsql.size() > 0) {
			jdbcTemplate.batchUpdate(dmlsql.toArray(new String[0]));    						
		}
	}
	
	/**
	 * Rewrites the array in place; the tenant lookup is repeated for each statement rather than
	 * done once.
	 */
	private void transferSchemaDdlSql(String[] sqls) {
		OperatorParamter[] paramters = new OperatorParamter[1];
	    paramters[0] = new OperatorParamter("dbType", getDbType());
	    int len = sqls.length;
	    for(int i = 0; i < len; i++) {
	    	String sql = sqls[i];
	    	if (TenantUtil.isTenantEnabled()) {
	    		String tenantId = TenantContext.getCurrentTenantId();
	    		String schemaName = null;
				try {
					TenantContext.ignoreOne(true);
					schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
		    	} catch (Exception e) {
		    		throw e;
		    	}finally {
		    		TenantContext.clearIgnoreOne();
		    	}
		    	String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
		    	if ("table".equalsIgnoreCase(schemaType)) {
		    		sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
		    	} else {
		    		if(StringUtil.isNotBlank(schemaName)) {
		    			sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
		    		} 
		    	}
	    	}
	    	// Writes the rewritten text back into the same slot, or the original text when tenancy
	    	// is off.
	    	sqls[i] = sql;
	    }
	}
}
