/*
 * Throws a coded BaseException, whose message is looked up as an i18n key, when a required object
 * is null.
 */
package com.lc.ibps.base.core.exception;

/**
 * 断言工具类。
 */
public class Assert {

	/**
	 * 对象为 null 时抛出带状态码的异常
	 */
	public static void notNull(Object object, String message, int code) {
		if (object == null) {
			throw new BaseException(code, message);
		}
	}
}
