/*
 * Tests persistence of the demo entity through its service, DAO and repository against MariaDB. It
 * covers the fixed audit values filled from the current user, IP and tenant, key-based and batch
 * operations, and the rejection of a duplicate name. Names carry a per-instance prefix, so counts
 * ignore rows from other tests. The thread's user and tenant context is cleared after each test so
 * it does not carry into the next.
 */
package com.lc.ibps.base.db.ddd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.context.ThreadCurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.demo.DemoDao;
import com.lc.ibps.demo.DemoPo;
import com.lc.ibps.demo.DemoRepository;
import com.lc.ibps.demo.service.DemoService;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 实体持久化：调用方的实体、DAO、Mapper 与服务，写入本机 MariaDB。
 */
class MyBatisDaoImplTest extends AppTestBase {

	@Resource
	private DemoService demoService;
	@Resource
	private DemoDao demoDao;
	@Resource
	private DemoRepository demoRepository;
	@Resource
	private ThreadCurrentContext currentContext;
	@Resource
	private JdbcTemplate jdbcTemplate;

	private final String prefix = "dao-" + System.nanoTime() + "-";

	@AfterEach
	void clearContext() {
		currentContext.cleanAll();
		TenantContext.clear();
	}

	private int count(String name) {
		return jdbcTemplate.queryForObject("select count(*) from ibps_demo where name_ = ?", Integer.class, prefix + name);
	}

	@Test
	void createUpdateAndDeleteFillTheFixedValues() {
		currentContext.setCurrentUserId("u1");
		currentContext.setCurrentUserIp("10.0.0.1");
		TenantContext.setCurrentTenantId("t1");
		DemoPo first = new DemoPo(null, prefix + "first");
		// An empty id is handled like null: both entities get a generated id on create.
		DemoPo second = new DemoPo("", prefix + "second");
		demoService.create(first);
		demoService.create(second);
		assertNotNull(first.getId());
		assertTrue(second.getId().length() > 0);
		// Create fills the creator, updater, IP, tenant and create time from the context set
		// above.
		DemoPo stored = demoRepository.get(first.getId());
		assertEquals("u1", stored.getCreateBy());
		assertEquals("u1", stored.getUpdateBy());
		assertEquals("10.0.0.1", stored.getIp());
		assertEquals("t1", stored.getTenantId());
		assertNotNull(stored.getCreateTime());

		// Changing the user before update shows that update refreshes only the updater and keeps
		// the creator.
		currentContext.setCurrentUserId("u2");
		first.setName(prefix + "renamed");
		demoService.update(first);
		stored = demoRepository.get(first.getId());
		assertEquals(prefix + "renamed", stored.getName());
		assertEquals("u2", stored.getUpdateBy());
		assertEquals("u1", stored.getCreateBy());

		// Delete takes several ids in one call.
		demoService.delete(first.getId(), second.getId());
		assertNull(demoRepository.get(first.getId()));
		assertNull(demoRepository.get(second.getId()));
	}

	@Test
	void byKeyAndBatchMethods() {
		// An explicit id lets the same row be updated and removed through the key-based methods.
		DemoPo po = new DemoPo("key-" + System.nanoTime(), prefix + "key");
		demoDao.createByKey("create", po);
		po.setName(prefix + "key2");
		demoDao.updateByKey("update", po);
		assertEquals(1, count("key2"));
		demoDao.deleteByKey("remove", po.getId());
		assertEquals(0, count("key2"));

		List<DemoPo> batch = List.of(new DemoPo(null, prefix + "b1"), new DemoPo(null, prefix + "b2"));
		// createBatch fills the same fixed values as create, as the create time on the second
		// entity shows.
		demoService.createBatch(batch);
		assertEquals(1, count("b1"));
		assertNotNull(batch.get(1).getCreateTime());
		batch.get(0).setName(prefix + "b3");
		batch.get(1).setName(prefix + "b4");
		// updateBatch renames both rows, so the old name b1 no longer matches any row.
		demoService.updateBatch(batch);
		assertEquals(1, count("b3"));
		assertEquals(1, count("b4"));
		assertEquals(0, count("b1"));
	}

	@Test
	void duplicateRefusedWithNotRequiredI18nException() {
		demoService.create(new DemoPo(null, prefix + "dup"));
		// The second create with the same name is refused. The BaseException carries state
		// ILLEGAL_VALIDATE and wraps a NotRequiredI18nException whose message names the entity,
		// the field label and the value; only the first row stays.
		BaseException e = assertThrows(BaseException.class, () -> demoService.create(new DemoPo(null, prefix + "dup")));
		assertTrue(e.getCause() instanceof NotRequiredI18nException);
		assertEquals(StateEnum.ILLEGAL_VALIDATE.getCode(), e.getState());
		assertEquals("演示中已存在'名称'='" + prefix + "dup'的数据", e.getCause().getMessage());
		assertEquals(1, count("dup"));
	}
}
