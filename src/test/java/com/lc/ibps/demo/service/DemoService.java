/*
 * Service through which tests write demo rows. Each create and update method first installs
 * VALIDATION and DemoRepository on the DAO's shared validator, then calls the DAO, so every such
 * write is checked for a unique name; delete does not install anything. prepare is public so tests
 * can install another validation and then call the DAO themselves. createThenFail and
 * createAndWait give tests a write followed by a failure or by a pause, and the two read-only
 * helpers report the transaction state seen inside the service.
 */
package com.lc.ibps.demo.service;

import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.demo.DemoDao;
import com.lc.ibps.demo.DemoPo;
import com.lc.ibps.demo.DemoRepository;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 调用方的服务（在事务切点 com.lc.ibps..service.. 内）：设置唯一性验证后经 DAO 写入。
 */
@Component
public class DemoService {

	/**
	 * Validation for the demo table: primary key id_, with name_ (shown as 名称) as the only unique
	 * column, reported against the name 演示.
	 */
	public static final UniquePropertyValidation VALIDATION = new UniquePropertyValidation(new DefaultColumn("id", "id_", "主键"), "demo", "演示",
			new DefaultColumn("name", "name_", "名称"));

	@Resource
	private DemoDao demoDao;
	@Resource
	private DemoRepository demoRepository;

	/**
	 * 为 DAO 的验证器设置唯一性验证
	 */
	public void prepare(UniquePropertyValidation validation) {
		// The validator comes from the DAO bean, so the validation and repository set here stay in
		// place for later DAO calls until prepare is called again.
		UniquePropertyValidator uniquePropertyValidator = demoDao.getUniquePropertyValidator();
		uniquePropertyValidator.setValidation(validation);
		uniquePropertyValidator.setRepository(demoRepository);
	}

	public void create(DemoPo po) {
		prepare(VALIDATION);
		demoDao.create(po);
	}

	public void update(DemoPo po) {
		prepare(VALIDATION);
		demoDao.update(po);
	}

	public void createBatch(List<DemoPo> pos) {
		prepare(VALIDATION);
		demoDao.createMybatisBatch(pos);
	}

	public void updateBatch(List<DemoPo> pos) {
		prepare(VALIDATION);
		demoDao.updateMybatisBatch(pos);
	}

	public void delete(String... ids) {
		demoDao.deleteByIds(ids);
	}

	/**
	 * 写入后抛出异常
	 */
	public void createThenFail(DemoPo po) {
		create(po);
		// Thrown after the write has returned, so a caller can check whether the written row
		// survives the failure.
		throw new IllegalStateException("fail after write");
	}

	/**
	 * 写入后等待放行再提交
	 */
	public void createAndWait(DemoPo po, CountDownLatch written, CountDownLatch release) throws InterruptedException {
		create(po);
		// Signals the written row to the waiting test, then holds this call open until release is
		// counted down or 10 seconds pass; the await result is ignored.
		written.countDown();
		release.await(10, TimeUnit.SECONDS);
	}

	public boolean getReadOnly() {
		return TransactionSynchronizationManager.isCurrentTransactionReadOnly();
	}

	public boolean saveInReadOnly() {
		// True when no transaction is active or the active one is read-only.
		return !TransactionSynchronizationManager.isActualTransactionActive() || TransactionSynchronizationManager.isCurrentTransactionReadOnly();
	}
}
