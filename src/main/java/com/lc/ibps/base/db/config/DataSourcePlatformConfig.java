/*
 * Binds pool variables common to all platform data sources. The XML and YAML readers copy them
 * into each data source before its own variables, so per-source values override them.
 */
package com.lc.ibps.base.db.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 平台数据源的公共配置：各数据源默认的连接池变量（如 validationQuery）。
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.datasources.platform")
public class DataSourcePlatformConfig {

	private Map<String, Object> variables = new HashMap<>();

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
