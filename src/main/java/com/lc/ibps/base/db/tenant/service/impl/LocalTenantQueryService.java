/*
 * Reads tenants and their schema records directly from the platform tables through JdbcTemplate
 * and returns them as plain maps with camel-case keys. Each query's rows pass through toTenant,
 * which runs one more query per tenant to attach that tenant's CREATED schema records under
 * "saasTenantSchemaPos". A status of PASSED or null counts as an active tenant.
 */
package com.lc.ibps.base.db.tenant.service.impl;

import com.lc.ibps.base.db.tenant.service.ITenantQueryService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 本地租户查询服务：读取平台的租户表，租户的 saasTenantSchemaPos 只含已创建（CREATED）的 schema。
 */
@Service("localTenantQueryService")
public class LocalTenantQueryService implements ITenantQueryService {

	/**
	 * Shared select, to which each method appends its own where clause.
	 */
	private static final String TENANT_SQL = "select id_, name_, status_ from ibps_saas_tenant";

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public Map<String, Object> get(String id) {
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(TENANT_SQL + " where id_ = ?", id);
		// An unknown id gives null rather than an exception. Only the first row is used.
		return rows.isEmpty() ? null : toTenant(rows.get(0));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map> findAllPassed() {
		// Tenants with a null status are returned along with PASSED ones, ordered by id.
		return toTenants(jdbcTemplate.queryForList(TENANT_SQL + " where status_ = 'PASSED' or status_ is null order by id_"));
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map> findAllCreated(List<String> providerIds) {
		// An empty IN list would be invalid SQL, so an empty provider list returns an empty result
		// without querying.
		if (providerIds.isEmpty()) {
			return Collections.emptyList();
		}
		// Builds one placeholder per provider; for example, three providers give "?,?,?", which
		// are bound from providerIds in order.
		String in = providerIds.stream().map(p -> "?").collect(Collectors.joining(","));
		// A tenant appears once even if it has CREATED schemas under several of the given
		// providers, because the provider match is done in a subquery.
		return toTenants(jdbcTemplate.queryForList(TENANT_SQL + " where (status_ = 'PASSED' or status_ is null) and id_ in (select tenant_id_ from ibps_saas_tenant_schema"
				+ " where schema_status_ = 'CREATED' and provider_id_ in (" + in + ")) order by id_", providerIds.toArray()));
	}

	@SuppressWarnings("rawtypes")
	private List<Map> toTenants(List<Map<String, Object>> rows) {
		return rows.stream().map(this::toTenant).collect(Collectors.toList());
	}

	/**
	 * The attached schema list covers every provider, not only those passed to findAllCreated.
	 */
	private Map<String, Object> toTenant(Map<String, Object> row) {
		Map<String, Object> tenant = new HashMap<>();
		tenant.put("id", row.get("id_"));
		tenant.put("name", row.get("name_"));
		tenant.put("status", row.get("status_"));
		// Runs one query per tenant, so listing N tenants costs N+1 queries.
		List<Map<String, Object>> schemas = jdbcTemplate.queryForList(
				"select tenant_id_, provider_id_, schema_, schema_type_, ds_alias_, schema_status_ from ibps_saas_tenant_schema where tenant_id_ = ? and schema_status_ = 'CREATED'",
				row.get("id_"));
		tenant.put("saasTenantSchemaPos", schemas.stream().map(schema -> {
			Map<String, Object> po = new HashMap<>();
			po.put("tenantId", schema.get("tenant_id_"));
			po.put("providerId", schema.get("provider_id_"));
			po.put("schema", schema.get("schema_"));
			po.put("schemaType", schema.get("schema_type_"));
			po.put("dsAlias", schema.get("ds_alias_"));
			po.put("schemaStatus", schema.get("schema_status_"));
			return po;
		}).collect(Collectors.toList()));
		return tenant;
	}
}
