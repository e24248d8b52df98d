/*
 * Looks up tenant records as maps through a query service that is picked per application, either
 * local or remote. get returns null when tenancy is off or for the implicit SaaS tenant. Otherwise
 * it reuses the current thread's tenant if the ids match, and then falls back to getReal, which
 * caches each result in the thread context. A tenant that is found but has no schema entries is
 * rejected with an exception. The findAllPassed variants turn a comma-separated provider list into
 * a list and hand it to the query service.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantSchemaUncrateException;
import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 租户取得信息的工具类。
 */
public class TenantQueryUtil {
	/**
	 * 获取真实的租户信息（结果缓存在线程上下文中）。
	 * @param id
	 * @return
	 */
	public static Map<String, Object> getReal(String id) {
			// The key holds the tenant id, so different tenants looked up on one thread don't
			// collide. A cached empty value counts as a miss and triggers a new query.
			String key = StringUtil.build("real.", id); 
			Object obj = ThreadContextUtil.getProperty(key);
			if (BeanUtils.isEmpty(obj)) {
				ITenantQueryService tenantQueryService = getQuery();
				Map<String, Object> po = tenantQueryService.get(id);
				ThreadContextUtil.addProperty(key, po);
				return po;
			} else {
				return (Map<String, Object>) obj;
			}

	}
	
	/**
	 * 根据租户ID获取租户信息
	 * @param id　租户ID （SAAS 隐式租户 ID 为 -999）
	 * @return 没有查询到则返回空(非多租户版本时，也返回null)
	 */
	public static Map<String, Object> get(String id) {
		// 如果租户未启用，或为 SaaS 隐式租户
		if (!TenantUtil.isTenantEnabled() || "-999".equals(id)) { // SaaS 隐式租户 ID 为 -999
			return null;
		}

		/*
		 * 假如当前（线程上下文）的租户信息恰好是需要查询的租户信息，
		 * 则直接从当前线程上下文中返回，不再查询
 		 */
		Object tenant = TenantContext.getTenant(); // 当前租户
		if(BeanUtils.isNotEmpty(tenant)){
			Map<String, Object> po = (Map<String, Object>) tenant;
			// The requested id is the receiver of equals here, so a null id would throw once a
			// current tenant is present.
			if (id.equals(po.get("id"))) { // 要查询的租户信息正是当前租户，即可返回
				return po;
			}
		}
		
		// Reached when no current tenant is set or its id differs.
		Map<String, Object> po = getReal(id);
		
		if (BeanUtils.isNotEmpty(po)) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> saasTenantSchemaPos = (List<Map<String, Object>>) po.get("saasTenantSchemaPos");
			// 如果租户未创建对应的schema，抛出异常
			if(BeanUtils.isEmpty(saasTenantSchemaPos)){
				// Thrown only for a tenant that was found; an unknown tenant yields null instead.
				throw new TenantSchemaUncrateException(I18nUtil.getMessage("com.lc.ibps.base.db.tenant.utils.TenantQueryUtil.get.ex"));
			}
		}
		return po;
	}

	/**
	 * 获取所有审核通过，或者状态未更新过的租户
	 * @return
	 */
	public static List<Map> findAllPassed() {
		ITenantQueryService tenantQueryService = getQuery();
		// Unlike the overload that takes a string, this one calls the service's findAllPassed.
		return tenantQueryService.findAllPassed();
	}

	/**
	 * 获取所有审核通过, 或者状态未更新过的租户
	 * @return 使用定时器配置的 providerIds 进行查询
	 */
	public static List<Map> findAllPassed4Bpm() {
		// The reminder property supplies the provider list, and both providers are used when it is
		// absent.
		String providerIds = AppUtil.getProperty("com.lc.ibps.quartz.reminder.providerIds",
				"ibps-business-provider,ibps-platform-provider");
		return findAllPassed(providerIds);
	}
	
	/**获取所有审核通过, 或者状态未更新过的租户
	 * @return
	 */
	public static List<Map> findAllPassed(String providerIds) {
		// Blank input, including null, falls back to the same two default providers.
		if(StringUtil.isBlank(providerIds)) {
			providerIds = "ibps-business-provider,ibps-platform-provider";
		}
		
		// Entries are not trimmed, so "a, b" yields " b" with a leading space.
		String [] providerIdsArr = providerIds.split(",");
		List<String> providerIdsList = Arrays.asList(providerIdsArr);
		ITenantQueryService tenantQueryService = getQuery();
		// Although it shares the name, this overload queries findAllCreated with the provider
		// list.
		return tenantQueryService.findAllCreated(providerIdsList);
	}

	/**
	 * 当前应用在本地租户应用列表中时使用本地查询服务，否则使用远程查询服务
	 */
	public static ITenantQueryService getQuery() {
		// The remote bean is always fetched first and is replaced only when the current
		// application is listed.
		ITenantQueryService tenantQueryService = (ITenantQueryService) AppUtil.getBean("remoteTenantQueryService");
		String providerIdsStr = AppUtil.getProperty("app.tenant.local.ids", "ibps-oauthserver-provider,ibps-platform-provider");
		String [] providerIdsArr = providerIdsStr.split(",");
		List<String> providerIdsList = Arrays.asList(providerIdsArr);
		String currentProviderId = AppUtil.getApplicationName();
		// Matches the running application's name exactly; for example, ibps-platform-provider with
		// the default list gets the local service.
		if(providerIdsList.contains(currentProviderId)) {
			tenantQueryService = (ITenantQueryService) AppUtil.getBean("localTenantQueryService");
		}
		return tenantQueryService;
	}
}
