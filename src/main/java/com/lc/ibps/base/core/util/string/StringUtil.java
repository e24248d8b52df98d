/*
 * Null-tolerant string helpers: concatenation that skips nulls, blank and empty checks, and list
 * joining.
 */
package com.lc.ibps.base.core.util.string;

import java.util.List;

/**
 * 字符串工具类。
 */
public class StringUtil {

	/**
	 * 拼接字符串（忽略 null）
	 */
	public static String build(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : objs) {
			if (obj != null) {
				// For example, build("a", null, 1) gives "a1"; numbers and chars are appended as
				// their text.
				sb.append(obj);
			}
		}
		return sb.toString();
	}

	public static boolean isBlank(String str) {
		// Whitespace-only counts as blank, so "  " is blank but not empty under isEmpty.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static String join(List<String> list, String separator) {
		return String.join(separator, list);
	}
}
