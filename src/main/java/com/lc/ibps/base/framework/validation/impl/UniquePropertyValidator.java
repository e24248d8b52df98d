/*
 * Holds the per-DAO settings and per-thread state that the abstract unique-property validator
 * reads during a check. Settings shared by all threads are volatile fields written by setters. The
 * update flag and the set of unique values placed by the current call live in ThreadLocals. The
 * shared map of unique values comes from the collection manager under the name genValueMapKey
 * returns, so validators that produce the same name share one map.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * 唯一性验证器：每个 DAO 一个实例（原型），验证规则、数据仓库等由调用方设置一次，
 * 一次验证的所有线程（含并行流）读到的都是这些设置；更新标志与本次放入的唯一值属于调用线程，在调用完成后清除。
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@SuppressWarnings("rawtypes")
public class UniquePropertyValidator extends AbstractUniquePropertyValidator {

	/**
	 * Returned by getUniqueValueMapKey.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "ibps:unique:value";

	private volatile UniquePropertyValidation validation;
	private volatile IRepository repository;
	/**
	 * The initial value makes isUpdate read false on any thread that has not called setUpdate.
	 */
	private final ThreadLocal<Boolean> update = ThreadLocal.withInitial(() -> false);
	private volatile boolean skipValidation;
	private volatile boolean singleUniqueValue;
	private volatile boolean tenantUnique;
	private volatile Function<Map, Pair<Boolean, Object>> existInDBExecutionForInsert;
	private volatile Function<Map, Pair<Boolean, Object>> existInDBExecutionForUpdate;
	/**
	 * Has no initial value: getContextUniqueValueSet returns null on a thread until
	 * setContextUniqueValueSet runs there.
	 */
	private final ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<>();
	private volatile String fullEntityName;

	public UniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
		super(collectionManager);
	}

	@Override
	protected void clearContext() {
		// The parent cleanup runs only when a validation rule is set. The thread-local values are
		// removed in every case, so a pooled thread does not carry one call's update flag or value
		// set into the next call.
		if (getValidation() != null) {
			super.clearContext();
		}
		update.remove();
		contextUniqueValueSet.remove();
	}

	@Override
	public UniquePropertyValidation getValidation() {
		return this.validation;
	}

	public void setValidation(UniquePropertyValidation validation) {
		this.validation = validation;
	}

	@Override
	public IRepository getRepository() {
		return this.repository;
	}

	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	@Override
	public boolean isUpdate() {
		// Because of the initial value, get() never returns null here, so the unboxing cannot
		// throw.
		return this.update.get();
	}

	@Override
	public void setUpdate(boolean update) {
		this.update.set(update);
	}

	@Override
	public boolean isSkipValidation() {
		return this.skipValidation;
	}

	public void setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
	}

	@Override
	public boolean getSingleUniqueValue() {
		return this.singleUniqueValue;
	}

	public void setSingleUniqueValue(boolean singleUniqueValue) {
		this.singleUniqueValue = singleUniqueValue;
	}

	@Override
	public boolean isTenantUnique() {
		return this.tenantUnique;
	}

	public void setTenantUnique(boolean tenantUnique) {
		this.tenantUnique = tenantUnique;
	}

	@Override
	public Function<Map, Pair<Boolean, Object>> getExistInDBExecutionForInsert() {
		return this.existInDBExecutionForInsert;
	}

	public void setExistInDBExecutionForInsert(Function<Map, Pair<Boolean, Object>> execution) {
		this.existInDBExecutionForInsert = execution;
	}

	@Override
	public Function<Map, Pair<Boolean, Object>> getExistInDBExecutionForUpdate() {
		return this.existInDBExecutionForUpdate;
	}

	public void setExistInDBExecutionForUpdate(Function<Map, Pair<Boolean, Object>> execution) {
		this.existInDBExecutionForUpdate = execution;
	}

	@Override
	public void createUniqueValueMap() {
		// Creates the shared map if it is absent. getUniqueValueMap later returns the same
		// instance, because the manager keeps maps by name.
		collectionManager.getMap(genValueMapKey());
	}

	@Override
	public Map<String, Long> getUniqueValueMap() {
		return collectionManager.getMap(genValueMapKey());
	}

	@Override
	public String getUniqueValueMapKey() {
		return UNIQUE_VALUE_MAP_KEY;
	}

	@Override
	public Set<String> getContextUniqueValueSet() {
		// Each thread reads only the set it stored itself, so parallel checks do not see each
		// other's values.
		return this.contextUniqueValueSet.get();
	}

	@Override
	public void setContextUniqueValueSet(Set<String> contextUniqueValueSet) {
		this.contextUniqueValueSet.set(contextUniqueValueSet);
	}

	@Override
	public String getFullEntityName() {
		return this.fullEntityName;
	}

	@Override
	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName = fullEntityName;
	}
}
