/*
 * Checks that a row held as a map does not clash with existing data on a set of unique columns,
 * with extra query filters, inside one table. The constructor checks its arguments and prefixes
 * the table name with the current tenant's schema. It falls back to the key column when no unique
 * columns are given. The factory methods build Spring ObjectErrors that keep a reference to this
 * validator. The unique-key ones list each column comment with its value from the data map.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.collection.CollectionUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.ObjectError;

/**
 * 唯一性字段的验证
 */
public class MapUniquePropertyValidation implements MapValidation {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Key column used whenever none is given or a null one is passed; one static instance is
	 * shared by every such validator.
	 */
	private static Column defaultPkProperty = new DefaultColumn("id", "id_", "主键");

	private String name;
	private String fullName;
	private Table table;

	private Column pkProperty;

	/**
	 * Columns whose values together must be unique; starts empty and is only appended to, by the
	 * constructor, setUniqueProperties and addUniqueProperty.
	 */
	private List<Column> uniqueProperties = new ArrayList<Column>();

	/**
	 * Extra query conditions kept alongside the unique columns; the constructor only appends
	 * non-empty input, so it stays an empty list when none are given.
	 */
	private List<QueryField> filterProperties = new ArrayList<>();

	/**
	 * 获取验证器
	 * 
	 * @param table 表信息
	 * @param name 字段名称（简称）
	 * @param fullName 字段全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 * @return
	 */
	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, String name, String fullName, Column... uniqueProperties) {
		return new MapUniquePropertyValidation(table, name, fullName, uniqueProperties);
	}

	/**
	 * 获取验证器
	 * 
	 * @param table 表信息
	 * @param name 字段名称（简称）
	 * @param fullName 字段全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 * @return
	 */
	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new MapUniquePropertyValidation(table, name, fullName, uniqueProperties, filterProperties);
	}

	/**
	 * 获取验证器
	 * 
	 * @param table 表信息
	 * @param pkProperty 主键
	 * @param name 字段名称（简称）
	 * @param fullName 字段全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 * @return
	 */
	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		// A null key is swapped for the default here, so this factory never trips the
		// constructor's key assertion.
		return new MapUniquePropertyValidation(table, pkProperty == null ? defaultPkProperty : pkProperty, name, fullName, uniqueProperties);
	}

	/**
	 * 获取验证器
	 * 
	 * @param table 表信息
	 * @param pkProperty 主键
	 * @param name 字段名称（简称）
	 * @param fullName 字段全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 * @return
	 */
	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column[] uniqueProperties, QueryField[] filterProperties) {
		// Arrays.asList is applied to both arrays directly, so neither array may be null here;
		// empty arrays are accepted.
		return new MapUniquePropertyValidation(table, pkProperty == null ? defaultPkProperty : pkProperty, name, fullName, Arrays.asList(uniqueProperties),
				Arrays.asList(filterProperties));
	}

	/**
	 * 获取验证器
	 * 
	 * @param table 表信息
	 * @param pkProperty 主键
	 * @param name 字段名称（简称）
	 * @param fullName 字段全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 * @return
	 */
	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, List<Column> uniqueProperties,
			List<QueryField> filterProperties) {
		return new MapUniquePropertyValidation(table, pkProperty == null ? defaultPkProperty : pkProperty, name, fullName, uniqueProperties, filterProperties);
	}

	/**
	 * 获取验证器
	 */
	public MapUniquePropertyValidation() {
		super();
	}

	/**
	 * 获取验证器
	 * 
	 * @param table 表结构{@link Table}
	 * @param name 字段名称（简称）
	 * @param fullName 字段全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 */
	public MapUniquePropertyValidation(Table table, String name, String fullName, Column... uniqueProperties) {
		// Delegates with the shared default key column.
		this(table, defaultPkProperty, name, fullName, uniqueProperties);
	}

	/**
	 * 获取验证器
	 * 
	 * @param table 表结构{@link Table}
	 * @param name 字段名称（简称）
	 * @param fullName 字段全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 */
	public MapUniquePropertyValidation(Table table, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		this(table, defaultPkProperty, name, fullName, uniqueProperties, filterProperties);
	}

	/**
	 * 构造函数
	 * 
	 * @param table 表信息
	 * @param pkProperty 主键信息
	 * @param name 字段名称
	 * @param fullName 字段全名
	 * @param uniqueProperties 唯一性字段
	 */
	public MapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		// Passes null filters, which the main constructor skips, leaving the filter list empty.
		this(table, pkProperty, name, fullName, Arrays.asList(uniqueProperties), null);
	}

	/**
	 * 构造函数
	 * 
	 * @param table 表信息
	 * @param pkProperty 主键信息
	 * @param name 字段名称
	 * @param fullName 字段全名
	 * @param uniqueProperties 唯一性字段
	 */
	public MapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		// Each assertion fails with the text and code of its StateEnum entry before any field is
		// set.
		Assert.notNull(table, StateEnum.ERROR_PARAMETER_TABLE_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_TABLE_REQUIRED.getCode());
		Assert.notNull(pkProperty, StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getCode());
		Assert.notNull(name, StateEnum.ERROR_PARAMETER_NAME_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_NAME_REQUIRED.getCode());
		Assert.notNull(fullName, StateEnum.ERROR_PARAMETER_FULLNAME_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_FULLNAME_REQUIRED.getCode());
		// 根据当前租户的schema为表名加上前缀
		String tenantId = TenantContext.getCurrentTenantId();
		// With no tenant the schema lookup below may yield an empty name, in which case the table
		// name is left as is.
		logger.info(String.format("tenantId => %s",tenantId));
		String schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
		logger.info(String.format("schemaName => %s",schemaName));
		if (StringUtil.isNotEmpty(schemaName)) {
			// Renames the caller's Table object itself, so for a schema "s1" and table "t_user"
			// the name becomes "s1.t_user" for every holder of that object.
			table.setName(schemaName+"."+table.getName());
			logger.info(String.format("reset tableName => %s",table.getName()));
		}
		setTable(table);

		setPkProperty(pkProperty);

		setName(name);

		setFullName(fullName);

		// Without unique columns the key column alone is the unique set, added through
		// addUniqueProperty so it appears only once.
		if (BeanUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(pkProperty);
		} else {
			this.uniqueProperties.addAll(uniqueProperties);
		}

		if (BeanUtils.isNotEmpty(filterProperties)) {
			this.filterProperties.addAll(filterProperties);
		}
	}

	/**
	 * 获取<b>并发</b>唯一键错误
	 * 
	 * @param dataMap
	 * @param uniqueProperties
	 * @return
	 */
	public ObjectError createUniquePropertyConcurrentError(Map dataMap, List<Column> uniqueProperties) {
		// A null map fails the assertion, and an empty column list raises a BaseException rather
		// than returning an error.
		Assert.notNull(dataMap, StateEnum.ERROR_PARAMETER_DATAMAP_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_DATAMAP_REQUIRED.getCode());

		if (Collections.isEmpty(uniqueProperties)) {
			throw new BaseException(StateEnum.ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED.getCode(), StateEnum.ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED.getText());
		}
		List<String> uniqueValueList = new ArrayList<String>();
		for (Column uniqueProperty : uniqueProperties) {
			// Columns marked skip and columns with an empty value in the map are left out of the
			// message. For columns with comments Name and Code and data {name: "Tom", code: ""},
			// only 'Name'='Tom' is listed. Values are looked up by each column's attribute code.
			if (uniqueProperty.isSkip()) {
				continue;
			}
			Object value = dataMap.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			// The value's string form goes through I18nUtil, so a value that is also a message key
			// is shown translated.
			String valueI18n = I18nUtil.getMessage(value.toString());
			String msg = StringUtil.build("'", uniqueProperty.getComment(), "'='", valueI18n, "'");
			uniqueValueList.add(msg);
		}
		String format = I18nUtil.getMessage(StateEnum.ERROR_DATA_TABLE_ALREADY_EXISTS.getText());
		// The localized template is filled with the table comment and the comma-joined pairs; if
		// every column was left out, the joined part is empty.
		String errorMessage = String.format(format, getTable().getComment(), StringUtil.join(uniqueValueList, ","));
		// The error's object name is the short name, not fullName; the nested class's private
		// field can be set here because both share one top-level class.
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(), errorMessage);
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * 获取多唯一键错误
	 * 
	 * @param dataMap
	 * @return
	 */
	public ObjectError createUniquePropertyMultipleError(Map dataMap) {
		// Same message as the concurrent error, built from this validator's own unique columns.
		return createUniquePropertyConcurrentError(dataMap, uniqueProperties);
	}

	/**
	 * 获取唯一键已存在错误
	 * 
	 * @param dataMap
	 * @param uniqueProperties {@link Column}
	 * @return
	 */
	public ObjectError createUniquePropertyExistError(Map dataMap, List<Column> uniqueProperties) {
		// Produces exactly the concurrent error for the given columns; only the method name
		// differs.
		return createUniquePropertyConcurrentError(dataMap, uniqueProperties);
	}

	/**
	 * 获取数据库操作器为空错误
	 */
	public ObjectError createJdbcTemplateNullError() {
		// The four factories below build errors with a fixed localized message and need no data
		// map.
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
				I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_REPOSITORY_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * 获取从数据库获取数据执行器为空错误
	 */
	public ObjectError createFromDBExecutionNullError() {
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
				I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_FROMDBEXCUTION_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * 获取数据在数据库中存在性判断执行器为空(用于新增)错误
	 */
	public ObjectError createExistInDBExecutionForInsertNullError() {
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
				I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_EXISTINDBEXECUTIONFORINSERT_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * 获取数据在数据库中存在性判断执行器为空(用于更新)错误
	 */
	public ObjectError createExistInDBExecutionForUpdateNullError() {
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(),
				I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_EXISTINDBEXECUTIONFORUPDATE_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * Returns the live list, so changes by the caller alter this validator.
	 */
	public List<Column> getUniqueProperties() {
		return uniqueProperties;
	}

	public void setUniqueProperties(List<Column> uniqueProperties) {
		// Appends rather than replaces; a null or empty list leaves the current columns untouched.
		if (CollectionUtil.isNotEmpty(uniqueProperties)) {
			this.uniqueProperties.addAll(uniqueProperties);
		}
	}

	public List<QueryField> getFilterProperties() {
		return filterProperties;
	}

	public void setFilterProperties(List<QueryField> filterProperties) {
		// Unlike setUniqueProperties this replaces the list and accepts null, so later readers
		// must allow for a null list.
		this.filterProperties = filterProperties;
	}

	public void addUniqueProperty(Column uniqueProperty) {
		// Removing before adding keeps one copy and moves an equal column to the end; equality is
		// decided by Column's equals.
		if (BeanUtils.isNotEmpty(uniqueProperty)) {
			uniqueProperties.remove(uniqueProperty);
			uniqueProperties.add(uniqueProperty);
		}
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Column getPkProperty() {
		return pkProperty;
	}

	public void setPkProperty(Column pkProperty) {
		this.pkProperty = pkProperty;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * Error type returned by every factory above; it exposes the validator that produced it
	 * through getValidation.
	 */
	public static class MapUniquePropertyObjectError extends ObjectError implements IMapValidationObjectError<MapUniquePropertyValidation> {
		private static final long serialVersionUID = 4423255856494644964L;
		/**
		 * Set only by the outer class's factory methods; an instance built directly through its
		 * constructor returns null here.
		 */
		private MapUniquePropertyValidation validation;

		public MapUniquePropertyObjectError(String objectName, String errorMessage) {
			super(objectName, errorMessage);
		}

		@Override
		public MapUniquePropertyValidation getValidation() {
			return validation;
		}

	}

}
