/*
 * MySQL table operator whose index work goes to the program's MySQLIndexOperator bean.
 */
package com.lc.ibps.demo;

import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 调用方的表操作：MySQL，索引交给程序的 MySQLIndexOperator。
 */
@Component
public class DemoTableOperator extends BaseTableOperator {

	@Resource
	private MySQLIndexOperator mySQLIndexOperator;

	/**
	 * Runs after field injection, so the injected index operator is set before the bean is used.
	 */
	@PostConstruct
	void init() {
		setIndexOperator(mySQLIndexOperator);
	}

	@Override
	public String getDbType() {
		return "mysql";
	}
}
