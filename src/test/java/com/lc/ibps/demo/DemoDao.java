/*
 * MyBatis DAO for DemoPo with String keys, using the statement namespace com.lc.ibps.demo.Demo,
 * which DemoRepository also uses.
 */
package com.lc.ibps.demo;

import com.lc.ibps.base.db.ddd.dao.MyBatisDaoImpl;

import org.springframework.stereotype.Component;

/**
 * 调用方的 DAO。
 */
@Component
public class DemoDao extends MyBatisDaoImpl<String, DemoPo> {
	private static final long serialVersionUID = 1L;

	@Override
	public String getNamespace() {
		return "com.lc.ibps.demo.Demo";
	}
}
