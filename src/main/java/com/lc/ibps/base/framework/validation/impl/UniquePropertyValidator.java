package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * 唯一性验证器：验证规则、数据仓库与更新标志等由调用方为当前线程设置，调用完成后清除。
 */
@Component
@SuppressWarnings("rawtypes")
public class UniquePropertyValidator extends AbstractUniquePropertyValidator {

	private static final String UNIQUE_VALUE_MAP_KEY = "ibps:unique:value";

	private final ThreadLocal<State> state = ThreadLocal.withInitial(State::new);

	public UniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
		super(collectionManager);
	}

	/**
	 * 当前线程的验证状态
	 */
	private static class State {
		private UniquePropertyValidation validation;
		private IRepository repository;
		private boolean update;
		private boolean skipValidation;
		private boolean singleUniqueValue;
		private boolean tenantUnique;
		private Function<Map, Pair<Boolean, Object>> existInDBExecutionForInsert;
		private Function<Map, Pair<Boolean, Object>> existInDBExecutionForUpdate;
		private Set<String> contextUniqueValueSet;
		private String fullEntityName;
	}

	@Override
	protected void clearContext() {
		if (getValidation() != null) {
			super.clearContext();
		}
		state.remove();
	}

	@Override
	public UniquePropertyValidation getValidation() {
		return state.get().validation;
	}

	public void setValidation(UniquePropertyValidation validation) {
		state.get().validation = validation;
	}

	@Override
	public IRepository getRepository() {
		return state.get().repository;
	}

	public void setRepository(IRepository repository) {
		state.get().repository = repository;
	}

	@Override
	public boolean isUpdate() {
		return state.get().update;
	}

	@Override
	public void setUpdate(boolean update) {
		state.get().update = update;
	}

	@Override
	public boolean isSkipValidation() {
		return state.get().skipValidation;
	}

	public void setSkipValidation(boolean skipValidation) {
		state.get().skipValidation = skipValidation;
	}

	@Override
	public boolean getSingleUniqueValue() {
		return state.get().singleUniqueValue;
	}

	public void setSingleUniqueValue(boolean singleUniqueValue) {
		state.get().singleUniqueValue = singleUniqueValue;
	}

	@Override
	public boolean isTenantUnique() {
		return state.get().tenantUnique;
	}

	public void setTenantUnique(boolean tenantUnique) {
		state.get().tenantUnique = tenantUnique;
	}

	@Override
	public Function<Map, Pair<Boolean, Object>> getExistInDBExecutionForInsert() {
		return state.get().existInDBExecutionForInsert;
	}

	public void setExistInDBExecutionForInsert(Function<Map, Pair<Boolean, Object>> execution) {
		state.get().existInDBExecutionForInsert = execution;
	}

	@Override
	public Function<Map, Pair<Boolean, Object>> getExistInDBExecutionForUpdate() {
		return state.get().existInDBExecutionForUpdate;
	}

	public void setExistInDBExecutionForUpdate(Function<Map, Pair<Boolean, Object>> execution) {
		state.get().existInDBExecutionForUpdate = execution;
	}

	@Override
	public void createUniqueValueMap() {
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
		return state.get().contextUniqueValueSet;
	}

	@Override
	public void setContextUniqueValueSet(Set<String> contextUniqueValueSet) {
		state.get().contextUniqueValueSet = contextUniqueValueSet;
	}

	@Override
	public String getFullEntityName() {
		return state.get().fullEntityName;
	}

	@Override
	public void setFullEntityName(String fullEntityName) {
		state.get().fullEntityName = fullEntityName;
	}
}
