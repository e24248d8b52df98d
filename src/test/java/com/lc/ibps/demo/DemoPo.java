/*
 * Demo entity with an inherited String id and a name; tests build it with a null id, e.g. new
 * DemoPo(null, "x"), leaving the id to the write.
 */
package com.lc.ibps.demo;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 调用方的实体：名称唯一。
 */
public class DemoPo extends AbstractPo<String> {
	private static final long serialVersionUID = 1L;

	private String name;

	public DemoPo() {
	}

	public DemoPo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
