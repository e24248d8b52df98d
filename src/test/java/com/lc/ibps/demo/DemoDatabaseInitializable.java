/*
 * Database initializer that, when initialize is called, reads the platform's tenant schemas
 * through loadSchemas and keeps the result for tests to inspect.
 */
package com.lc.ibps.demo;

import com.lc.ibps.base.db.bootstrap.AbstractDatabaseInitializable;
import com.lc.ibps.base.framework.model.OperatorParamter;

import org.springframework.stereotype.Component;

/**
 * 调用方的数据库初始化器：启动时读取平台的租户 schema。
 */
@Component
public class DemoDatabaseInitializable extends AbstractDatabaseInitializable {

	/**
	 * Volatile so a test thread sees the array written by whichever thread ran initialize.
	 */
	public volatile OperatorParamter[] startupSchemas;

	@Override
	public void initialize() {
		startupSchemas = loadSchemas();
	}
}
