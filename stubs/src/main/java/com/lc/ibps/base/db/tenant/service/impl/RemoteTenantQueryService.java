/*
 * Answers each tenant query by passing it unchanged to LocalTenantQueryService.
 */
package com.lc.ibps.base.db.tenant.service.impl;

import com.lc.ibps.base.db.tenant.service.ITenantQueryService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 【替身】远程租户查询服务：代表平台服务器的租户查询 API（此处无法获得）。
 * 该 API 读取的就是平台的租户表，所以这里交给读取同一张表的本地服务回答。
 */
@Service("remoteTenantQueryService")
public class RemoteTenantQueryService implements ITenantQueryService {

	@Resource
	private LocalTenantQueryService localTenantQueryService;

	@Override
	public Map<String, Object> get(String id) {
		return localTenantQueryService.get(id);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map> findAllPassed() {
		return localTenantQueryService.findAllPassed();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List<Map> findAllCreated(List<String> providerIds) {
		return localTenantQueryService.findAllCreated(providerIds);
	}
}
