/*
 * Splits an array into consecutive pages.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分页工具类。
 */
public class PageUtils {

	/**
	 * 按页大小切分数组
	 */
	public static <T> List<T[]> getAllPageDatas(int size, T[] all) {
		List<T[]> pages = new ArrayList<>();
		for (int from = 0; from < all.length; from += size) {
			// The last page may be shorter: 7 items with size 3 give pages of 3, 3 and 1. An empty
			// array gives an empty list. Size must be positive.
			pages.add(Arrays.copyOfRange(all, from, Math.min(from + size, all.length)));
		}
		return pages;
	}
}
