/*
 * Tests a demo cache loader against its caffeine region settings, a shared Redis timestamp, a
 * Redis lock and its enable and delay properties. Before each test it waits for the scheduled
 * first run, inserts a fresh row so loading has data, and sets the lock expiry to one second.
 * Loads are counted by how much the loader's loaded list grows. That list is never reset between
 * tests, so each test compares against its own starting size.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.db.model.CacheConfig;
import com.lc.ibps.base.db.util.CaffeineUtil;
import com.lc.ibps.demo.DemoCacheLoading;
import com.lc.ibps.demo.DemoPo;
import com.lc.ibps.demo.service.DemoService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

/**
 * 缓存区域配置与缓存预热。
 */
class AbstractCacheLoadingInitializableTest extends AppTestBase {

	@Resource
	private DemoCacheLoading demoCacheLoading;
	@Resource
	private DemoService demoService;
	@Resource
	private RedissonClient redissonClient;

	/**
	 * Redis counter named DemoCacheLoading.timestamp; tests set it to make a load due or not yet
	 * due.
	 */
	private RAtomicLong timestamp;

	@BeforeEach
	void startedOnSchedule() throws InterruptedException {
		assertTrue(demoCacheLoading.scheduled.await(20, TimeUnit.SECONDS), "the scheduled first run");
		// The nanoTime suffix keeps the name unique, so at least one new row exists for loading to
		// fetch.
		demoService.create(new DemoPo(null, "warm-" + System.nanoTime()));
		timestamp = redissonClient.getAtomicLong("DemoCacheLoading.timestamp");
		setProperty("com.lc.ibps.initialzation.cache.lock.expire-time-seconds", 1);
	}

	@Test
	void regionSettingsFromCaffeineProperties() {
		assertEquals(86400, CaffeineUtil.load("ibps.user").getExpire());
		assertNull(CaffeineUtil.load("unknown"));
		// Three regions are configured in all, and exactly two of them, ibps.tenant and ibps.user,
		// carry the "ibps." prefix.
		assertEquals(3, CaffeineUtil.load().size());
		List<CacheConfig> ibps = CaffeineUtil.loadByPrefix("ibps.");
		assertEquals(List.of("ibps.tenant", "ibps.user"), ibps.stream().map(CacheConfig::getRegion).sorted().collect(Collectors.toList()));
		assertEquals("ibps.", ibps.get(0).getPrefix());
	}

	@Test
	void loadsNowOrWhenDue() {
		// Zero places the last load far in the past, so the first period-respecting call loads.
		timestamp.set(0);
		int size = demoCacheLoading.loaded.size();
		demoCacheLoading.initialize(true);
		int rows = demoCacheLoading.loaded.size() - size;
		assertTrue(rows > 0);
		// Each loaded entity has a matching extra load, so both lists grow in step.
		assertEquals(demoCacheLoading.loaded.size(), demoCacheLoading.extraLoaded.size());
		assertTrue(demoCacheLoading.loaded.stream().allMatch(po -> ((DemoPo) po).getName() != null), "every id fetched through get");

		// Passing true respects the period, and the timestamp was just refreshed, so nothing
		// loads. Passing false loads anyway and adds another rows entries.
		demoCacheLoading.initialize(true);
		assertEquals(size + rows, demoCacheLoading.loaded.size(), "inside the period");
		demoCacheLoading.initialize(false);
		assertEquals(size + 2 * rows, demoCacheLoading.loaded.size(), "loads now");
	}

	@Test
	void dueWhenThePeriodLessTheWaveHasPassed() {
		assertEquals(1800, demoCacheLoading.getPeriod());
		int size = demoCacheLoading.loaded.size();
		// Trace: with a period of 1800 s, a last load 1780 s ago does not trigger loading and one
		// 1791 s ago does. So the due point falls between 9 and 20 seconds before the full period.
		timestamp.set(System.currentTimeMillis() - (1800 - 20) * 1000L);
		demoCacheLoading.initialize(true);
		assertEquals(size, demoCacheLoading.loaded.size());
		timestamp.set(System.currentTimeMillis() - (1800 - 9) * 1000L);
		demoCacheLoading.initialize(true);
		assertTrue(demoCacheLoading.loaded.size() > size);
	}

	@Test
	void periodWithoutRegionIsTwelveHours() {
		// Region "unknown" has no caffeine settings, so getPeriod falls back to 12 hours, that is
		// 43200 seconds; loading is never reached here.
		AbstractCacheLoadingInitializable unknownRegion = new AbstractCacheLoadingInitializable() {
			@Override
			protected String getRegion() {
				return "unknown";
			}

			@Override
			public String getRegionName() {
				return "unknown";
			}

			@Override
			protected void loading() {
				throw new UnsupportedOperationException();
			}
		};
		assertEquals(12 * 60 * 60, unknownRegion.getPeriod());
	}

	@Test
	void periodZeroRunsOnceAfterTheDelay() throws InterruptedException {
		CountDownLatch ran = new CountDownLatch(1);
		// Scheduled scheme with no region period. Calling onApplicationEvent with a null event
		// starts it, and the latch shows initialize ran within five seconds.
		AbstractInitializable sizeOnlyRegion = new AbstractInitializable() {
			@Override
			public String getScheme() {
				return "scheduled";
			}

			@Override
			public void initialize() {
				ran.countDown();
			}
		};
		sizeOnlyRegion.onApplicationEvent(null);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	void skippedWhileTheLockIsHeldElsewhere() throws InterruptedException {
		// Same lock name the loader uses. It is held from a second thread because a Redisson lock
		// is reentrant for its owning thread, so holding it here would not block the loader.
		RLock lock = redissonClient.getLock("DemoCacheLoading");
		CountDownLatch locked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			lock.lock();
			locked.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				lock.unlock();
			}
		});
		holder.start();
		// Waits until the lock is actually held before calling initialize.
		assertTrue(locked.await(5, TimeUnit.SECONDS));
		int size = demoCacheLoading.loaded.size();
		// false would force a load, so an unchanged size shows that the held lock alone stopped
		// it.
		demoCacheLoading.initialize(false);
		// Release and join before asserting, so the lock is free again for later tests.
		release.countDown();
		holder.join();
		assertEquals(size, demoCacheLoading.loaded.size());
	}

	@Test
	void disabledAndDelayedByProperties() {
		int size = demoCacheLoading.loaded.size();
		// Either the default switch or the cache-specific switch set to false disables the loader;
		// it is enabled only when both are true.
		setProperty("com.lc.ibps.initialzation.default.cache.enabled", false);
		assertFalse(demoCacheLoading.isEnabled());
		demoCacheLoading.initialize(false);
		assertEquals(size, demoCacheLoading.loaded.size());
		setProperty("com.lc.ibps.initialzation.default.cache.enabled", true);
		setProperty("com.lc.ibps.initialzation.cache.enabled", false);
		assertFalse(demoCacheLoading.isEnabled());
		setProperty("com.lc.ibps.initialzation.cache.enabled", true);
		assertTrue(demoCacheLoading.isEnabled());

		// The delay is zero until the default delay property sets it, and the new value is read on
		// the next call with no restart.
		assertEquals(0, demoCacheLoading.getDelay());
		setProperty("com.lc.ibps.initialzation.default.cache.delay", 7);
		assertEquals(7, demoCacheLoading.getDelay());
	}
}
