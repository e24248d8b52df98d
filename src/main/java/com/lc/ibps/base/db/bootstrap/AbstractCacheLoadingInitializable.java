/*
 * Reloads one cache region on a schedule, using a Redisson lock and a shared Redisson timestamp so
 * that instances of the same type coordinate their reloads. initialize(isAuto) takes the lock
 * named by getType() and checks the enabled flags. It compares the time since the stored timestamp
 * with getPeriod(), stores the new timestamp, optionally puts a tenant access token into the
 * current context, and then calls the subclass's loading(). The protected loading(repository, ...)
 * helpers walk every id from the repository's "queryIds" query, fetch each entity and hand ids and
 * entities to optional callbacks.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.CacheConfig;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.util.CaffeineUtil;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.saas.token.ITenantTokenService;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Resource;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;

/**
 * 缓存加载接口
 * 
 */
public abstract class AbstractCacheLoadingInitializable extends AbstractInitializable {
	private static final Logger logger = LoggerFactory.getLogger(AbstractCacheLoadingInitializable.class);
	protected static final String PROPERTY_ENABLED = "com.lc.ibps.initialzation.cache.enabled";
	protected static final String PROPERTY_TPL = "com.lc.ibps.initialzation.%s.cache.enabled";
	protected static final String PROPERTY_DELAY = "com.lc.ibps.initialzation.%s.cache.delay";
	//timestamp 缓存名
	private static final String TIMESTAMP = "timestamp";

	@Value("${com.lc.ibps.initialzation.cache.authorization.enabled:false}")
	private boolean authorizationEnabled;

	@Autowired(required = false)
	private ITenantTokenService tenantTokenService;

	@Resource
	@Lazy
	private CurrentContext currentContext;


	@Autowired
	@Lazy
	private RedissonClient redissonClient;

	/**
	 * Subclasses override this region name; it builds both per-region property keys and is the key
	 * for the CaffeineUtil config that supplies the period.
	 */
	protected String getRegion() {
		return "default";
	}

	public abstract String getRegionName();

	protected String getProperty() {
		// For example, region "user" gives "com.lc.ibps.initialzation.user.cache.enabled".
		return String.format(PROPERTY_TPL, getRegion());
	}

	/**
	 * All three must hold; both properties default to true when unset, so with no configuration
	 * only J2CacheUtil.isCaching() can disable loading.
	 */
	public boolean isEnabled() {
		boolean isCaching = J2CacheUtil.isCaching();
		boolean enabled = AppUtil.getProperty(PROPERTY_ENABLED, Boolean.class, true);
		boolean cacheEnabled = AppUtil.getProperty(getProperty(), Boolean.class, true);

		return isCaching && enabled && cacheEnabled;
	}

	public String getScheme() {
		return "scheduled";
	}

	/**
	 * Period in seconds; with no CacheConfig for the region parsePeriod() returns -1, so 60*60*12
	 * = 43200 (12 hours) is used, while a configured expire of 0 is returned as 0.
	 */
	public long getPeriod() {
		long period = parsePeriod();
		long defaultPeriod = 60 * 60 * 12 ;
		return period < 0 ? defaultPeriod : period;
	}

	@Override
	public long getDelay() {
		// The per-region delay property falls back to the superclass delay when unset.
		return AppUtil.getProperty(String.format(PROPERTY_DELAY, getRegion()), Long.class, super.getDelay());
	}

	public void initialize() {
		initialize(true);
	}

