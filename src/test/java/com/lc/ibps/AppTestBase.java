/*
 * Base for integration tests that share one running application. setProperty places per-test
 * values in a property source ahead of all others, and the after-each hook removes that source.
 */
package com.lc.ibps;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * 所有测试共用的已启动程序（本机 MariaDB 与 Redis）；setProperty 设置的配置在每个测试后清除。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"j2cache.manage.enabled=true",
		"spring.sql.init.schema-locations=classpath:schema.sql,classpath:demo-schema.sql" })
public abstract class AppTestBase {

	// Collects every setProperty call of the current test, so each rebuilt source carries all of
	// them.
	private final Map<String, Object> properties = new HashMap<>();

	@Resource
	private ConfigurableEnvironment environment;

	@AfterEach
	void clearTestProperties() {
		properties.clear();
		environment.getPropertySources().remove("test");
	}

	/**
	 * 设置本测试的配置项
	 */
	protected void setProperty(String key, Object value) {
		properties.put(key, value);
		// A new snapshot source named "test" is added each time. addFirst replaces an existing
		// source with that name, so the latest values win, and the copy keeps the source fixed
		// while later puts change the map.
		environment.getPropertySources().addFirst(new MapPropertySource("test", new HashMap<>(properties)));
	}
}
