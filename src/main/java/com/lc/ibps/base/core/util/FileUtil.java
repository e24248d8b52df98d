/*
 * Reads a classpath resource into a string, decoding it as UTF-8 through Hutool's ResourceUtil.
 */
package com.lc.ibps.base.core.util;

import java.nio.charset.StandardCharsets;

import cn.hutool.core.io.resource.ResourceUtil;

/**
 * 文件工具类。
 */
public class FileUtil {

	/**
	 * 读取类路径下的文件内容，文件不存在时抛出异常
	 */
	public static String readByClassPath(String path) {
		return ResourceUtil.readStr(path, StandardCharsets.UTF_8);
	}
}
