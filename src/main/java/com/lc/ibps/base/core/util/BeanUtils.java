/*
 * Emptiness checks across strings, collections, maps and arrays, plus a property copy whose
 * argument order is reversed from Spring's.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Bean 工具类。
 */
public class BeanUtils {

	/**
	 * null、空白字符串、空集合、空Map、空数组为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return o.toString().trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other object, such as a number or a bean, is never empty; for example, 0 and new
		// Object() both return false.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 复制属性：从 orig 复制到 dest
	 */
	public static void copyProperties(Object dest, Object orig) {
		// Spring's method takes (source, target), so orig goes first here; properties are matched
		// by name and compatible type.
		org.springframework.beans.BeanUtils.copyProperties(orig, dest);
	}
}
