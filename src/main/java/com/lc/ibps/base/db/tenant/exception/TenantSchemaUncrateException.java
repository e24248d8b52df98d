/*
 * Unchecked exception that carries only a message, for a tenant whose schema has not been created.
 */
package com.lc.ibps.base.db.tenant.exception;

/**
 * 租户的 schema 未创建。
 */
public class TenantSchemaUncrateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TenantSchemaUncrateException(String message) {
		super(message);
	}
}
