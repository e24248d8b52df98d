package com.lc.ibps.api.base.context;

/**
 * 当前线程的上下文（当前用户、IP、访问令牌）。
 */
public interface CurrentContext {

	/**
	 * 当前用户ID
	 */
	String getCurrentUserId();

	/**
	 * 当前用户IP
	 */
	String getCurrentUserIp();

	/**
	 * 设置当前访问令牌
	 */
	void setCurrentAccessToken(String accessToken);

	/**
	 * 清空当前线程的上下文
	 */
	void cleanAll();
}
