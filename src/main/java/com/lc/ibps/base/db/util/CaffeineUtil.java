/*
 * Reads cache region definitions from the properties file named by the caffeine.properties entry
 * of the J2Cache configuration and turns them into CacheConfig objects. All three loaders repeat
 * the same steps. Each reads the file name, tries to open it relative to this class and then
 * through the class loader, loads it as Properties and parses the matching entries. Read failures
 * are logged rather than thrown, so callers get null or an empty list. Each call reopens and
 * rereads the file, and nothing is cached here.
 */
package com.lc.ibps.base.db.util;

import com.google.common.collect.Lists;
import com.lc.ibps.base.db.model.CacheConfig;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.oschina.j2cache.J2CacheConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caffeine 配置文件读取工具类
 */
public class CaffeineUtil {
	
	private final static Logger logger = LoggerFactory.getLogger(CaffeineUtil.class);

	/**
	 * 加载 cache regions 配置项
	 * @param regionName <br>
	 * 		 缓存区域名称，即 caffeine 配置文件中的 key
	 * @return
	 */
	public static CacheConfig load(String regionName) {
		
		J2CacheConfig config = J2CacheUtil.getJ2CacheConfig();
		Properties props = config.getProperties();
		String propertiesFile = props.getProperty("caffeine.properties");

		// A missing or whitespace-only setting skips all loading, so the method returns null.
		if (propertiesFile != null && propertiesFile.trim().length() > 0) { // 文件名

			InputStream stream = null;
			try {
				// A name without a leading slash resolves against this class's package here. The
				// class-loader attempt below resolves it from the classpath root.
				stream = CaffeineUtil.class.getResourceAsStream(propertiesFile);
				if (stream == null) {
					// try using class loader
					stream = CaffeineUtil.class.getClassLoader().getResourceAsStream(propertiesFile);
				}
				if (stream == null) {
					// FileNotFoundException is an IOException, so it is caught below, logged, and
					// the method returns null.
					throw new FileNotFoundException(propertiesFile);
				}
				Properties regionsProps = new Properties();
				regionsProps.load(stream);

				// The order of property names is unspecified, which is fine here because only an
				// exact, case-sensitive name match is sought.
				Set<String> regions = regionsProps.stringPropertyNames();
				Iterator<String> it = regions.iterator();

				while (it.hasNext()) {
					String region = it.next();
					if (region.equals(regionName)) {
						// The value is trimmed so stray spaces in the file don't reach the parser.
						String s_config = regionsProps.getProperty(region).trim();
						return CacheConfig.parse(region, s_config);
					}
				}
			} catch (IOException e) {
				logger.error("Failed to load caffeine regions define {}", propertiesFile, e);
			} finally {
				try {
					// A failure while closing is ignored because the result is already decided.
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * 加载所有 cache regions 配置项
	 * @return
	 */
	public static List<CacheConfig> load() {

		J2CacheConfig config = J2CacheUtil.getJ2CacheConfig();
		Properties props = config.getProperties();
		String propertiesFile = props.getProperty("caffeine.properties");

		// Stays empty when the setting is absent or the file cannot be read.
		List<CacheConfig> result = Lists.newArrayList();
		if (propertiesFile != null && propertiesFile.trim().length() > 0) { // 文件名

			InputStream stream = null;
			try {
				stream = CaffeineUtil.class.getResourceAsStream(propertiesFile);
				if (stream == null) {
					// try using class loader
					stream = CaffeineUtil.class.getClassLoader().getResourceAsStream(propertiesFile);
				}
				if (stream == null) {
					// Caught below like any read error, which leaves the list empty.
					throw new FileNotFoundException(propertiesFile);
				}
				Properties regionsProps = new Properties();
				regionsProps.load(stream);

				Set<String> regions = regionsProps.stringPropertyNames();

				// Because property-name order is unspecified, the list does not follow the file's
				// order, and every entry is parsed.
				for (String region : regions) {
					String s_config = regionsProps.getProperty(region).trim();
					CacheConfig cfg = CacheConfig.parse(region, s_config);
					result.add(cfg);
				}

			} catch (IOException e) {
				logger.error("Failed to load caffeine regions define {}", propertiesFile, e);
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
	
	/**
	 * 加载 cache regions 配置项
	 * @param prefix <br>
	 * 		 缓存区域名称的前半段
	 * @return
	 */
	public static List<CacheConfig> loadByPrefix(String prefix) {

		J2CacheConfig config = J2CacheUtil.getJ2CacheConfig();
		Properties props = config.getProperties();
		String propertiesFile = props.getProperty("caffeine.properties");

		// Empty when no region matches the prefix or loading fails.
		List<CacheConfig> result = Lists.newArrayList();
		if (propertiesFile != null && propertiesFile.trim().length() > 0) { // 文件名

			InputStream stream = null;
			try {
				stream = CaffeineUtil.class.getResourceAsStream(propertiesFile);
				if (stream == null) {
					// try using class loader
					stream = CaffeineUtil.class.getClassLoader().getResourceAsStream(propertiesFile);
				}
				if (stream == null) {
					throw new FileNotFoundException(propertiesFile);
				}
				Properties regionsProps = new Properties();
				regionsProps.load(stream);

				Set<String> regions = regionsProps.stringPropertyNames();

				for (String region : regions) {
					
					// The match is case-sensitive: prefix "user" keeps "user.info" but skips
					// "User.info".
					if(!region.startsWith(prefix)) { // 匹配前半段
						continue;
					}
					
					String s_config = regionsProps.getProperty(region).trim();
					// The prefix is also handed to the parser along with the full region name.
					CacheConfig cfg = CacheConfig.parse(region, s_config, prefix);
					result.add(cfg);
				}

			} catch (IOException e) {
				logger.error("Failed to load caffeine regions define {}", propertiesFile, e);
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		return result;
	}
}
