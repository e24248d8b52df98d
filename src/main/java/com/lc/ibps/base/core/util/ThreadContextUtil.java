/*
 * Per-thread key-value store. Each thread gets its own HashMap on first use, and entries stay on
 * that thread, pooled ones included, until overwritten.
 */
package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程上下文属性。
 */
public class ThreadContextUtil {

	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	public static Object getProperty(String key) {
		return CONTEXT.get().get(key);
	}

	public static void addProperty(String key, Object value) {
		CONTEXT.get().put(key, value);
	}
}
