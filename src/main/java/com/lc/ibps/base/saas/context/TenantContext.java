/*
 * Keeps per-thread tenant state in ThreadLocals: tenant id, tenant object, data-source alias and
 * two ignore flags. While either flag is true, the id and alias getters return null but the stored
 * values stay, so clearing the flag brings them back. clear removes everything; pooled threads
 * otherwise keep ThreadLocal values into their next task.
 */
package com.lc.ibps.base.saas.context;

/**
 * 当前线程的租户上下文；忽略租户期间取不到租户ID与数据源别名。
 */
public class TenantContext {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
	private static final ThreadLocal<Object> TENANT = new ThreadLocal<>();
	private static final ThreadLocal<String> DS_ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> IGNORE = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> IGNORE_ONE = new ThreadLocal<>();

	private static boolean isIgnored() {
		// Boolean.TRUE.equals treats an unset (null) flag as false.
		return Boolean.TRUE.equals(IGNORE.get()) || Boolean.TRUE.equals(IGNORE_ONE.get());
	}

	public static String getCurrentTenantId() {
		return isIgnored() ? null : TENANT_ID.get();
	}

	public static void setCurrentTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	/**
	 * 当前租户信息
	 */
	public static Object getTenant() {
		// Not affected by the ignore flags.
		return TENANT.get();
	}

	public static void setTenant(Object tenant) {
		TENANT.set(tenant);
	}

	/**
	 * 当前租户的数据源别名
	 */
	public static String getTenantDsAlias() {
		return isIgnored() ? null : DS_ALIAS.get();
	}

	public static void setTenantDsAlias(String dsAlias) {
		DS_ALIAS.set(dsAlias);
	}

	/**
	 * 忽略租户（以平台身份操作）
	 */
	public static void ignore() {
		IGNORE.set(true);
	}

	public static void clearIgnore() {
		IGNORE.remove();
	}

	/**
	 * 在一次操作中忽略租户
	 */
	public static void ignoreOne(boolean ignore) {
		// Unlike ignore, this takes a value, so ignoreOne(false) turns the flag off without
		// removing it.
		IGNORE_ONE.set(ignore);
	}

	public static void clearIgnoreOne() {
		IGNORE_ONE.remove();
	}

	/**
	 * 清空当前线程的租户上下文
	 */
	public static void clear() {
		TENANT_ID.remove();
		TENANT.remove();
		DS_ALIAS.remove();
		IGNORE.remove();
		IGNORE_ONE.remove();
	}
}
