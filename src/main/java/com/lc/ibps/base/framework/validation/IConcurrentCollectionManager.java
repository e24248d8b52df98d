package com.lc.ibps.base.framework.validation;

import java.util.Map;

/**
 * 具名的并发集合管理。
 */
public interface IConcurrentCollectionManager {

	/**
	 * 取得具名的并发 Map，不存在时创建
	 */
	Map<String, Long> getMap(String mapName);
}
