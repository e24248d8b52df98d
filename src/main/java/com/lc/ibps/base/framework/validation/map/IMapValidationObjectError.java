/*
 * Error from a map data check that carries a validation object of type T.
 */
package com.lc.ibps.base.framework.validation.map;

/**
 * Map 数据验证的错误。
 */
public interface IMapValidationObjectError<T> {

	T getValidation();
}
