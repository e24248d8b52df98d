/*
 * Copies every entry of a map into the current thread's SLF4J MDC, leaving other keys in place.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志工具类。
 */
public class LogUtil {

	/**
	 * 放入日志上下文
	 */
	public static void setMDC(Map<String, String> contextMap) {
		contextMap.forEach(MDC::put);
	}
}
