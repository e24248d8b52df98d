/*
 * Tests declarative transactions in two ways: through the running demo service against MariaDB,
 * and through a TransactionConfigure built from bound properties. In the second part the pointcut
 * and method-name rules are applied to String methods. That part needs no data, because it only
 * inspects the advisor and the attribute source the configuration produces.
 */
package com.lc.ibps.base.db.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.demo.DemoPo;
import com.lc.ibps.demo.service.DemoService;

import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * 声明式事务。
 */
class TransactionConfigureTest extends AppTestBase {

	@Resource
	private DemoService demoService;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private DataSourceTransactionManager transactionManager;

	@Test
	void serviceMethodsRunInATransaction() {
		String name = "tx-" + System.nanoTime();
		// The insert inside createThenFail is rolled back when the method throws, so no row with
		// that name remains.
		assertThrows(IllegalStateException.class, () -> demoService.createThenFail(new DemoPo(null, name)));
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from ibps_demo where name_ = ?", Integer.class, name));
		assertTrue(demoService.getReadOnly());
		assertFalse(demoService.saveInReadOnly());
	}

	@Test
	void pointcutAndRulesFromProperties() throws NoSuchMethodException {
		TransactionConfigure configure = new TransactionConfigure();
		// The pointcut covers every String method, "len*" makes length read-only and "trim" is
		// required; no other rule is given.
		new Binder(new MapConfigurationPropertySource(Map.of("com.lc.db.datasources.pointcut[0]", "execution(* java.lang.String.*(..))",
				"com.lc.db.datasources.rule-read-only[0]", "len*", "com.lc.db.datasources.rule-required[0]", "trim")))
				.bind("com.lc.db.datasources", Bindable.ofInstance(configure));
		TransactionInterceptor advice = configure.defaultTxAdvice(transactionManager);
		DefaultPointcutAdvisor advisor = (DefaultPointcutAdvisor) configure.defaultTxAdviceAdvisor(advice);
		AspectJExpressionPointcut pointcut = (AspectJExpressionPointcut) advisor.getPointcut();
		Method trim = String.class.getMethod("trim");
		assertTrue(pointcut.matches(trim, String.class));
		// Integer.intValue lies outside the execution pattern, so the pointcut rejects it.
		assertFalse(pointcut.matches(Integer.class.getMethod("intValue"), Integer.class));

		TransactionAttribute length = advice.getTransactionAttributeSource().getTransactionAttribute(String.class.getMethod("length"), String.class);
		assertTrue(length.isReadOnly());
		TransactionAttribute required = advice.getTransactionAttributeSource().getTransactionAttribute(trim, String.class);
		assertEquals(TransactionDefinition.PROPAGATION_REQUIRED, required.getPropagationBehavior());
		// The required rule also rolls back on checked exceptions, not only on runtime ones.
		assertTrue(required.rollbackOn(new Exception()));
		// isEmpty matches no rule, so the attribute source returns null and the interceptor would
		// run it without a transaction.
		assertNull(advice.getTransactionAttributeSource().getTransactionAttribute(String.class.getMethod("isEmpty"), String.class));
	}
}
