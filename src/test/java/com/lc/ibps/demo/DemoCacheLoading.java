/*
 * Cache loader for the test context that loads demo rows through DemoRepository under the region
 * name 演示 and keeps what it loads in public lists. Tests can inspect those lists and wait on
 * scheduled until initialize has run.
 */
package com.lc.ibps.demo;

import com.lc.ibps.base.db.bootstrap.AbstractCacheLoadingInitializable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 调用方的缓存加载器：经数据仓库加载演示数据，记录加载到的实体。
 */
@Component
public class DemoCacheLoading extends AbstractCacheLoadingInitializable {

	public final CountDownLatch scheduled = new CountDownLatch(1);
	public final List<Object> loaded = new ArrayList<>();
	public final List<Object> extraLoaded = new ArrayList<>();

	@Resource
	private DemoRepository demoRepository;

	@Override
	public String getRegionName() {
		return "演示";
	}

	@Override
	public void initialize() {
		super.initialize();
		// Counted down only after the parent's initialize returns, so a waiter knows the loading
		// has at least been set up.
		scheduled.countDown();
	}

	@Override
	protected void loading() {
		// The first callback receives ids and appends them to extraLoaded, the second receives
		// entities and appends them to loaded, and both return null.
		loading(demoRepository, "demo", id -> {
			extraLoaded.add(id);
			return null;
		}, po -> {
			loaded.add(po);
			return null;
		});
	}
}
