/*
 * Answers multi-tenant questions from configuration and tenant records: whether tenancy is on,
 * which provider this application is, and a tenant's schema name, type and data-source alias for a
 * provider. TenantSchemaUtil fetches the tenant through TenantQueryUtil and scans its
 * "saasTenantSchemaPos" records. TenantSchemaDmlUtil passes the resolved schema name to
 * TenantSqlScriptUtil to rewrite SQL.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;

import java.util.List;
import java.util.Map;

/**
 * 多租户工具类。
 */
public class TenantUtil {

	/**
	 * 是否启用多租户（com.lc.ibps.tenant.enabled，默认不启用）
	 */
	public static boolean isTenantEnabled() {
		return AppUtil.getProperty("com.lc.ibps.tenant.enabled", Boolean.class, false);
	}

	/**
	 * 当前应用（服务提供者）ID
	 */
	public static String getProviderId() {
		// The application name serves as the provider id that schema records are matched against.
		return AppUtil.getApplicationName();
	}

	/**
	 * 租户的 schema 信息（取自租户的 schema 记录）
	 */
	public static class TenantSchemaUtil {

		public static String getRealSchemaName(String tenantId, String providerId) {
			return getSchemaValue(tenantId, providerId, "schema");
		}

		public static String getSchemaType(String tenantId, String providerId) {
			return getSchemaValue(tenantId, providerId, "schemaType");
		}

		public static String getRealDsAlias(String tenantId, String providerId) {
			return getSchemaValue(tenantId, providerId, "dsAlias");
		}

		/**
		 * 租户在服务提供者下的 schema 记录的值；未启用多租户或租户ID为空时为 null
		 */
		@SuppressWarnings("unchecked")
		private static String getSchemaValue(String tenantId, String providerId, String key) {
			// Returns null when tenancy is off or the id is blank, so callers get no schema rather
			// than an error.
			if (!isTenantEnabled() || StringUtil.isBlank(tenantId)) {
				return null;
			}
			Map<String, Object> tenant = TenantQueryUtil.get(tenantId);
			if (tenant == null) {
				return null;
			}
			// The first record whose providerId equals the given provider wins. Because equals is
			// called on providerId, it must not be null once a record is reached.
			for (Map<String, Object> schema : (List<Map<String, Object>>) tenant.get("saasTenantSchemaPos")) {
				if (providerId.equals(schema.get("providerId"))) {
					return (String) schema.get(key);
				}
			}
			// No matching record, including an empty list, gives null.
			return null;
		}
	}

	/**
	 * 租户 SQL 的处理
	 */
	public static class TenantSchemaDmlUtil {

		/**
		 * 为 SQL 中的表加上租户的 schema
		 */
		public static String getSchemaDmlSqlByTenantName(String schemaName, String sql, OperatorParamter... paramters) {
			return TenantSqlScriptUtil.formatSchema(sql, schemaName);
		}

		/**
		 * 为 SQL 中的表加上租户ID对应的 schema
		 */
		public static String createTenantSql(String tenantId, String sql, OperatorParamter... paramters) {
			// The schema resolves for this application's provider and may be null when tenancy is
			// off, the id is blank or no record matches. That null is passed on to formatSchema as
			// is.
			return getSchemaDmlSqlByTenantName(TenantSchemaUtil.getRealSchemaName(tenantId, getProviderId()), sql, paramters);
		}
	}
}
