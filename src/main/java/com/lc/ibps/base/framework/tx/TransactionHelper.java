/*
 * Ties code to Spring's transaction synchronization on the current thread.
 */
package com.lc.ibps.base.framework.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务工具类。
 */
public class TransactionHelper {

	/**
	 * 当前线程是否在事务中
	 */
	public static boolean inTransactionScope() {
		// Uses active synchronization as the in-transaction test, which is per thread.
		return TransactionSynchronizationManager.isSynchronizationActive();
	}

	/**
	 * 事务完成后回调，参数为完成状态
	 */
	public static void doAfterCompletion(Consumer<Integer> callback) {
		// Spring throws IllegalStateException here when synchronization is not active, so check
		// inTransactionScope first. The status is STATUS_COMMITTED, STATUS_ROLLED_BACK or
		// STATUS_UNKNOWN.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCompletion(int status) {
				callback.accept(status);
			}
		});
	}
}
