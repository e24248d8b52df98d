/*
 * Subclasses override initialize and may override getScheme, getPeriod and getDelay, which are
 * read when the ready event arrives. The task runs on a scheduler shared by all initializers. Each
 * instance schedules at most once, and destroy cancels its pending or repeating run when the
 * context closes.
 */
package com.lc.ibps.base.core.bootstrap;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

/**
 * 初始化器：应用启动完成后执行，定时方式（scheduled）在延迟后按周期执行，其他方式或周期为 0 时在延迟后执行一次。
 */
public abstract class AbstractInitializable implements ApplicationListener<ApplicationReadyEvent>, DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger(AbstractInitializable.class);
	private static final String SCHEME_SCHEDULED = "scheduled";
	/**
	 * All initializers share these two daemon threads. A slow initialize() delays the others once
	 * both threads are busy, and the threads never keep the JVM from exiting.
	 */
	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "ibps-initializer");
		thread.setDaemon(true);
		return thread;
	});

	private ScheduledFuture<?> future;

	/**
	 * 执行初始化
	 */
	public abstract void initialize();

	/**
	 * 初始化器类型（类的简称）
	 */
	public String getType() {
		return getClass().getSimpleName();
	}

	/**
	 * 执行方式
	 */
	public String getScheme() {
		return "once";
	}

	/**
	 * 执行周期（秒）
	 */
	public long getPeriod() {
		return 0L;
	}

	/**
	 * 启动后的延迟（秒）
	 */
	public long getDelay() {
		return 0L;
	}

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		// A second ready event for the same bean is ignored, so the task is never scheduled twice.
		if (future != null) {
			return;
		}
		Runnable task = () -> {
			try {
				initialize();
			} catch (RuntimeException e) {
				logger.error("Initializer {} failed.", getType(), e);
			}
		};
		// A zero or negative period falls through to a single run, since scheduleAtFixedRate
		// rejects such periods. For example, scheme "scheduled" with period 0 and delay 10 runs
		// once after 10 seconds.
		if (SCHEME_SCHEDULED.equals(getScheme()) && getPeriod() > 0) {
			future = EXECUTOR.scheduleAtFixedRate(task, getDelay(), getPeriod(), TimeUnit.SECONDS);
		} else {
			future = EXECUTOR.schedule(task, getDelay(), TimeUnit.SECONDS);
		}
	}

	@Override
	public void destroy() {
		if (future != null) {
			// Passing false lets a run already in progress finish; only future runs are dropped.
			future.cancel(false);
		}
	}
}
