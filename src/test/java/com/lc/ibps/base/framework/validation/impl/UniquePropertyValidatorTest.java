/*
 * Checks that writes through DemoService and DemoDao are refused when they would store a name, or
 * a name and IP pair, that already exists: inside one batch, in stored rows, or in a write still
 * pending on another thread. Each DemoService write first installs its validation on the DAO's
 * shared validator, while some tests install their own with prepare and then call the DAO
 * directly. Results are checked against the cause message of the thrown BaseException and against
 * row counts read from ibps_demo through JdbcTemplate. DemoRepository's query counter shows how
 * many lookups the validator made.
 */
package com.lc.ibps.base.framework.validation.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.demo.DemoDao;
import com.lc.ibps.demo.DemoPo;
import com.lc.ibps.demo.DemoRepository;
import com.lc.ibps.demo.service.DemoService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 唯一值验证。
 */
class UniquePropertyValidatorTest extends AppTestBase {

	@Resource
	private DemoService demoService;
	@Resource
	private DemoDao demoDao;
	@Resource
	private DemoRepository demoRepository;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private TransactionTemplate transactionTemplate;

	/**
	 * JUnit 5 builds a new test instance per test method by default, so each test gets its own
	 * nanoTime prefix and its counts never see rows left by other tests or runs.
	 */
	private final String prefix = "upv-" + System.nanoTime() + "-";

	private int count(String namePrefix) {
		// LIKE matches by prefix only, so count("ip") also counts the row named ipx: with ipx, ip0
		// and ip1 stored it returns 3.
		return jdbcTemplate.queryForObject("select count(*) from ibps_demo where name_ like ?", Integer.class, prefix + namePrefix + "%");
	}