	/**
	 * 加载数据
	 * @param isAuto 是否自动计算并加载
	 */
	public void initialize(boolean isAuto) {
		String logInfo = getType().replaceAll("CacheLoading", "");

		// The lock name is getType(), so every instance running the same type competes for the
		// same lock.
		RLock rLock = redissonClient.getLock(getType());

		try {
			// 获取锁的时间
			long expireTime = EnvUtil.getProperty("com.lc.ibps.initialzation.cache.lock.expire-time-seconds", Long.class, 5L);
			// Waits up to expireTime seconds (default 5) to acquire; if another holder keeps it
			// longer, this run is skipped instead of loading twice.
			boolean isLocked = rLock.tryLock(expireTime, TimeUnit.SECONDS);

			// The enabled check comes after the lock attempt, so a disabled run that did get the
			// lock still releases it in finally.
			if (!isEnabled() || !isLocked) {
				if (logger.isInfoEnabled()) {
					logger.info("<< End of skip load {} cache.", logInfo);
				}
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug(">> Start of load {} cache.", logInfo);
			}

			long begin = SystemClock.now();

			String timestampName = StringUtil.build(getType(), ".", TIMESTAMP);
			RAtomicLong timestamp = redissonClient.getAtomicLong(timestampName);
			// An unset RAtomicLong reads as 0, so the first automatic run sees a very large diff
			// and always loads.
			double diff = SystemClock.diff(begin, timestamp.get());

			boolean succ = false;
			long wave = EnvUtil.getProperty("com.lc.ibps.initialzation.cache.wave.seconds", Long.class, 10L);
			DateTime last= DateTime.of(timestamp.get());
			DateTime next = null;

			// 如果是自动调用，且没有达到缓存超时时间，则直接跳过执行
			if (isAuto) {
				// With period 43200 and wave 10, a reload happens once at least 43190 seconds have
				// passed, so a scheduled run firing a few seconds early still reloads.
				if(diff >= this.getPeriod() - wave){
					// 计算日期
					succ = true;
					last = DateTime.of(begin);
					next = DateTime.of(begin).offset(DateField.SECOND, (int)getPeriod());

					// The timestamp is stored before loading(), so if loading() throws, the next
					// automatic run still waits a full period.
					timestamp.set(begin);
					// The token is set only when the authorization property is true and an
					// ITenantTokenService bean exists, since that bean is optional.
					if (authorizationEnabled &&  Objects.nonNull(tenantTokenService)){
						String accessToken = tenantTokenService.getAccessToken();
						currentContext.setCurrentAccessToken(accessToken);
					}
					loading();
				} else {
					// On a skip, the next run time is counted from the stored timestamp rather
					// than from now.
					next = DateTime.of(timestamp.get()).offset(DateField.SECOND, (int)getPeriod());
				}
			} else {
				// A manual call ignores the elapsed time and always reloads and resets the
				// timestamp.
				succ = true;
				last = DateTime.of(begin);
				next = DateTime.of(begin).offset(DateField.SECOND, (int)getPeriod());
				timestamp.set(begin);
				if (authorizationEnabled &&  Objects.nonNull(tenantTokenService)){
					String accessToken = tenantTokenService.getAccessToken();
					currentContext.setCurrentAccessToken(accessToken);
				}
				loading();
			}

			long end = SystemClock.now();
			if(logger.isInfoEnabled()){
				logger.info("<< End of {} load {} cache for cost={}s, next by {}(after {}'s), last is {}.", succ?"success":"failure", logInfo, SystemClock.diff(begin, end),next.toString("yyyy-MM-dd HH:mm:ss"), getPeriod(), last.toString("yyyy-MM-dd HH:mm:ss"));
			}
		} catch (Exception ex) {
			logger.error("<< Failed to load {} cache", logInfo, ex);
		} finally {
			// 仅释放当前线程持有的锁
			if (rLock.isHeldByCurrentThread()) {
				rLock.unlock();
			}
			//清空上下文
			currentContext.cleanAll();
		}
	}

	protected abstract void loading();

	/**
	 * Both short overloads delegate down to the four-argument form with null callbacks.
	 */
	protected <PK extends Serializable> void loading(IRepository repository,  String subLogInfo) {
		loading(repository, subLogInfo, (Function<PK, Void>) null);
	}

	protected <PK extends Serializable> void loading(IRepository repository,String subLogInfo, Function<PK, Void> extraLoading) {
		loading(repository, subLogInfo, extraLoading, null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <PK extends Serializable> void loading(IRepository repository, String subLogInfo, Function<PK, Void> extraLoading, Function<Object, Void> extraLoading2) {
		String logInfo = getType().replaceAll("CacheLoading", "");

		long begin = SystemClock.now();

		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.setPage(null);
		// setPage(null) disables paging, so every id from the "queryIds" statement is returned in
		// one list.
		List<PO<PK>> list = repository.queryByKey("queryIds", "queryIds", queryFilter, true);

		int size = 0;
		if (BeanUtils.isNotEmpty(list)) {
			size =list.size();
			for(PO<PK> po : list){
				// Each entity is fetched by id even when no entity callback is given.
				PO<PK> fpo = repository.get(po.getId());

				// extraLoading receives the id and extraLoading2 receives the fetched entity;
				// their return values are ignored.
				if (BeanUtils.isNotEmpty(extraLoading)) {
					extraLoading.apply(po.getId());
				}

				if (BeanUtils.isNotEmpty(extraLoading2)) {
					extraLoading2.apply(fpo);
				}
			}
		}

		long end = SystemClock.now();

		if (logger.isDebugEnabled()) {
			logger.debug("<<<<<<<<<<<<<<<<<<<<<< End of load {}${} cache size={}, cost={}s.", logInfo, subLogInfo, size, SystemClock.diff(begin, end));
		}
	}

	// 解析超时时间
	private long parsePeriod() {
		CacheConfig cfg = CaffeineUtil.load(getRegion());
		return Objects.isNull(cfg) ? -1 : cfg.getExpire();
	}
}
