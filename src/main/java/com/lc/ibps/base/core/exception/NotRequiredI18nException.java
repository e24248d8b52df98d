/*
 * Coded exception whose message is stored as given, skipping the i18n lookup that BaseException's
 * public constructors perform.
 */
package com.lc.ibps.base.core.exception;

/**
 * 消息不需要国际化处理的异常。
 */
public class NotRequiredI18nException extends BaseException {
	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int state, String message) {
		super(message, state);
	}
}
