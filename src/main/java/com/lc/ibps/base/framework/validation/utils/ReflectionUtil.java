/*
 * Reads a field by reflection and turns null into an empty string.
 */
package com.lc.ibps.base.framework.validation.utils;

import cn.hutool.core.util.ReflectUtil;

/**
 * 反射工具类。
 */
public class ReflectionUtil {

	/**
	 * 字段值，为 null 时返回空字符串
	 */
	public static Object getFieldValueIfNullReturnDefault(Object obj, String fieldName) {
		Object value = ReflectUtil.getFieldValue(obj, fieldName);
		return value == null ? "" : value;
	}
}
