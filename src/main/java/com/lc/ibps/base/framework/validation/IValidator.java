/*
 * Contract for a validator bound to one rule of type T and a repository. It validates batches of
 * data objects into ValidationErrors and tracks whether it runs for an insert or an update. It
 * also keeps the unique values under validation in a map with their insertion times, beside a
 * per-context set of values.
 */
package com.lc.ibps.base.framework.validation;

import com.lc.ibps.base.framework.repository.IRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.data.util.Pair;

/**
 * 验证器。
 *
 * @param <T> 验证规则
 */
@SuppressWarnings("rawtypes")
public interface IValidator<T> {

	/**
	 * 验证一组数据对象
	 */
	ValidationErrors validate(List<Object> dataObjects);

	/**
	 * 验证一个数据对象，集合则逐个验证其中的对象
	 */
	default ValidationErrors validate(Object dataObject) {
		// A collection is copied into a list and validated as one batch. Any other object,
		// including null, becomes a one-element list.
		if (dataObject instanceof Collection) {
			return validate(new ArrayList<Object>((Collection<?>) dataObject));
		}
		return validate(Collections.singletonList(dataObject));
	}

	/**
	 * 调用完成后的处理
	 */
	void processAfterInvoke();

	boolean isUpdate();

	void setUpdate(boolean update);

	T getValidation();

	IRepository getRepository();

	boolean isSkipValidation();

	/**
	 * 各唯一字段是否单独唯一（否则组合唯一）
	 */
	boolean getSingleUniqueValue();

	/**
	 * 是否跨租户唯一
	 */
	boolean isTenantUnique();

	Function<Map, Pair<Boolean, Object>> getExistInDBExecutionForInsert();

	Function<Map, Pair<Boolean, Object>> getExistInDBExecutionForUpdate();

	void createUniqueValueMap();

	/**
	 * 正在验证的唯一值及其放入时间
	 */
	Map<String, Long> getUniqueValueMap();

	String getUniqueValueMapKey();

	Set<String> getContextUniqueValueSet();

	void setContextUniqueValueSet(Set<String> contextUniqueValueSet);

	String getFullEntityName();

	void setFullEntityName(String fullEntityName);
}
