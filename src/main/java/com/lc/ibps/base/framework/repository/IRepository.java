/*
 * Repository contract for persistent objects by primary key, with filtered queries and a
 * per-thread switch that bypasses caching.
 */
package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.List;

/**
 * 数据仓库。
 */
public interface IRepository<PK extends Serializable, P extends PO<PK>> {

	/**
	 * 按 SQL 键查询
	 */
	List<P> queryByKey(String sqlKey, String countKey, QueryFilter queryFilter, boolean skipCache);

	P get(PK id);

	List<P> query(QueryFilter queryFilter);

	/**
	 * 当前线程跳过缓存
	 */
	void setSkipCache();

	/**
	 * Undoes setSkipCache for the current thread once the work needing fresh data is done.
	 */
	void removeSkipCache();
}
