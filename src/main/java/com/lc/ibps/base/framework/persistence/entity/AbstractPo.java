/*
 * Base class for persistent objects. It keeps the primary key, create and update time and user,
 * client IP, tenant id and database type in protected fields. The accessors apply no defaults or
 * checks.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 持久化对象的基类：主键、创建与更新的时间和人、IP、租户、数据库类型。
 */
public abstract class AbstractPo<PK extends Serializable> implements PO<PK> {
	private static final long serialVersionUID = 1L;

	protected PK id;
	/**
	 * Date values are stored and returned as the same instance.
	 */
	protected Date createTime;
	protected String createBy;
	protected Date updateTime;
	protected String updateBy;
	protected String ip;
	protected String tenantId;
	/**
	 * Nothing here fills these fields; they stay null until set.
	 */
	protected String dbType;

	@Override
	public PK getId() {
		return id;
	}

	public void setId(PK id) {
		this.id = id;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
}
