/*
 * Runtime exception carrying a numeric state. The public (state, message) constructors pass the
 * message through I18nUtil as a key, so an unknown key becomes the message verbatim. The protected
 * (message, state) constructor, with its arguments swapped to tell the overloads apart, stores the
 * text unchanged.
 */
package com.lc.ibps.base.core.exception;

import com.lc.ibps.base.core.util.I18nUtil;

/**
 * 基础异常，带状态码。
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_STATE = 500;

	private final int state;

	/**
	 * 包装异常，被包装的是基础异常时沿用其状态码与消息
	 */
	public BaseException(Throwable cause) {
		super(cause.getMessage(), cause);
		// cause must not be null. A wrapped BaseException keeps its state, any other cause gets
		// 500, and the message is copied without being translated again.
		this.state = cause instanceof BaseException ? ((BaseException) cause).getState() : DEFAULT_STATE;
	}

	public BaseException(int state, String message) {
		this(state, message, new Object[0]);
	}

	/**
	 * @param message 消息或其国际化键
	 */
	public BaseException(int state, String message, Object[] args) {
		this(I18nUtil.getMessage(message, args), state);
	}

	/**
	 * @param message 不再国际化处理的消息
	 */
	protected BaseException(String message, int state) {
		super(message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
