/*
 * Serves HTTP endpoints under /j2cache-manage for viewing and managing caches, all gated by one
 * enabled flag from configuration. The index endpoint returns the sorted cache configurations from
 * CaffeineUtil and maps each enabled AbstractCacheLoadingInitializable bean name to its region
 * name. Flush endpoints clear every region or one named region through J2CacheUtil. Load endpoints
 * call initialize(false) on every enabled loader bean, or on one bean chosen by name. When the
 * flag is off, index returns a model with nothing set and status 200, while every other endpoint
 * answers false with 403.
 */
package com.lc.ibps.base.ext.j2cache;

import com.google.common.collect.Maps;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.bootstrap.AbstractCacheLoadingInitializable;
import com.lc.ibps.base.db.model.CacheConfig;
import com.lc.ibps.base.db.util.CaffeineUtil;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * j2cache缓存查看
 *
 */
@RestController
@ApiIgnore
@RequestMapping("/j2cache-manage")
public class J2CacheProvider {

	/**
	 * Defaults to false when the property is absent, so the endpoints do nothing unless it is set
	 * explicitly.
	 */
	@Value("${j2cache.manage.enabled:false}")
	private boolean enabled;

	@RequestMapping
	@ResponseBody
	public ResponseEntity<J2CacheModel> index() {
		J2CacheModel model = new J2CacheModel();
		if (enabled) {
			List<CacheConfig> caches = CaffeineUtil.load();
			// Sorts the loaded list in place by CacheConfig's natural ordering, so the response
			// lists caches in a stable order.
			Collections.sort(caches);
			model.setCaches(caches);

			// A linked map keeps the beans in the order the context returned them, so two enabled
			// loaders appear in the JSON in that same order.
			Map<String, String> initCaches = Maps.newLinkedHashMap();
			Map<String, AbstractCacheLoadingInitializable> cacheLoadingInitializableMap = AppUtil.getBeansOfType(AbstractCacheLoadingInitializable.class);
			if (Objects.nonNull(cacheLoadingInitializableMap)) {
				Set<Entry<String, AbstractCacheLoadingInitializable>> entries = cacheLoadingInitializableMap.entrySet();
				for (Entry<String, AbstractCacheLoadingInitializable> entry: entries) {
					String beanName = entry.getKey();
					AbstractCacheLoadingInitializable bean = entry.getValue();
					// Disabled loaders are left out, so this map shows only the beans that loadAll
					// would initialize.
					if (bean.isEnabled()) {
						initCaches.put(beanName, bean.getRegionName());
					}
				}
			}

			model.setInitCaches(initCaches);
		}
		return new ResponseEntity<>(model, HttpStatus.OK);
	}

	@RequestMapping("/all/flush")
	@ResponseBody
	public ResponseEntity<Boolean> flushAll() {
		if (enabled) {
			J2CacheUtil.flushAll();
			return new ResponseEntity<>(true, HttpStatus.OK);
		}

		return new ResponseEntity<>(false, HttpStatus.FORBIDDEN);
	}

	@RequestMapping("/flush")
	@ResponseBody
	public ResponseEntity<Boolean> flush(@RequestParam(name = "region", required = true) String region) {
		if (enabled) {
			// region is required, so Spring rejects a request without it before this method runs.
			J2CacheUtil.flush(region);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}

		return new ResponseEntity<>(false, HttpStatus.FORBIDDEN);
	}

	@RequestMapping("/all/load")
	@ResponseBody
	public ResponseEntity<Boolean> loadAll() {
		if (enabled) {
			Map<String, AbstractCacheLoadingInitializable> cacheLoadingInitializableMap = AppUtil.getBeansOfType(AbstractCacheLoadingInitializable.class);
			if (Objects.nonNull(cacheLoadingInitializableMap)) {
				Set<Entry<String, AbstractCacheLoadingInitializable>> entries = cacheLoadingInitializableMap.entrySet();
				for (Entry<String, AbstractCacheLoadingInitializable> entry: entries) {
					AbstractCacheLoadingInitializable bean = entry.getValue();
					if (bean.isEnabled()) {
						bean.initialize(false);
					}
				}
			}
			return new ResponseEntity<>(true, HttpStatus.OK);
		}

		return new ResponseEntity<>(false, HttpStatus.FORBIDDEN);
	}

	@RequestMapping("/load/cache")
	@ResponseBody
	public ResponseEntity<Boolean> loadCache(@RequestParam(name = "beanName", required = true) String beanName) {
		if (enabled) {
			// Looks up the bean by its Spring bean name, the same keys that index reports in
			// initCaches; an unknown name gives null and a 404.
			AbstractCacheLoadingInitializable cacheLoadingInitializableBean = AppUtil.getBeansOfType(AbstractCacheLoadingInitializable.class).get(beanName);
			if (cacheLoadingInitializableBean == null) {
				return new ResponseEntity<>(false, HttpStatus.NOT_FOUND);
			}
			// Unlike loadAll, this does not check isEnabled, so a named loader is initialized even
			// when it is disabled.
			cacheLoadingInitializableBean.initialize(false);
			return new ResponseEntity<>(true, HttpStatus.OK);
		}

		return new ResponseEntity<>(false, HttpStatus.FORBIDDEN);
	}

}
