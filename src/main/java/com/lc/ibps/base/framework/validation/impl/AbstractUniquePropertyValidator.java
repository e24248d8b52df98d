/*
 * Checks that a list of entity objects has unique values in the configured columns, in three
 * stages: within the batch itself, against other calls running at the same time, and against the
 * stored data. validate drops nulls, then drops updated objects whose unique fields are unchanged,
 * and groups the rest by their joined unique value. Each group key is reserved in a shared
 * unique-value map; a key another call already holds is a concurrent conflict. Objects still
 * without errors are then checked against the repository. Keys this call reserved are kept in a
 * context set and removed by clearContext, which processAfterInvoke runs after the transaction
 * completes, or at once when there is none. When the validation is tenant-unique, the checks run
 * with the tenant filter ignored on the default data source, and the tenant's data source is
 * restored in each finally block.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.date.SystemClock;
import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.IValidator;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.utils.ReflectionUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.ObjectError;

/**
 * 唯一性验证器，包括集合统一验证
 *
 */
public abstract class AbstractUniquePropertyValidator implements IValidator<UniquePropertyValidation> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractUniquePropertyValidator.class);

	protected IConcurrentCollectionManager collectionManager;

	/**
	 * 构造器
	 *
	 * @param collectionManager
	 */
	public AbstractUniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	/**
	 * 验证切面处理
	 */
	@Override
	public void processAfterInvoke() {
		// With no validation configured nothing was reserved, so there is nothing to release.
		UniquePropertyValidation validation = getValidation();
		if (null == validation) {
			return;
		}
		//事物提交后回调
		if (TransactionHelper.inTransactionScope()) {
			// Releasing only after completion keeps this call's keys reserved while its rows are
			// uncommitted, so a concurrent call cannot reserve the same value before the rows can
			// be seen by a query.
			TransactionHelper.doAfterCompletion(status->{
				clearContext();
			});
		}else{
			clearContext();
		}
	}

	protected void clearContext() {
		//只移除本次调用放入的唯一值，其他调用放入的唯一值仍在验证中
		if (BeanUtils.isNotEmpty(getContextUniqueValueSet())) {
			// The context set holds only the keys validateConcurrent added for this call. When it
			// is null or empty, the shared map is left untouched.
			getUniqueValueMap().keySet().removeAll(getContextUniqueValueSet());
		}
	}

	/**
	 * 业务逻辑验证处理类
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ValidationErrors validate(List<Object> dataObjects) {
		// 如果不验证，直接返回null，不产生错误信息
		if (isSkipValidation()) {
			return null;
		}
		//创建全称属性
		createFullEntityName();

		UniquePropertyValidation validation = getValidation();
		// 注解不存在，直接返回
		if (null == validation) {
			return null;
		}
		// 要验证的属性列表
		List<Column> uniqueProperties = validation.getUniqueProperties();
		if (CollectionUtils.isEmpty(uniqueProperties)) {
			return null;
		}
		if (BeanUtils.isEmpty(dataObjects)) {
			return null;
		}
		// Null entries are dropped before any reflective field reads. If nothing remains, the
		// method returns null, which means there are no errors.
		dataObjects = dataObjects.stream().filter(data -> data != null).collect(Collectors.toList());
		if (BeanUtils.isEmpty(dataObjects)) {
			return null;
		}
		// The shared map has to exist before validateConcurrent calls put on it.
		createUniqueValueMap();

		// 创建验证错误
		ValidationErrors errors = new ValidationErrors();
		// The state is set up front, so the returned object carries it even when it holds no
		// errors.
		errors.setState(StateEnum.ILLEGAL_VALIDATE.getCode());

		Object[] dataObjectsArr = dataObjects.toArray();
		try {
			if (isTenantUnique()) {
				//以平台管理员不带租户账号的方式进行验证
				TenantContext.ignore();
				DbContextHolder.setDefaultDataSource();
			}
			// Only new objects, and updated objects whose unique fields differ from the stored
			// record, pass through. The array built on the line above is replaced by this result.
			dataObjectsArr = getResolvedDataObjects(uniqueProperties, dataObjects.toArray(),errors);

		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			// This runs whether or not tenant-unique mode was entered, so the tenant's data source
			// is set and the ignore flag is cleared on every path.
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			TenantContext.clearIgnore();
		}
		//存在不通过的，直接返回结果
		if(dataObjectsArr == null || dataObjectsArr.length == 0){
			// Null comes with a repository-missing error already added. An empty array means every
			// object was an update with unchanged unique fields, so errors holds nothing.
			return errors;
		}
		// In single-unique mode each column must be unique on its own, so each is validated in a
		// separate pass. Otherwise only the combination of all columns must be unique.
		if (getSingleUniqueValue()) {
			List<Column> singleUniqueProperties = null;
			for (Column uniqueProperty : uniqueProperties) {
				singleUniqueProperties = new ArrayList<Column>();
				singleUniqueProperties.add(uniqueProperty);
				try {
					if (isTenantUnique()) {
						//以平台管理员不带租户账号的方式进行验证
						TenantContext.ignore();
						DbContextHolder.setDefaultDataSource();
					}
					// Every pass shares the same errors, so errors.filterValidObjects in later
					// passes also sees errors recorded for earlier columns.
					this.validationUniques(singleUniqueProperties, errors, dataObjectsArr);
				} catch (Exception e) {
					throw new BaseException(e);
				} finally {
					DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
					TenantContext.clearIgnore();
				}
			}
		} else {
			try {
				if (isTenantUnique()) {
					//以平台管理员不带租户账号的方式进行验证
					TenantContext.ignore();
					DbContextHolder.setDefaultDataSource();
				}
				this.validationUniques(uniqueProperties, errors, dataObjectsArr);
			} catch (Exception e) {
				throw new BaseException(e);
			} finally {
				DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
				TenantContext.clearIgnore();
			}
		}
		return errors;
	}

	private ValidationErrors validationUniques(List<Column> uniqueProperties, ValidationErrors errors, Object[] dataObjects){
		// The group is empty when no object has any non-blank unique value. In that case there is
		// nothing to reserve or query.
		UniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, dataObjects, errors);
		if (CollectionUtils.isEmpty(uniqueValueGroup)) {
			return errors;
		}
		//过滤，待验证的数据
		dataObjects = errors.filterValidObjects(Arrays.asList(dataObjects)).toArray();
		if (dataObjects.length > 0) {
			//并发验证
			this.validateConcurrent(uniqueProperties, dataObjects, uniqueValueGroup, errors);
			//过滤，待验证的数据
			dataObjects = errors.filterValidObjects(Arrays.asList(dataObjects)).toArray();
		}
		// The stored-data check runs only for objects that passed both the batch check and the
		// concurrent check.
		if (dataObjects.length > 0) {
			//存在验证
			validateExist(uniqueProperties, dataObjects, uniqueValueGroup, errors);
		}
		return errors;
	}

	/**
	 * Returns null when there is no repository. Otherwise it keeps the objects whose primary key
	 * has no stored record (inserts) and the updates that change at least one unique field.
	 */
	private Object[] getResolvedDataObjects(List<Column> uniqueProperties,Object[] dataObjects,ValidationErrors errors) {

		UniquePropertyValidation validation = getValidation();

		if (getRepository() == null) {
			ObjectError error = validation.createRepositoryNullError();
			errors.addError(error);
			return null;
		}
		return Stream.of(dataObjects).filter(o -> {
			// 取得主键属性值
			Object id = ReflectUtil.getFieldValue(o, validation.getPkProperty().getAttrCode());
			getRepository().setSkipCache();
			// A null id is looked up as an empty string, so a new object without a key is expected
			// to find no stored record and is treated as an insert.
			Object oldObj = getRepository().get(id == null ? "" : id.toString());
			getRepository().removeSkipCache();
			if (BeanUtils.isEmpty(oldObj)) {
				return true;
			}else{
				//oldObj存在，为修改操作：逐一比较其中的行规唯一性校验的字段是否有更改
				boolean uniqueValueChanged = uniqueProperties.stream().anyMatch(u -> {
					Object oldValue = ReflectionUtil.getFieldValueIfNullReturnDefault(oldObj,u.getAttrCode());
					Object newValue = ReflectionUtil.getFieldValueIfNullReturnDefault(o,u.getAttrCode());
					return !oldValue.equals(newValue);
				});
				//唯一性校验的字段若有改动，则需要进行验证
				return uniqueValueChanged;
			}
		}).toArray(s -> new Object[s]);
	}

	/**
	 * 并发重名验证
	 */
	private void validateConcurrent(List<Column> uniqueProperties, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, ValidationErrors errors) {
		// The keys come sorted, so sequential runs reserve them in the same order each time.
		String[] uniqueValues = uniqueValueGroup.getUniqueValues();
		int len = uniqueValues.length;
		//唯一值数量超过10个且开启配置时使用并行流，结果用线程安全集合存储
		boolean parallel = len > 10;
		// A parallel stream is used only when there are more than 10 keys and the property
		// unique.validation.parallel is true (the default is false). For example, 12 keys with the
		// property unset run sequentially into a plain HashSet.
		boolean isParallel = AppUtil.getProperty("unique.validation.parallel", Boolean.class, false);
		//存储当前校验通过的uniqueValue
		Set<String> tempSet = parallel && isParallel ? ConcurrentHashMap.newKeySet(len) : new HashSet<>(len, 1);
		//是否验证出错
		AtomicBoolean hasError = new AtomicBoolean(false);
		try {
			// After the first conflict sets hasError, the remaining keys return early. So tempSet
			// holds only keys this call newly reserved before the conflict was seen.
			if (isParallel && parallel) {
				Stream.of(uniqueValues).parallel().forEach(uniqueValue -> {
					validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel);
				});
			} else {
				Stream.of(uniqueValues).forEach(uniqueValue -> {
					validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel);
				});
			}
		} finally {
			//存在验证错误则移除tempSet中存储的唯一值记录
			if (hasError.get()) {
				//存在添加的值，是因为当前操作放入的
				if (!tempSet.isEmpty()) {
					// On error, every key this call reserved is taken out of the shared map again,
					// so a failed call leaves no reservation behind. The conflicting key itself
					// was never put in tempSet, so the other call keeps it.
					Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Long> entry = ite.next();
						if (tempSet.contains(entry.getKey())) {
							ite.remove();
						}
					}
					tempSet.clear();
				}
			} else if (!CollectionUtils.isEmpty(tempSet)) {
				//将当前已验证通过的存入上下文唯一值集合
				if (BeanUtils.isNotEmpty(getContextUniqueValueSet())) {
					// The keys are merged into the context set so that clearContext releases them
					// later.
					getContextUniqueValueSet().addAll(tempSet);
				} else {
					setContextUniqueValueSet(tempSet);
				}
			}
		}
	}

	/**
	 * 并发验证
	 *
	 * @param uniqueProperties 所有唯一的属性Column
	 * @param uniqueValue 唯一值(拼接)
	 * @param tempSet 当前并发处理通过的唯一值
	 * @param hasError 是否出错
	 * @param uniqueValueGroup 验证的所有字段值对应的数据对象 {key: 要验证的字段的值, value: []}
	 * @param errors 用户存储验证错误日志
	 * @param parallel 是否并行处理
	 */
	private void validateConcurrent0(List<Column> uniqueProperties, String uniqueValue, Set<String> tempSet, AtomicBoolean hasError, UniqueValueGroup uniqueValueGroup, ValidationErrors errors, boolean parallel) {
		if (StringUtil.isBlank(uniqueValue)) {
			return;
		}
		if (hasError.get()) {
			return;
		}
		// Map.put returns the previous value. Null means no other holder had the key, so this call
		// now owns it. A non-null result means another caller is holding it and has not released
		// it yet. In both cases the timestamp is overwritten.
		Long currentTimeMillis = SystemClock.now();
		Long succ = getUniqueValueMap().put(uniqueValue, currentTimeMillis);
		if(logger.isDebugEnabled()) {
			logger.debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.", getFullEntityName(), uniqueValue, currentTimeMillis, succ);
		}
		if (succ == null) {
			tempSet.add(uniqueValue);
		} else {
			hasError.set(true);

			UniquePropertyValidation validation = getValidation();
			//找到对应的数据对象
			List<Object> objects = uniqueValueGroup.get(uniqueValue);
			List<ObjectError> objectErrors = objects.stream().map(dataObject -> validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties))
					.filter(objectError -> Objects.nonNull(objectError)).collect(Collectors.toList());
			if (parallel) {
				// addErrors may be called from several stream threads, so calls are serialised on
				// the errors object.
				synchronized (errors) {
					errors.addErrors(objectErrors);
				}
			} else {
				errors.addErrors(objectErrors);
			}
		}
	}

	/**
	 * [验证]判断对应值(名称等)是否存在
	 * @param uniqueProperties 所有唯一的属性Column
	 * @param dataObjects 待验证处理的数据对象
	 * @param errors 用户存储验证错误日志
	 */
	private void validateExist(List<Column> uniqueProperties, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, ValidationErrors errors) {
		UniquePropertyValidation validation = getValidation();
		if (getRepository() == null) {
			ObjectError error = validation.createRepositoryNullError();
			errors.addError(error);
			return;
		}
		//更新标志属于调用线程，并行查询时传给各线程
		boolean update = isUpdate();
		// Up to 10 objects are queried one by one. Above 10, several columns use parallel
		// per-object queries, and a single column uses IN queries of up to 1000 values each.
		// Single-unique passes always have one column, so large batches in that mode take the IN
		// path.
		if (dataObjects.length <= 10) {
			//根据不同数据，生成对应的查询过滤器，按 objectData 遍历查询DB
			for (Object dataObject : dataObjects) {
				//查询是否存在
				validateForCount(uniqueProperties, errors, dataObject, false, update);
			}
		} else {
			if (uniqueProperties.size() > 1) {
				//查询是否存在(并发)
				Stream.of(dataObjects).parallel().forEach(dataObject -> {
					//查询是否存在
					validateForCount(uniqueProperties, errors, dataObject, true, update);
				});
			} else {
				//如果只存在一个唯一值属性的话则进行一个批量查询
				int batchSize = 1000;
				if (dataObjects.length <= batchSize) {
					validateForBatch(uniqueProperties.get(0), dataObjects, uniqueValueGroup, errors);
				} else {
					//分页处理
					List<Object[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
					for (Object[] pageDataObjects : pages) {
						validateForBatch(uniqueProperties.get(0), pageDataObjects, uniqueValueGroup, errors);
					}
				}
			}
		}
	}

	/**
	 * 使用单次查询的方式进行判断对应值(名称等)是否存在
	 * @param uniqueProperty 所有唯一的属性Column
	 * @param dataObjects 待验证处理的数据对象
	 * @param errors 用户存储验证错误日志
	 */
	private void validateForBatch(Column uniqueProperty, Object[] dataObjects, UniqueValueGroup uniqueValueGroup, ValidationErrors errors) {
		UniquePropertyValidation validation = getValidation();
		if (null == getRepository()) {
			ObjectError error = validation.createRepositoryNullError();
			errors.addError(error);
			return;
		}
		//创建查询过滤器
		QueryFilter queryFilter = buildQueryFilterForBatch(uniqueProperty, dataObjects);
		//无唯一值属性(验证通过)
		if (!queryFilter.hasFilter()) {
			return;
		}
		//增加跳过二级缓存的旁路缓存
		getRepository().setSkipCache();
		@SuppressWarnings("rawtypes")
		List rows = getRepository().query(queryFilter);
		getRepository().removeSkipCache();

		//查出已存在的值放入到内部
		Set<String> uniqueValuesFromDB = new HashSet<>(16);
		for (Object row : rows) {
			// Stored rows are keyed by the same getDataObjectUniqueValue used to build the group,
			// including the attrCode prefix in single-unique mode, so the keys can be compared
			// directly.
			String value = getDataObjectUniqueValue(Collections.singletonList(uniqueProperty), row);
			if (StringUtil.isBlank(value)) {
				continue;
			}
			uniqueValuesFromDB.add(value);
		}
		if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
			return;
		}
		//遍历组，判断当前待插入的值是否在数据库中已存在
		for (String uniqueValue : uniqueValueGroup.getUniqueValues()) {
			if (uniqueValuesFromDB.contains(uniqueValue)) {
				//找到对应的数据对象
				List<Object> objects = uniqueValueGroup.get(uniqueValue);
				for (Object dataObject : objects) {
					ObjectError objectError = validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty));
					errors.addError(objectError);
				}
			}
		}
	}

	/**
	 * 通过所有数据对象创建一个查询过滤器（同一字段值，同一批次，value为 OR关系）
	 *
	 * @param uniqueProperty 特定要验证的唯一值字段
	 * @param dataObjects 所有数据对象
	 *
	 * @return QueryFilter
	 */
	private QueryFilter buildQueryFilterForBatch(Column uniqueProperty, Object[] dataObjects) {
		// 通过DefaultQueryFilter创建QueryFilter
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		// 设置不分页
		queryFilter.setPage(null);
		// OR关系
		DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.OR);
		// The relation is OR, but only one IN condition is added, so the relation does not change
		// the result.
		queryFilter.setFieldLogic(fieldLogic);

		List<Object> uniqueValues = new ArrayList<>(dataObjects.length);
		//构造数据
		for (Object dataObject : dataObjects) {
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			// Empty values are left out of the IN list. If every value is empty, no condition is
			// added and the caller treats the batch as passing.
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			uniqueValues.add(value);
		}
		//存在唯一值时才添加IN查询条件
		if (!CollectionUtils.isEmpty(uniqueValues)) {
			// The condition uses the column's name, while the values are read by reflection
			// through attrCode.
			queryFilter.addFilterWithRealValue(uniqueProperty.getName(), uniqueValues, uniqueValues, QueryOP.IN);
		}
		return queryFilter;
	}

	/**
	 * 本接口存在性验证
	 *
	 * @param uniqueProperties
	 * @param dataObject
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean validateForCount(List<Column> uniqueProperties, ValidationErrors errors, Object dataObject, boolean parallel, boolean update) {
		boolean exist = false;
		List datas = null;
		// A query runs only when no custom existence function is set for the current mode. If
		// there are no rows, or no condition could be built, the object passes.
		if ((update && getExistInDBExecutionForUpdate() == null)
				|| (!update && getExistInDBExecutionForInsert() == null)) {
			// 创建查询过滤器
			QueryFilter queryFilter = buildQueryFilter(uniqueProperties, dataObject);
			//无唯一值属性(验证通过)
			if (!queryFilter.hasFilter()) {
				return false;
			}
			//增加跳过二级缓存的旁路缓存
			getRepository().setSkipCache();
			datas = getRepository().query(queryFilter);
			getRepository().removeSkipCache();
			//如果查询不到结果，直接返回
			if (BeanUtils.isEmpty(datas)) {
				return false;
			}
		}
		//如果是更新
		if (update) {
			//修改操作
			if (getExistInDBExecutionForUpdate() == null) {
				//如果有多个,说明本接口下有该属性值的数据超过两条了，属于脏数据（理论不可能，但有可能实现验证前数据库被修改），肯定重复
				if (datas.size() == 1) {
					Object oldObject = datas.get(0);
					//对比主键，新数据与查询数据主键不一样则是有相同数据应该验证出错
					//（可修改主体和主键，此时如果只改名称、标识为已经存在的，而主键还没改则有可能出现无法更新的情况）
					Object newId = ReflectUtil.getFieldValue(dataObject, getValidation().getPkProperty().getAttrCode());
					Object oldId = ReflectUtil.getFieldValue(oldObject, getValidation().getPkProperty().getAttrCode());
					exist = !oldId.equals(newId);
				} else {
					exist = true;
				}
			} else {
				//修改操作且自定义了验证实现，利用自定义的验证实现判断是否存在
				getRepository().setSkipCache();
				//存在性判断表达式
				Map<String, Object> map = new HashMap<>();
				map.put("data", dataObject);
				map.put("uniqueProperties", uniqueProperties);
				// The custom function receives the object under "data" and the columns under
				// "uniqueProperties". It returns whether a duplicate exists and the object the
				// error should be created for.
				Pair<Boolean, Object> pair = getExistInDBExecutionForUpdate().apply(map);
				//重复or不重复
				exist = pair.getFirst();
				//返回的实体
				dataObject = pair.getSecond();
				getRepository().removeSkipCache();
			}
			//如果存在重复则添加错误信息
			if (exist) {
				ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
				if (BeanUtils.isNotEmpty(error)) {
					// In parallel mode several threads add errors at once, so additions are
					// serialised on errors.
					if (parallel) {
						synchronized (errors) {
							errors.addError(error);
						}
					} else {
						errors.addError(error);
					}
				}
			}
		} else {
			//新增操作
			if (getExistInDBExecutionForInsert() == null) {
				// 没有自定义的新增存在性验证，那么只要查询到了就是重复了
				exist = true;
			} else {
				//新增操作且自定义了验证实现，利用自定义的验证实现判断是否存在
				getRepository().setSkipCache();
				//存在性判断表达式
				Map<String, Object> map = new HashMap<>();
				map.put("data", dataObject);
				map.put("uniqueProperties", uniqueProperties);
				Pair<Boolean, Object> pair = getExistInDBExecutionForInsert().apply(map);
				//重复or不重复
				exist = pair.getFirst();
				//返回的实体
				dataObject = pair.getSecond();
				getRepository().removeSkipCache();
			}
			//如果存在重复则添加错误信息
			if (exist) {
				ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
				if (BeanUtils.isNotEmpty(error)) {
					if (parallel) {
						synchronized (errors) {
							errors.addError(error);
						}
					} else {
						errors.addError(error);
					}
				}
			}
		}
		// Results are reported only through errors; the method returns false on every path.
		return false;
	}

	/**
	 * 根据数据对象创建一个查询过滤器（默认AND关系，单个唯一时为OR关系）。
	 *
	 * @param uniqueProperties
	 *            所有唯一的属性Column
	 * @param dataObject
	 *            待验证处理的数据对象
	 * @return
	 */
	private QueryFilter buildQueryFilter(List<Column> uniqueProperties, Object dataObject) {
		// 通过DefaultQueryFilter创建QueryFilter
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		// 设置不分页
		queryFilter.setPage(null);
		// 判断是否单个唯一：单个唯一时任意一个属性值存在即重复(OR)，否则所有属性值都存在才重复(AND)
		FieldRelation relation = FieldRelation.AND;
		// OR flags a clash on any one column, and AND requires all columns to match. For example,
		// name "A" with code "X" under AND conflicts only with a row holding both values.
		if (getSingleUniqueValue()) {
			relation = FieldRelation.OR;
		}
		DefaultFieldLogic fieldLogic = new DefaultFieldLogic(relation);
		queryFilter.setFieldLogic(fieldLogic);

		//构造数据
		for (Column uniqueProperty : uniqueProperties) {
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			// Empty fields add no condition. If all fields are empty, hasFilter is false and the
			// object passes.
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			queryFilter.addFilterWithRealValue(uniqueProperty.getName(), value, value, QueryOP.EQUAL);
		}
		return queryFilter;
	}

	/**
	 *  创建全称属性
	 */
	private void createFullEntityName() {
		UniquePropertyValidation uniquePropertyValidation = getValidation();
		//校验字段非空才设置
		if (BeanUtils.isNotEmpty(uniquePropertyValidation)) {
			// The full name is used in the debug log and in genValueMapKey.
			setFullEntityName(uniquePropertyValidation.getFullName());
		}
	}

	/**
	 * 构建唯一值组
	 * @param uniqueProperties
	 * @param dataObjects
	 * @param errors
	 * @return
	 */
	private UniqueValueGroup buildUniqueValueGroup(List<Column> uniqueProperties, Object[] dataObjects, ValidationErrors errors) {
		UniqueValueGroup uniqueValueGroup = new UniqueValueGroup();
		// Objects with no non-blank unique value are left out of the group entirely, so they are
		// never reserved or queried.
		Stream.of(dataObjects).forEach(o -> {
			String value = getDataObjectUniqueValue(uniqueProperties, o);
			if (StringUtil.isNotBlank(value)) {
				//split group
				List<Object> list = uniqueValueGroup.get(value);
				if (list == null) {
					list = new ArrayList<>();
					uniqueValueGroup.put(value, list);
				}
				list.add(o);
			}
		});
		for (Map.Entry<String, List<Object>> entry : uniqueValueGroup.entrySet()) {
			List<Object> group = entry.getValue();
			// For example, three objects with name "A" each get a multiple error. All three stay
			// in the group and are then filtered out by their errors.
			if (group.size() > 1) {
				UniquePropertyValidation validation = getValidation();
				for (Object dataObject : group) {
					ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
					errors.addError(createError);
				}
			}
		}
		return uniqueValueGroup;
	}

	/**
	 * 获取特定的数据对象的特定字段的唯一值（以逗号拼接）
	 *
	 * @param uniqueProperties
	 * @param dataObject
	 * @return
	 */
	private String getDataObjectUniqueValue(List<Column> uniqueProperties, Object dataObject) {
		List<String> valueList = new ArrayList<>(uniqueProperties.size());
		boolean hasValue = false;
		for (Column uniqueProperty : uniqueProperties) {
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			// Empty fields are skipped. So in non-single mode, values "A", empty and "B" produce
			// "A,B", and a null is returned when every field is empty.
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			//判断是否单个唯一
			if (getSingleUniqueValue()) {
				// In single-unique mode the value is prefixed with its attrCode through
				// StringUtil.build, so equal values in different columns do not collide in the
				// shared map.
				valueList.add(StringUtil.build(uniqueProperty.getAttrCode(), String.valueOf(value)));
			} else {
				valueList.add(String.valueOf(value));
			}
			hasValue = true;
		}
		if (!hasValue) {
			return null;
		}
		return String.join(",", valueList.toArray(new String[valueList.size()]));
	}

	/**
	 * 获取数据在缓存中的key
	 *
	 * @return 缓存key
	 */
	public String genValueMapKey() {
		// The key joins the unique-value map key, the entity's full name and the validation name,
		// separated by colons.
		return StringUtil.build(getUniqueValueMapKey(), ":", getFullEntityName(), ":", getValidation().getName() );
	}

	/**
	 * Maps each joined unique value to the data objects that share it. A list longer than one
	 * means a duplicate within the batch.
	 */
	private static class UniqueValueGroup extends HashMap<String, List<Object>> {
		private static final long serialVersionUID = 1L;

		String[] getUniqueValues() {
			// Returns the keys sorted, which gives sequential reservation a stable order.
			return keySet().stream().filter(value -> value != null).sorted().toArray(s -> new String[s]);
		}
	}

}
