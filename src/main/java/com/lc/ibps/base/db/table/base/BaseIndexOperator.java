package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.framework.table.IIndexOperator;

/**
 * 索引操作的基类。
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {

}
