/*
 * Keeps the current user id, client IP and access token per thread. The ThreadLocals are static,
 * so every instance reads the same per-thread values. On pooled request threads cleanAll has to
 * run when the work ends, or the next task on that thread sees the old values.
 */
package com.lc.ibps.base.core.context;

import com.lc.ibps.api.base.context.CurrentContext;

import org.springframework.stereotype.Component;

/**
 * 绑定在当前线程上的上下文。
 */
@Component
public class ThreadCurrentContext implements CurrentContext {

	private static final ThreadLocal<String> USER_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> USER_IP = new ThreadLocal<>();
	private static final ThreadLocal<String> ACCESS_TOKEN = new ThreadLocal<>();

	@Override
	public String getCurrentUserId() {
		return USER_ID.get();
	}

	public void setCurrentUserId(String userId) {
		USER_ID.set(userId);
	}

	@Override
	public String getCurrentUserIp() {
		return USER_IP.get();
	}

	public void setCurrentUserIp(String ip) {
		USER_IP.set(ip);
	}

	public String getCurrentAccessToken() {
		return ACCESS_TOKEN.get();
	}

	@Override
	public void setCurrentAccessToken(String accessToken) {
		ACCESS_TOKEN.set(accessToken);
	}

	@Override
	public void cleanAll() {
		USER_ID.remove();
		USER_IP.remove();
		ACCESS_TOKEN.remove();
	}
}
