package com.lc.ibps.base.framework.validation.map;

/**
 * Map 数据的验证规则。
 */
public interface MapValidation {

}
