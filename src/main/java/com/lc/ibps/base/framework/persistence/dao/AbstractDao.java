/*
 * Base for data access objects over persistent objects keyed by PK. Subclasses supply create,
 * update and delete and a unique-property validator.
 */
package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;

import java.io.Serializable;

import cn.hutool.core.util.IdUtil;

/**
 * 数据访问对象的基类。
 */
public abstract class AbstractDao<PK extends Serializable, T extends PO<PK>> {

	/**
	 * 主键生成器
	 */
	public interface IdGenerator<PK> {
		PK getId();
	}

	public abstract UniquePropertyValidator uniquePropertyValidator();

	public abstract UniquePropertyValidator getUniquePropertyValidator();

	public abstract void create(T entity);

	public abstract void update(T entity);

	public abstract void delete(PK id);

	@SuppressWarnings("unchecked")
	public abstract void deleteByIds(PK... ids);

	/**
	 * 主键生成器：雪花算法的字符串ID
	 */
	@SuppressWarnings("unchecked")
	protected IdGenerator<PK> idGenerator() {
		// The snowflake id is a String cast unchecked to PK. Because of erasure, a non-String PK
		// fails only where the id is used, not here.
		return () -> (PK) IdUtil.getSnowflakeNextIdStr();
	}
}
