/*
 * Caches one JdbcTemplate per data source alias, built lazily from DynamicDataSource.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 按数据源别名提供 JdbcTemplate。
 */
@Component
public class JdbcTemplateProvider {

	private final Map<String, JdbcTemplate> jdbcTemplates = new ConcurrentHashMap<>();

	@Resource
	private DynamicDataSource dynamicDataSource;

	public JdbcTemplate getJdbcTemplate(String dsAlias) {
		// computeIfAbsent makes concurrent first calls for an alias share one template, which
		// keeps the DataSource obtained on that first call. A null alias throws, because
		// ConcurrentHashMap rejects null keys.
		return jdbcTemplates.computeIfAbsent(dsAlias, alias -> new JdbcTemplate(dynamicDataSource.getDataSource(alias)));
	}
}
