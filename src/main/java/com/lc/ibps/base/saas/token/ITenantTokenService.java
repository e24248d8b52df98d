/*
 * Supplies the access token for tenant requests through a single getter.
 */
package com.lc.ibps.base.saas.token;

/**
 * 租户访问令牌服务。
 */
public interface ITenantTokenService {

	String getAccessToken();
}
