/*
 * Boots the Spring application and defines the shared infrastructure beans: a dynamic data source
 * wrapping a Hikari pool, a single-server Redisson client, a J2Cache channel and a MySQL index
 * operator. Other components, such as JdbcTemplateProvider, receive these beans by injection
 * rather than building their own. When the context shuts down, Spring closes the Redisson client
 * and the cache channel through their declared destroy methods.
 */
package com.lc.ibps;

import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.zaxxer.hikari.HikariDataSource;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.J2CacheBuilder;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;

/**
 * 后端启动类：扫描 com.lc.ibps 下的组件，并创建数据源、Redisson 与 J2Cache 通道。
 */
@SpringBootApplication
public class IbpsApplication {

	public static void main(String[] args) {
		SpringApplication.run(IbpsApplication.class, args);
	}

	/**
	 * 动态数据源，默认数据源取自 spring.datasource
	 */
	@Bean
	public DynamicDataSource dataSource(DataSourceProperties properties) {
		// The default pool takes its URL and credentials from spring.datasource. It is always
		// built as HikariDataSource, whatever type the properties name. DynamicDataSource is the
		// bean that JdbcTemplateProvider asks for data sources by alias.
		return new DynamicDataSource(properties.initializeDataSourceBuilder().type(HikariDataSource.class).build());
	}

	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(@Value("${spring.redis.host:localhost}") String host, @Value("${spring.redis.port:6379}") int port) {
		Config config = new Config();
		config.useSingleServer().setAddress("redis://" + host + ":" + port);
		return Redisson.create(config);
	}

	/**
	 * J2Cache 缓存通道，配置取自 j2cache.properties
	 */
	@Bean(destroyMethod = "close")
	public CacheChannel cacheChannel() {
		// The channel is built once from the configuration J2CacheUtil supplies and is shared as a
		// singleton bean.
		return J2CacheBuilder.init(J2CacheUtil.getJ2CacheConfig()).getChannel();
	}

	/**
	 * The MySQL index operator is registered whatever db.dbType is set to.
	 */
	@Bean
	public MySQLIndexOperator mySQLIndexOperator() {
		return new MySQLIndexOperator();
	}
}
