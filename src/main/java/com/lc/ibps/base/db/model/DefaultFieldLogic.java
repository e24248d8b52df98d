/*
 * Collects query clauses and joins their SQL with one relation, AND or OR.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * 一组查询条件及其之间的关系。
 */
public class DefaultFieldLogic {

	private final FieldRelation fieldRelation;
	private final List<DefaultQueryField> whereClauses = new ArrayList<>();

	public DefaultFieldLogic(FieldRelation fieldRelation) {
		this.fieldRelation = fieldRelation;
	}

	public List<DefaultQueryField> getWhereClauses() {
		// The live list is returned, and DefaultQueryFilter adds clauses through it.
		return whereClauses;
	}

	/**
	 * 各条件的 SQL 以关系连接
	 */
	public String getSql() {
		// Two clauses give "<sql1> AND <sql2>", and no clauses give an empty string. The result is
		// not wrapped in parentheses.
		StringJoiner joiner = new StringJoiner(" " + fieldRelation.value() + " ");
		for (DefaultQueryField field : whereClauses) {
			joiner.add(field.getSql());
		}
		return joiner.toString();
	}
}
