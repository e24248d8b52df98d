/*
 * Binds the list of platform data sources from configuration under
 * com.lc.db.datasources.platform-info, and DataSourceYmlUtil copies each entry into a new
 * DataSourceVo. With no configuration the list stays empty, so no data sources are produced.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 平台数据源信息（YAML 配置方式）。
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.datasources.platform-info")
public class DataSourcePlatformInfoConfig {

	private List<DataSourceVo> datasources = new ArrayList<>();

	public List<DataSourceVo> getDatasources() {
		return datasources;
	}

	public void setDatasources(List<DataSourceVo> datasources) {
		this.datasources = datasources;
	}
}
