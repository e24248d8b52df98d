/*
 * Checks MapUniquePropertyValidation on its own, without a DAO or entity: which constructor and
 * method arguments it refuses and with which StateEnum code, how the table name gains the current
 * tenant's schema, and the exact text of each error it builds. Tables come from the table()
 * helper, and refusals are compared by the BaseException state rather than by message. The tenant
 * test writes its tenant and schema rows directly with JdbcTemplate before switching tenancy on.
 */
package com.lc.ibps.base.framework.validation.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.ObjectError;

/**
 * Map 唯一性验证的错误。
 */
class MapUniquePropertyValidationTest extends AppTestBase {

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Gives a Table whose name can be changed but whose comment is fixed, which is enough for the
	 * tests below, since setName lets the validation replace the name with a schema-qualified one.
	 */
	static Table table(String name, String comment) {
		return new Table() {
			private String tableName = name;

			@Override
			public String getName() {
				return tableName;
			}

			@Override
			public void setName(String newName) {
				tableName = newName;
			}

			@Override
			public String getComment() {
				return comment;
			}
		};
	}

	/**
	 * Passes only if the executable throws a BaseException whose state equals the code of the
	 * given StateEnum.
	 */
	private static void assertState(StateEnum state, Executable executable) {
		assertEquals(state.getCode(), assertThrows(BaseException.class, executable).getState());
	}

	@Test
	void requiredArgumentsRefusedWithTheirState() {
		Column pk = new DefaultColumn("id", "id_", "主键");
		// Each line passes null for exactly one required argument, in the order table, pk, name,
		// fullName, and expects that argument's own state.
		assertState(StateEnum.ERROR_PARAMETER_TABLE_REQUIRED, () -> new MapUniquePropertyValidation(null, "n", "f"));
		assertState(StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED, () -> new MapUniquePropertyValidation(table("t", "表"), null, "n", "f", List.of(), null));
		assertState(StateEnum.ERROR_PARAMETER_NAME_REQUIRED, () -> new MapUniquePropertyValidation(table("t", "表"), pk, null, "f"));
		assertState(StateEnum.ERROR_PARAMETER_FULLNAME_REQUIRED, () -> new MapUniquePropertyValidation(table("t", "表"), pk, "n", null));
		// With a null pk the factory falls back to an id_ column, and that column also becomes the
		// only unique property, as the two assertions show.
		MapUniquePropertyValidation validation = MapUniquePropertyValidation.createMapUniquePropertyValidation(table("t", "表"), null, "n", "f");
		assertEquals("id_", validation.getPkProperty().getName());
		assertEquals(List.of("id_"), validation.getUniqueProperties().stream().map(Column::getName).collect(java.util.stream.Collectors.toList()));
		// Building an error also validates its input: a null data map and an empty column list
		// each have their own state.
		assertState(StateEnum.ERROR_PARAMETER_DATAMAP_REQUIRED, () -> validation.createUniquePropertyConcurrentError(null, validation.getUniqueProperties()));
		assertState(StateEnum.ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED, () -> validation.createUniquePropertyConcurrentError(new HashMap<>(), List.of()));
	}

	@Test
	void tableNameGetsTheTenantSchema() {
		String tenantId = "mupv-" + System.nanoTime();
		// The tenant row and its schema row with schema s_mupv are inserted first, so the schema
		// can be found once tenancy is switched on.
		jdbcTemplate.update("insert into ibps_saas_tenant (id_, name_, status_) values (?, 'mupv', 'PASSED')", tenantId);
		jdbcTemplate.update("insert into ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, schema_status_) values (?, ?, 'ibps-platform-provider', 's_mupv', 'CREATED')",
				tenantId, tenantId);
		// With tenancy off the name is left as given.
		assertEquals("t_user", new MapUniquePropertyValidation(table("t_user", "用户"), "n", "f").getTable().getName());
		setProperty("com.lc.ibps.tenant.enabled", true);
		TenantContext.setCurrentTenantId(tenantId);
		try {
			// With tenancy on and a current tenant, the name becomes schema.table, here
			// s_mupv.t_user.
			assertEquals("s_mupv.t_user", new MapUniquePropertyValidation(table("t_user", "用户"), "n", "f").getTable().getName());
		} finally {
			// The current tenant is cleared in finally so it cannot leak into later tests on this
			// thread.
			TenantContext.clear();
		}
	}

	@Test
	void errorMessagesNameTableColumnsAndValues() {
		DefaultColumn name = new DefaultColumn("name", "name_", "名称");
		DefaultColumn code = new DefaultColumn("code", "code_", "编码");
		DefaultColumn skipped = new DefaultColumn("key", "key_", "键");
		// A skipped column is left out of the message even though the data map holds a value for
		// it.
		skipped.setSkip(true);
		MapUniquePropertyValidation validation = new MapUniquePropertyValidation(table("t_user", "用户表"), "user", "用户", name, code, skipped);
		Map<String, Object> data = new HashMap<>(Map.of("name", "张三", "code", "zs", "key", "k"));
		ObjectError concurrent = validation.createUniquePropertyConcurrentError(data, List.of(name, code, skipped));
		// Columns appear in the order given, each as 'comment'='value', after the table comment;
		// the object name is the validation's name and the error links back to the validation
		// itself.
		assertEquals("用户表中已存在'名称'='张三','编码'='zs'的数据", concurrent.getDefaultMessage());
		assertEquals("user", concurrent.getObjectName());
		assertSame(validation, ((IMapValidationObjectError<?>) concurrent).getValidation());
		// An empty value drops its column from the message, leaving only the name.
		data.put("code", "");
		assertEquals("用户表中已存在'名称'='张三'的数据", validation.createUniquePropertyMultipleError(data).getDefaultMessage());
		assertEquals("用户表中已存在'编码'='zs'的数据", validation.createUniquePropertyExistError(Map.of("code", "zs"), List.of(code)).getDefaultMessage());
		// The errors for a missing JdbcTemplate or update callback carry the matching StateEnum
		// text.
		assertEquals(StateEnum.ERROR_FUNCTION_REPOSITORY_NUll.getText(), validation.createJdbcTemplateNullError().getDefaultMessage());
		assertEquals(StateEnum.ERROR_FUNCTION_EXISTINDBEXECUTIONFORUPDATE_NUll.getText(), validation.createExistInDBExecutionForUpdateNullError().getDefaultMessage());
	}
}
