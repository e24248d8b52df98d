/*
 * Checks TenantQueryUtil and the TenantUtil schema helpers against tenant rows inserted before
 * each test. Every id starts with a prefix unique to the test instance, and ids filters results
 * down to that prefix so rows from other runs cannot change the outcome. Tenancy is enabled by
 * property before each test, and TenantContext is cleared afterwards because get returns a tenant
 * placed there.
 */
package com.lc.ibps.base.db.tenant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.tenant.exception.TenantSchemaUncrateException;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 租户查询，数据在本机 MariaDB 的平台租户表中。
 */
class TenantQueryUtilTest extends AppTestBase {

	@Resource
	private JdbcTemplate jdbcTemplate;

	private final String id = "tq-" + System.nanoTime() + "-";

	/**
	 * Inserts a tenant and, when a provider is given, one CREATED schema row. That row reuses the
	 * tenant id and uses ds_ plus the suffix as its alias.
	 */
	private void tenant(String suffix, String status, String provider, String schema) {
		jdbcTemplate.update("insert into ibps_saas_tenant (id_, name_, status_) values (?, ?, ?)", id + suffix, suffix, status);
		if (provider != null) {
			jdbcTemplate.update("insert into ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, schema_type_, ds_alias_, schema_status_) values (?, ?, ?, ?, 'schema', ?, 'CREATED')",
					id + suffix, id + suffix, provider, schema, "ds_" + suffix);
		}
	}

	@SuppressWarnings("rawtypes")
	private List<Object> ids(List<Map> tenants) {
		// Keeps only this run's ids and sorts them, so the query's row order does not matter.
		return tenants.stream().map(t -> t.get("id")).filter(t -> t.toString().startsWith(id)).sorted().collect(Collectors.toList());
	}

	@BeforeEach
	void tenants() {
		// a is passed with a platform schema, b has no status and a business schema, c is passed
		// with no schema, and d is rejected.
		tenant("a", "PASSED", "ibps-platform-provider", "s_a");
		tenant("b", null, "ibps-business-provider", "s_b");
		tenant("c", "PASSED", null, null);
		tenant("d", "REJECTED", "ibps-platform-provider", "s_d");
		setProperty("com.lc.ibps.tenant.enabled", true);
	}

	@AfterEach
	void clearTenant() {
		TenantContext.clear();
	}

	@Test
	@SuppressWarnings("unchecked")
	void getTenantsAndTheirSchemas() {
		Map<String, Object> a = TenantQueryUtil.get(id + "a");
		assertEquals("a", a.get("name"));
		assertEquals("s_a", ((List<Map<String, Object>>) a.get("saasTenantSchemaPos")).get(0).get("schema"));
		// A second call returns the same map instance.
		assertSame(a, TenantQueryUtil.get(id + "a"), "cached per thread");
		assertEquals("s_a", TenantUtil.TenantSchemaUtil.getRealSchemaName(id + "a", "ibps-platform-provider"));
		assertEquals("schema", TenantUtil.TenantSchemaUtil.getSchemaType(id + "a", "ibps-platform-provider"));
		assertEquals("ds_a", TenantUtil.TenantSchemaUtil.getRealDsAlias(id + "a", "ibps-platform-provider"));
		// Tenant a has no business-provider schema, so the lookup gives null.
		assertNull(TenantUtil.TenantSchemaUtil.getRealSchemaName(id + "a", "ibps-business-provider"));
		assertNull(TenantUtil.TenantSchemaUtil.getRealSchemaName("", "ibps-platform-provider"));
		// The rewrite uppercases FROM and prefixes the table with the schema. Whitespace is
		// squashed before comparing.
		assertEquals("select * FROM s_a.t", TenantUtil.TenantSchemaDmlUtil.createTenantSql(id + "a", "select * from t").replaceAll("\\s+", " "));

		Map<String, Object> current = Map.of("id", id + "b");
		// A tenant map set in TenantContext with a matching id is returned as is, without a query.
		TenantContext.setTenant(current);
		assertSame(current, TenantQueryUtil.get(id + "b"));
		assertNull(TenantQueryUtil.get("no-such-tenant"));
		// Tenant c is passed but has no schema row, so get throws.
		TenantSchemaUncrateException e = assertThrows(TenantSchemaUncrateException.class, () -> TenantQueryUtil.get(id + "c"));
		assertEquals("租户的schema尚未创建", e.getMessage());
		tenant("e", "PASSED", "ibps-platform-provider", "s_e");
		// A schema still in CREATING state is refused the same way.
		jdbcTemplate.update("update ibps_saas_tenant_schema set schema_status_ = 'CREATING' where id_ = ?", id + "e");
		assertThrows(TenantSchemaUncrateException.class, () -> TenantQueryUtil.get(id + "e"), "schema still being created");
		assertNull(TenantQueryUtil.get("-999"));
		// With tenancy off, lookups give null even for a known tenant.
		setProperty("com.lc.ibps.tenant.enabled", false);
		assertNull(TenantQueryUtil.get(id + "a"));
		assertNull(TenantUtil.TenantSchemaUtil.getRealSchemaName(id + "a", "ibps-platform-provider"));
	}

	@Test
	void passedAndCreatedTenants() {
		// The passed list includes b, which has a null status, and c, which has no schema, but not
		// the rejected d.
		assertEquals(List.of(id + "a", id + "b", id + "c"), ids(TenantQueryUtil.findAllPassed()));
		// The Bpm list drops c and d.
		assertEquals(List.of(id + "a", id + "b"), ids(TenantQueryUtil.findAllPassed4Bpm()), "not the rejected tenant");
		// A blank provider gives the same result as the Bpm list.
		assertEquals(List.of(id + "a", id + "b"), ids(TenantQueryUtil.findAllPassed(" ")));
		assertEquals(List.of(id + "a"), ids(TenantQueryUtil.findAllPassed("ibps-platform-provider")));
		// The reminder provider property narrows the Bpm list to tenants of that provider.
		setProperty("com.lc.ibps.quartz.reminder.providerIds", "ibps-business-provider");
		assertEquals(List.of(id + "b"), ids(TenantQueryUtil.findAllPassed4Bpm()));
	}

	@Test
	void localOrRemoteQueryByApplicationName() {
		assertSame(AppUtil.getBean("localTenantQueryService"), TenantQueryUtil.getQuery());
		// Adding this application name to the local ids switches to the remote service, which
		// still returns these rows.
		setProperty("app.tenant.local.ids", "ibps-oauthserver-provider");
		assertSame(AppUtil.getBean("remoteTenantQueryService"), TenantQueryUtil.getQuery());
		assertFalse(ids(TenantQueryUtil.findAllPassed()).isEmpty());
		assertTrue(ids(TenantQueryUtil.findAllPassed()).contains(id + "c"));
	}
}
