/*
 * Maps each comparison to its SQL operator text. Several constants share the same text: LIKE,
 * LEFT_LIKE and RIGHT_LIKE all give like. Code that must tell them apart has to compare the
 * constant itself, not op().
 */
package com.lc.ibps.api.base.query;

/**
 * 查询运算符。
 */
public enum QueryOP {
	EQUAL("="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), GREAT(">"), GREAT_EQUAL(">="),
	LIKE("like"), NOTLIKE("not like"), LEFT_LIKE("like"), NOT_LEFT_LIKE("not like"),
	RIGHT_LIKE("like"), NOT_RIGHT_LIKE("not like"),
	IS_EMPTY("= ''"), NOTEMPTY("!= ''"), IS_NULL("is null"), NOTNULL("is not null"),
	IN("in"), NOTIN("not in"), INSTEAD_IN(""), INSTEAD_NOTIN(""), BETWEEN("between"), NOTBETWEEN("not between");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	/**
	 * SQL 运算符
	 */
	public String op() {
		return op;
	}
}
