package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.stereotype.Component;

/**
 * 以 Hikari 连接池创建数据源。
 */
@Component
public class DataSourceDefService implements IDataSourceDefService {

	@Override
	public DataSource createDataSource(DataSourceVo dataSourceVo) {
		HikariDataSource dataSource = new HikariDataSource();
		if (StringUtil.isNotBlank(dataSourceVo.getDriverClassName())) {
			dataSource.setDriverClassName(dataSourceVo.getDriverClassName());
		}
		dataSource.setJdbcUrl(dataSourceVo.getDriverUrl());
		dataSource.setUsername(dataSourceVo.getUserName());
		dataSource.setPassword(dataSourceVo.getPassword());
		Object validationQuery = dataSourceVo.getVariables().get("validationQuery");
		if (validationQuery != null) {
			dataSource.setConnectionTestQuery(validationQuery.toString());
		}
		return dataSource;
	}
}
