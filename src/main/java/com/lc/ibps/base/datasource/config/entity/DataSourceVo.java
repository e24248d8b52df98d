/*
 * Plain holder for one data source definition: alias, database type, connection settings, a
 * default flag and a map of extra pool variables. DataSourceXmlUtil and DataSourceYmlUtil fill it,
 * and DataSourceDefService turns its connection settings into a DataSource.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据源定义。
 */
public class DataSourceVo {
	private String alias;
	private String dbType;
	private String driverClassName;
	private String driverUrl;
	private String userName;
	private String password;
	/**
	 * Exposed through getIsDefault and setIsDefault, so bean property binding names the property
	 * isDefault.
	 */
	private boolean isDefault;
	/**
	 * Starts as an empty mutable map, so the XML and YAML readers can putAll into it without a
	 * null check.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
