/*
 * One uniqueness rule for an entity: its primary-key column, short name, display name and unique
 * columns. Every error it creates goes through createUniquePropertyConcurrentError. That method
 * reads each unique column's value from the entity by reflection and wraps the entity in the
 * error, so ValidationErrors can filter the entity out.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.table.model.Column;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.validation.ObjectError;

import cn.hutool.core.util.ReflectUtil;

/**
 * 实体唯一性字段的验证规则，错误包装了出错的实体。
 */
public class UniquePropertyValidation {

	private final Column pkProperty;
	private final String name;
	private final String fullName;
	private final List<Column> uniqueProperties;

	/**
	 * @param pkProperty 主键
	 * @param name 名称（简称）
	 * @param fullName 全名（用于错误信息显示）
	 * @param uniqueProperties 唯一性字段
	 */
	public UniquePropertyValidation(Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		this.pkProperty = pkProperty;
		this.name = name;
		this.fullName = fullName;
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this.uniqueProperties = Arrays.asList(uniqueProperties);
	}

	public Column getPkProperty() {
		return pkProperty;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public List<Column> getUniqueProperties() {
		return uniqueProperties;
	}

	/**
	 * 数据仓库为空的错误
	 */
	public ObjectError createRepositoryNullError() {
		return new ObjectError(name, I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_REPOSITORY_NUll.getText()));
	}

	/**
	 * 唯一值已被占用的错误：全名、字段注释与值
	 */
	public ObjectError createUniquePropertyConcurrentError(Object dataObject, List<Column> uniqueProperties) {
		// Skipped columns and empty values are left out. Each remaining pair reads like
		// 'Code'='A01', with the value passed through I18nUtil.getMessage, and the pairs are
		// joined by commas. No columns give an empty string.
		String values = uniqueProperties.stream().filter(column -> !column.isSkip())
				.map(column -> new Object[] { column.getComment(), ReflectUtil.getFieldValue(dataObject, column.getAttrCode()) })
				.filter(pair -> BeanUtils.isNotEmpty(pair[1]))
				.map(pair -> StringUtil.build("'", pair[0], "'='", I18nUtil.getMessage(pair[1].toString()), "'"))
				.collect(Collectors.joining(","));
		String format = I18nUtil.getMessage(StateEnum.ERROR_DATA_TABLE_ALREADY_EXISTS.getText());
		// The message format receives the display name first and then the value list.
		ObjectError error = new ObjectError(name, String.format(format, fullName, values));
		// Wrapping ties the error to this data object, which filterValidObjects compares by
		// identity.
		error.wrap(dataObject);
		return error;
	}

	/**
	 * 唯一值在数据库中已存在的错误
	 */
	public ObjectError createUniquePropertyExistError(Object dataObject, List<Column> uniqueProperties) {
		// Builds the same message as a concurrent conflict; only the columns the caller passes
		// differ.
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}

	/**
	 * 同一批数据中唯一值重复的错误
	 */
	public ObjectError createUniquePropertyMultipleError(Object dataObject) {
		// Uses every unique column of this rule rather than a subset chosen by the caller.
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}
}
