/*
 * Runs raw SQL for a concrete database type. When tenancy is enabled, execute first rewrites the
 * statement for the current tenant. It then runs the statement on the injected JdbcTemplate, or on
 * the template registered for the tenant's data source alias. Subclasses supply only the database
 * type, which both tenant rewriters receive as a parameter.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.saas.context.TenantContext;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库类型相关操作的基类。
 */
public abstract class BaseDbType {

	@Resource
	protected JdbcTemplate jdbcTemplate;

	/**
	 * 数据库类型
	 */
	public abstract String getDbType();

	protected void execute(String sql) {
		// The database type goes to both tenant SQL rewriters as the single parameter named
		// dbType.
		OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", getDbType());
        if (TenantUtil.isTenantEnabled()) {
        	String tenantId = TenantContext.getCurrentTenantId();
    		String schemaName = null;
			try {
				// ignoreOne is set only for the schema lookup and cleared in finally, so the flag
				// does not stay set for later statements even when the lookup throws.
				TenantContext.ignoreOne(true);
				schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
	    	} catch (Exception e) {	
	    		throw e;
	    	}finally {
	    		TenantContext.clearIgnoreOne();
	    	}
	    	String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
	    	// Schema type "table" rewrites the SQL by tenant id. Any other type rewrites it by
	    	// schema name, and only when a name was found; otherwise the SQL runs unchanged.
	    	if ("table".equalsIgnoreCase(schemaType)) {
	    		sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
	    	} else {
	    		if(StringUtil.isNotBlank(schemaName)) {
	    			sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
	    		}
	    	}
        }		
		// The alias is looked up whether or not tenancy is enabled, so the target template depends
		// on the tenant context either way.
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		// A blank alias runs the statement on the injected template; any other alias fetches that
		// alias's template from the provider bean.
		if(StringUtil.isBlank(dsAlias)) {
			this.jdbcTemplate.execute(sql);    			
		}else {
			JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
			JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
			jdbcTemplate.execute(sql);
		}
	
	}
}
