/*
 * Collects query conditions, in an AND group by default, and turns them into one parameter map for
 * a Mapper: the joined condition SQL under whereSql plus each condition's value. setFieldLogic
 * replaces the group and discards conditions already added. getParams does not use the page
 * setting.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

import java.util.HashMap;
import java.util.Map;

import org.springframework.data.domain.Pageable;

/**
 * 默认的查询过滤器：条件 SQL（whereSql）与参数值交给 Mapper 执行。
 */
public class DefaultQueryFilter implements QueryFilter {

	private Pageable page;
	private DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.AND);

	public Pageable getPage() {
		return page;
	}

	public void setPage(Pageable page) {
		this.page = page;
	}

	public void setFieldLogic(DefaultFieldLogic fieldLogic) {
		this.fieldLogic = fieldLogic;
	}

	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP queryOP) {
		// The field name is passed for both the field and the parameter name.
		fieldLogic.getWhereClauses().add(new DefaultQueryField(field, field, queryOP, value, realValue));
	}

	@Override
	public boolean hasFilter() {
		return !fieldLogic.getWhereClauses().isEmpty();
	}

	/**
	 * Mapper 参数：whereSql 为条件 SQL，其余为 #{参数} 的值
	 */
	public Map<String, Object> getParams() {
		Map<String, Object> params = new HashMap<>();
		params.put("whereSql", fieldLogic.getSql());
		for (DefaultQueryField field : fieldLogic.getWhereClauses()) {
			String param = field.getParam();
			// The key is the parameter after its first dot, so "t.name" becomes "name"; without a
			// dot indexOf is -1 and the whole name is kept. Conditions on the same name overwrite
			// each other, and the last one wins.
			params.put(param.substring(param.indexOf('.') + 1), field.getValue());
		}
		return params;
	}
}
