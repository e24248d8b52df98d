/*
 * Reads a typed configuration property with a default, delegating to AppUtil's environment.
 */
package com.lc.ibps.base.core.util;

/**
 * 环境配置工具类。
 */
public class EnvUtil {

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return AppUtil.getProperty(key, targetType, defaultValue);
	}
}
