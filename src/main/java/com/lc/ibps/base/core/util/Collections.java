/*
 * Null-safe emptiness check: a null collection counts as empty, so callers need no separate null
 * test.
 */
package com.lc.ibps.base.core.util;

import java.util.Collection;

/**
 * 集合工具类。
 */
public class Collections {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
