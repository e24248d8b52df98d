/*
 * Holds the Spring ApplicationContext in a static field so static code can fetch beans and
 * environment properties. The field is set only when Spring creates this component, so every
 * method here throws NullPointerException if called before that.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 容器工具类：取得 Bean 与配置项。
 */
@Component
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	public static Object getBean(String beanName) {
		return context.getBean(beanName);
	}

	public static <T> Map<String, T> getBeansOfType(Class<T> clazz) {
		return context.getBeansOfType(clazz);
	}

	/**
	 * Converts the raw property to targetType through the Environment's conversion service;
	 * defaultValue is returned only when the key is absent.
	 */
	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return context.getEnvironment().getProperty(key, targetType, defaultValue);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	/**
	 * 应用名称（spring.application.name）
	 */
	public static String getApplicationName() {
		return getProperty("spring.application.name", "");
	}
}
