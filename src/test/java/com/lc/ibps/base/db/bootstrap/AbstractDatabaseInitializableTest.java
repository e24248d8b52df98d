/*
 * Tests how the demo database initializer reads tenant schemas and tenant ids from the platform
 * database. The configuration comes from the default XML, from a profile XML with an encrypted
 * password, or from bound YAML properties. Each test gets a unique id prefix and an ibps_adi
 * database. Its tenant schema table copies the main table's structure and holds one created
 * platform schema. Results are flattened to key=value strings for comparison.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.demo.DemoDatabaseInitializable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import cn.hutool.crypto.SecureUtil;

/**
 * 平台租户 schema 的读取：XML、按类型与环境的 XML 加密码解密、YAML 配置。
 */
class AbstractDatabaseInitializableTest extends AppTestBase {

	@Resource
	private DemoDatabaseInitializable initializable;
	@Resource
	private DataSourcePlatformInfoConfig infoConfig;
	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Unique per test instance, so rows left in the shared ibps database by earlier runs are
	 * filtered out.
	 */
	private final String id = "adi-" + System.nanoTime();

	private static List<String> pairs(OperatorParamter[] paramters) {
		return Arrays.stream(paramters).map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.toList());
	}

	/**
	 * Inserts one schema row into the given database; the tenant id equals the row id, and the
	 * data source alias is "ds" plus that id.
	 */
	private void schema(String database, String suffix, String provider, String schema, String status) {
		jdbcTemplate.update("insert into " + database + ".ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, ds_alias_, schema_status_) values (?, ?, ?, ?, ?, ?)",
				id + suffix, id + suffix, provider, schema, "ds" + id + suffix, status);
	}

	@BeforeEach
	void platformDatabase() {
		jdbcTemplate.execute("create database if not exists ibps_adi");
		jdbcTemplate.execute("create table if not exists ibps_adi.ibps_saas_tenant_schema like ibps.ibps_saas_tenant_schema");
		// Cleared on every run, so ibps_adi holds exactly the one row inserted next.
		jdbcTemplate.update("delete from ibps_adi.ibps_saas_tenant_schema");
		schema("ibps_adi", "x", "ibps-platform-provider", "s_x", "CREATED");
	}

	@Test
	void schemasAndTenantIdsFromTheDefaultXml() throws InterruptedException {
		// Only row 1 survives: row 2 is not CREATED, row 3 belongs to another provider and row 4
		// has an empty schema name. Example: loadSchemas yields ds<id>1=s_1 and loadTenantIds
		// yields <id>1=<id>1.
		schema("ibps", "1", "ibps-platform-provider", "s_1", "CREATED");
		schema("ibps", "2", "ibps-platform-provider", "s_2", "CREATING");
		schema("ibps", "3", "ibps-business-provider", "s_3", "CREATED");
		schema("ibps", "4", "ibps-platform-provider", "", "CREATED");
		List<String> schemas = pairs(initializable.loadSchemas()).stream().filter(p -> p.contains(id)).collect(Collectors.toList());
		assertEquals(List.of("ds" + id + "1=s_1"), schemas);
		assertEquals(List.of(id + "1=" + id + "1"), pairs(initializable.loadTenantIds()).stream().filter(p -> p.startsWith(id)).collect(Collectors.toList()));
		// Polls for up to about ten seconds, waiting for the startup run that fills
		// startupSchemas.
		for (int i = 0; i < 100 && initializable.startupSchemas == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(initializable.startupSchemas, "started once by AbstractInitializable");
	}

	@Test
	void typeAndProfileXmlWithEncryptedPassword() {
		// The enc profile is active, and the password property holds AES Base64 cipher text; with
		// decryption off, the read fails.
		setProperty("spring.profiles.active", "enc");
		setProperty("test.encrypted.password", SecureUtil.aes("0123456789abcdef".getBytes(StandardCharsets.UTF_8)).encryptBase64("ibps"));
		assertThrows(RuntimeException.class, () -> initializable.loadSchemas(), "the cipher text is no password");
		// Turning decryption on with the same key lets the read succeed; only the ibps_adi row
		// comes back.
		setProperty("db.encrypt", "true");
		setProperty("db.encrypt.key", "0123456789abcdef");
		assertEquals(List.of("ds" + id + "x=s_x"), pairs(initializable.loadSchemas()));
		assertEquals(List.of(id + "x=" + id + "x"), pairs(initializable.loadTenantIds()));
	}

	@Test
	void schemasFromYamlProperties() {
		// Binds a single default MariaDB data source for ibps_adi from relaxed property names into
		// a fresh config.
		DataSourcePlatformInfoConfig bound = new DataSourcePlatformInfoConfig();
		new Binder(new MapConfigurationPropertySource(Map.of("com.lc.db.datasources.platform-info.datasources[0].driver-url", "jdbc:mariadb://localhost:3306/ibps_adi",
				"com.lc.db.datasources.platform-info.datasources[0].user-name", "ibps", "com.lc.db.datasources.platform-info.datasources[0].password", "ibps",
				"com.lc.db.datasources.platform-info.datasources[0].db-type", "mysql", "com.lc.db.datasources.platform-info.datasources[0].is-default", "true")))
				.bind("com.lc.db.datasources.platform-info", Bindable.ofInstance(bound));
		List<DataSourceVo> configured = infoConfig.getDatasources();
		// The shared config and the ymlEnabled flag are swapped in here and restored in finally,
		// so other tests keep the XML path.
		infoConfig.setDatasources(bound.getDatasources());
		ReflectionTestUtils.setField(initializable, "ymlEnabled", true);
		try {
			assertEquals(List.of("ds" + id + "x=s_x"), pairs(initializable.loadSchemas()));
		} finally {
			ReflectionTestUtils.setField(initializable, "ymlEnabled", false);
			infoConfig.setDatasources(configured);
		}
	}
}
