/*
 * Formats a date with a pattern string through Hutool's DateUtil.
 */
package com.lc.ibps.base.core.util.time;

import java.util.Date;

import cn.hutool.core.date.DateUtil;

/**
 * 日期格式化工具类。
 */
public class DateFormatUtil {

	public static String format(Date date, String pattern) {
		return DateUtil.format(date, pattern);
	}
}
