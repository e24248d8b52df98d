/*
 * Repository that runs MyBatis statements of the com.lc.ibps.demo.Demo namespace, passing the
 * filter's parameters straight to the mapper. It counts filtered queries so tests can see how many
 * lookups a caller made.
 */
package com.lc.ibps.demo;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.repository.IRepository;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Component;

/**
 * 调用方的数据仓库：条件由 DefaultQueryFilter 交给 Mapper；记录条件查询的次数。
 */
@Component
public class DemoRepository implements IRepository<String, DemoPo> {

	/**
	 * Raised only by query(); get and direct queryByKey calls are not counted, so tests compare
	 * readings taken before and after a call.
	 */
	public final AtomicInteger queries = new AtomicInteger();
	/**
	 * Per-thread flag, set by setSkipCache and cleared by removeSkipCache.
	 */
	public final ThreadLocal<Boolean> skipCache = new ThreadLocal<>();

	@Resource
	private SqlSessionTemplate sqlSessionTemplate;

	@Override
	public List<DemoPo> queryByKey(String sqlKey, String countKey, QueryFilter queryFilter, boolean skip) {
		// The cast requires a DefaultQueryFilter, and countKey and skip are ignored; only the
		// filter's params reach the statement.
		return sqlSessionTemplate.selectList("com.lc.ibps.demo.Demo." + sqlKey, ((DefaultQueryFilter) queryFilter).getParams());
	}

	@Override
	public DemoPo get(String id) {
		return sqlSessionTemplate.selectOne("com.lc.ibps.demo.Demo.get", id);
	}

	@Override
	public List<DemoPo> query(QueryFilter queryFilter) {
		queries.incrementAndGet();
		return queryByKey("query", null, queryFilter, true);
	}

	@Override
	public void setSkipCache() {
		skipCache.set(true);
	}

	@Override
	public void removeSkipCache() {
		skipCache.remove();
	}
}
