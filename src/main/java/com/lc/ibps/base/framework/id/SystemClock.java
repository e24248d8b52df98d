/*
 * Wraps the system clock for millisecond timestamps and whole-second differences between them.
 */
package com.lc.ibps.base.framework.id;

/**
 * 系统时钟。
 */
public class SystemClock {

	/**
	 * 当前时间（毫秒）
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * 两个时间（毫秒）相差的秒数，不为负
	 */
	public static long diff(long time1, long time2) {
		// Integer division truncates, so 2500 ms apart gives 2, and argument order does not
		// matter.
		return Math.abs(time1 - time2) / 1000;
	}
}
