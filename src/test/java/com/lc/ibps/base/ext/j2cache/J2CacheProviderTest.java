/*
 * Starts the application, checks that core beans exist, then calls the /j2cache-manage endpoints
 * through TestRestTemplate. The endpoint test lists the cache regions, flushes one region and then
 * all of them, and reloads the cache loaders while counting the loads DemoCacheLoading records.
 * The last test turns off the provider's enabled field by reflection and restores it in a finally
 * block, so the other tests see it on.
 */
package com.lc.ibps.base.ext.j2cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;
import com.lc.ibps.base.db.config.DatabaseCommonConfig;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.demo.DemoCacheLoading;
import com.lc.ibps.demo.DemoPo;
import com.lc.ibps.demo.service.DemoService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import net.oschina.j2cache.CacheChannel;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 启动程序与缓存管理接口。
 */
class J2CacheProviderTest extends AppTestBase {

	@Autowired
	private TestRestTemplate rest;
	@Resource
	private J2CacheProvider j2CacheProvider;
	@Resource
	private CacheChannel cacheChannel;
	@Resource
	private DemoCacheLoading demoCacheLoading;
	@Resource
	private DemoService demoService;

	@Test
	void startedProgramHoldsTheBeans() {
		for (Class<?> type : new Class<?>[] { CurrentContext.class, DynamicDataSource.class, JdbcTemplateProvider.class, IDataSourceDefService.class,
				DatabaseCommonConfig.class, DataSourcePlatformConfig.class, DataSourcePlatformInfoConfig.class, UniquePropertyValidator.class,
				IConcurrentCollectionManager.class, RedissonClient.class, CacheChannel.class }) {
			// Each type must resolve to a bean in the started context, and its name is the failure
			// message.
			assertNotNull(AppUtil.getBean(type), type.getName());
		}
		assertNotNull(AppUtil.getBean("localTenantQueryService"));
		assertNotNull(AppUtil.getBean("remoteTenantQueryService"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void endpointsListFlushAndLoad() throws InterruptedException {
		Map<String, Object> index = rest.getForObject("/j2cache-manage", Map.class);
		List<Map<String, Object>> caches = (List<Map<String, Object>>) index.get("caches");
		// The regions are listed in this order, and the default region expires after 1800.
		// initCaches maps each loader bean name to its label.
		assertEquals(List.of("default", "ibps.tenant", "ibps.user"), caches.stream().map(c -> c.get("region")).collect(java.util.stream.Collectors.toList()));
		assertEquals(1800, caches.get(0).get("expire"));
		assertEquals(Map.of("demoCacheLoading", "演示"), index.get("initCaches"));

		cacheChannel.set("default", "k", "v");
		cacheChannel.set("ibps.user", "k", "v");
		// Flushing default empties only that region; ibps.user keeps its key until the all-regions
		// flush.
		assertEquals(HttpStatus.OK, rest.getForEntity("/j2cache-manage/flush?region=default", Boolean.class).getStatusCode());
		assertNull(cacheChannel.get("default", "k").getValue());
		assertNotNull(cacheChannel.get("ibps.user", "k").getValue());
		rest.getForEntity("/j2cache-manage/all/flush", Boolean.class);
		assertNull(cacheChannel.get("ibps.user", "k").getValue());

		// Waits up to 20 seconds for the scheduled load, so that load does not mix into the counts
		// below.
		assertTrue(demoCacheLoading.scheduled.await(20, TimeUnit.SECONDS));
		// Adds a row so the full load has something new to record.
		demoService.create(new DemoPo(null, "cache-" + System.nanoTime()));
		int before = demoCacheLoading.loaded.size();
		rest.getForEntity("/j2cache-manage/all/load", Boolean.class);
		int afterAll = demoCacheLoading.loaded.size();
		assertTrue(afterAll > before);
		rest.getForEntity("/j2cache-manage/load/cache?beanName=demoCacheLoading", Boolean.class);
		// Loading the single bean adds the same number again. With before 3 and afterAll 5, the
		// total becomes 7, which is 2 times 5 minus 3.
		assertEquals(2 * afterAll - before, demoCacheLoading.loaded.size());
	}

	@Test
	@SuppressWarnings("rawtypes")
	void actionsForbiddenAndIndexEmptyWhenDisabled() {
		// The enabled field is set by reflection and reset in the finally block.
		ReflectionTestUtils.setField(j2CacheProvider, "enabled", false);
		try {
			ResponseEntity<Map> index = rest.getForEntity("/j2cache-manage", Map.class);
			assertEquals(HttpStatus.OK, index.getStatusCode());
			// The index still answers 200 but has no caches entry.
			assertNull(index.getBody().get("caches"));
			for (String path : new String[] { "/flush?region=default", "/all/flush", "/all/load", "/load/cache?beanName=demoCacheLoading" }) {
				ResponseEntity<String> response = rest.getForEntity("/j2cache-manage" + path, String.class);
				// Each action is refused with 403 while the provider is disabled.
				assertEquals(HttpStatus.FORBIDDEN, response.getStatusCode(), path);
			}
		} finally {
			ReflectionTestUtils.setField(j2CacheProvider, "enabled", true);
		}
	}
}
