/*
 * Pairs numeric state codes with message texts, grouped by range: 6000001 for validation, 601xxxx
 * for required parameters, 602xxxx for SQL checks, 603xxxx for data values, 604xxxx for missing
 * executors and 605xxxx for database exception analysis. getCode and getText fit Assert.notNull
 * and BaseException's (state, message) constructors, which look the text up as a message key.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及其提示信息（提示信息同时作为国际化的键）。
 */
public enum StateEnum {
	ILLEGAL_VALIDATE(6000001, "数据验证不通过"),
	ERROR_PARAMETER_TABLE_REQUIRED(6010001, "参数【table】不能为空"),
	ERROR_PARAMETER_PKPROPERTY_REQUIRED(6010002, "参数【pkProperty】不能为空"),
	ERROR_PARAMETER_NAME_REQUIRED(6010003, "参数【name】不能为空"),
	ERROR_PARAMETER_FULLNAME_REQUIRED(6010004, "参数【fullName】不能为空"),
	ERROR_PARAMETER_DATAMAP_REQUIRED(6010005, "参数【dataMap】不能为空"),
	ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED(6020001, "唯一性字段不能为空"),
	ERROR_SQL_FIELD_NOT_DEFAULT(6020002, "非空字段必须设置默认值"),
	ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER(6020003, "查询条件不允许包含特殊字符"),
	ERROR_DATA_NOT_STRING_ETC(6030001, "数据只能是字符串、列表或数组"),
	ERROR_DATA_TABLE_ALREADY_EXISTS(6030002, "%s中已存在%s的数据"),
	ERROR_FUNCTION_REPOSITORY_NUll(6040001, "数据仓库不能为空"),
	ERROR_FUNCTION_FROMDBEXCUTION_NUll(6040002, "从数据库获取数据的执行器不能为空"),
	ERROR_FUNCTION_EXISTINDBEXECUTIONFORINSERT_NUll(6040003, "新增时数据存在性判断的执行器不能为空"),
	ERROR_FUNCTION_EXISTINDBEXECUTIONFORUPDATE_NUll(6040004, "更新时数据存在性判断的执行器不能为空"),
	EXCEPTION_SPI_EXCEPTION_SQL_INTEGRITY_CONSTRAINT_VIOLATION(6050001, "违反数据完整性约束"),
	EXCEPTION_SPI_EXCEPTION_TABLE_COLUM_CANNOT_BE_NULL(6050002, "表字段不能为空");

	/**
	 * No two constants share a code, so a code identifies its constant.
	 */
	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
