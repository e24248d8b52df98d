/*
 * Persistent entity contract that exposes only its serializable primary key.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 持久化对象。
 */
public interface PO<PK extends Serializable> extends Serializable {

	PK getId();
}
