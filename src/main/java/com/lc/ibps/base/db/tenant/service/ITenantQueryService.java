package com.lc.ibps.base.db.tenant.service;

import java.util.List;
import java.util.Map;

/**
 * 租户查询服务。
 */
public interface ITenantQueryService {

	/**
	 * 租户信息（id、name、status、saasTenantSchemaPos），不存在时为 null
	 */
	Map<String, Object> get(String id);

	/**
	 * 审核通过或状态未更新过的租户
	 */
	@SuppressWarnings("rawtypes")
	List<Map> findAllPassed();

	/**
	 * 在这些服务提供者下已创建 schema 的租户
	 */
	@SuppressWarnings("rawtypes")
	List<Map> findAllCreated(List<String> providerIds);
}
