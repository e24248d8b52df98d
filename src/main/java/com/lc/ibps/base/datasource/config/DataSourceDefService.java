/*
 * Turns a DataSourceVo's URL, user name, password and optional driver class into a Spring
 * DriverManagerDataSource.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

/**
 * 创建不带连接池的数据源：每次取连接时新建，用完即关闭，平台库的偶尔查询不留下打开的连接。
 */
@Component
public class DataSourceDefService implements IDataSourceDefService {

	@Override
	public DataSource createDataSource(DataSourceVo dataSourceVo) {
		DriverManagerDataSource dataSource = new DriverManagerDataSource(dataSourceVo.getDriverUrl(), dataSourceVo.getUserName(), dataSourceVo.getPassword());
		// Without a driver class name, the JDBC DriverManager picks a driver from the URL, so a
		// matching driver must be on the classpath.
		if (StringUtil.isNotBlank(dataSourceVo.getDriverClassName())) {
			dataSource.setDriverClassName(dataSourceVo.getDriverClassName());
		}
		return dataSource;
	}
}