	private List<DemoPo> batch(String name, int size) {
		List<DemoPo> pos = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			// Names run from name0 to name(size-1) with a null id, e.g. batch("inner", 11) gives
			// inner0 to inner10.
			pos.add(new DemoPo(null, prefix + name + i));
		}
		return pos;
	}

	@Test
	void duplicatesInsideOneBatch() {
		List<DemoPo> pos = batch("inner", 11);
		// inner3 now appears twice, so the expected cause message holds the same clash twice,
		// joined by ';'.
		pos.add(new DemoPo(null, prefix + "inner3"));
		BaseException e = assertThrows(BaseException.class, () -> demoService.createBatch(pos));
		assertEquals("演示中已存在'名称'='" + prefix + "inner3'的数据;演示中已存在'名称'='" + prefix + "inner3'的数据", e.getCause().getMessage());
		// Zero rows means no object of the refused batch was kept, not even the ones without a
		// clash.
		assertEquals(0, count("inner"));
	}

	@Test
	void valuesAlreadyInTheTable() {
		demoService.create(new DemoPo(null, prefix + "many5"));
		// The counter is read before the call, so only lookups made by this batch of 12 are
		// measured.
		int queries = demoRepository.queries.get();
		assertThrows(BaseException.class, () -> demoService.createBatch(batch("many", 12)));
		assertEquals(queries + 1, demoRepository.queries.get(), "one IN query for more than ten objects");
		// The validator belongs to the DAO bean and is shared by all tests, so the flag is reset
		// in finally even when the assertion fails.
		demoDao.getUniquePropertyValidator().setSingleUniqueValue(true);
		try {
			assertThrows(BaseException.class, () -> demoService.createBatch(batch("many", 12)));
		} finally {
			demoDao.getUniquePropertyValidator().setSingleUniqueValue(false);
		}
		// Only many5 from the first create remains, so both refused batches left nothing behind.
		assertEquals(1, count("many"));

		demoService.create(new DemoPo(null, prefix + "few1"));
		queries = demoRepository.queries.get();
		assertThrows(BaseException.class, () -> demoService.createBatch(batch("few", 3)));
		// Three objects give three repository queries, one each, unlike the single query for 12.
		assertEquals(queries + 3, demoRepository.queries.get(), "one query per object up to ten");
		assertEquals(1, count("few"));
	}

	@Test
	void concurrentPutOfOneValue() throws Exception {
		CountDownLatch written = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CompletableFuture<Void> first = CompletableFuture.runAsync(() -> {
			try {
				demoService.createAndWait(new DemoPo(null, prefix + "race"), written, release);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		// Waiting on written makes sure the first create has run before the clashing create below,
		// while release still holds the first call open.
		assertTrue(written.await(10, TimeUnit.SECONDS));
		demoService.create(new DemoPo(null, prefix + "other"));
		// The first write is not yet finished, yet the same name is already refused with the usual
		// message, while the unrelated name just above passes.
		BaseException e = assertThrows(BaseException.class, () -> demoService.create(new DemoPo(null, prefix + "race")));
		assertEquals("演示中已存在'名称'='" + prefix + "race'的数据", e.getCause().getMessage());
		release.countDown();
		// Waiting for the first task before counting makes the count see its finished write, so
		// exactly one race row is expected.
		first.get(10, TimeUnit.SECONDS);
		assertEquals(1, count("race"));
		assertThrows(BaseException.class, () -> demoService.create(new DemoPo(null, prefix + "race")));
	}

	@Test
	void updateKeepingItsOwnValuePasses() {
		DemoPo kept = new DemoPo(null, prefix + "kept");
		DemoPo other = new DemoPo(null, prefix + "other");
		demoService.create(kept);
		demoService.create(other);
		// Updating a row with the name it already holds must not count as a clash with itself.
		demoService.update(kept);
		other.setName(prefix + "kept");
		assertThrows(BaseException.class, () -> demoService.update(other));
		// Reading the row back proves the refused update did not change the stored name.
		assertEquals(prefix + "other", demoRepository.get(other.getId()).getName());
	}

	@Test
	void objectWithoutUniqueValuesBesideOthersPasses() {
		demoService.create(new DemoPo(null, prefix + "ipx"));
		// This validation covers only ip_, so ipx, which has no IP set, cannot clash with the new
		// objects.
		demoService.prepare(new UniquePropertyValidation(new DefaultColumn("id", "id_", "主键"), "demo3", "演示", new DefaultColumn("ip", "ip_", "IP")));
		List<DemoPo> pos = batch("ip", 2);
		// Only the first object gets an IP and the second has none, and both must be written.
		pos.get(0).setIp(prefix);
		demoDao.createMybatisBatch(pos);
		assertEquals(3, count("ip"));
	}

	@Test
	void severalColumnsForMoreThanTenObjectsInParallel() {
		// With two unique columns and 81 objects, the validator checks the name and IP pair rather
		// than each column alone.
		setProperty("unique.validation.parallel", true);
		demoService.prepare(new UniquePropertyValidation(new DefaultColumn("id", "id_", "主键"), "demo2", "演示",
				new DefaultColumn("name", "name_", "名称"), new DefaultColumn("ip", "ip_", "IP")));
		List<DemoPo> pos = batch("two", 81);
		pos.forEach(po -> po.setIp("10.0.0.9"));
		demoDao.createMybatisBatch(pos);
		assertEquals(81, count("two"));

		List<DemoPo> again = batch("more", 80);
		again.add(new DemoPo(null, prefix + "two7"));
		again.forEach(po -> po.setIp("10.0.0.9"));
		BaseException e = assertThrows(BaseException.class, () -> demoDao.createMybatisBatch(again));
		assertEquals("演示中已存在'名称'='" + prefix + "two7','IP'='10.0.0.9'的数据", e.getCause().getMessage());
		assertEquals(0, count("more"));
	}

	@Test
	void updateFlagClearedAfterTheTransaction() {
		UniquePropertyValidator validator = demoDao.getUniquePropertyValidator();
		transactionTemplate.executeWithoutResult(status -> {
			demoService.prepare(DemoService.VALIDATION);
			// Id "none" matches no row, but the call still marks the validator as being in an
			// update on this thread.
			demoDao.update(new DemoPo("none", prefix + "state2"));
			assertTrue(validator.isUpdate());
			// The flag is per thread: another thread reads false while this transaction runs.
			assertFalse(CompletableFuture.supplyAsync(validator::isUpdate).join(), "only this thread updates");
		});
		// After the transaction the flag is cleared, but the installed validation stays on the
		// validator.
		assertEquals(false, validator.isUpdate());
		assertNotNull(validator.getValidation());
	}
}
