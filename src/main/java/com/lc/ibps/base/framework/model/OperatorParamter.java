/*
 * Immutable key-value pair used as an operation parameter, with a builder that collects pairs in
 * call order and returns them as an array.
 */
package com.lc.ibps.base.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作参数（键值对）。
 */
public class OperatorParamter {

	private final String key;
	private final Object value;

	public OperatorParamter(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * 构建操作参数数组
	 */
	public static class Builder {
		private final List<OperatorParamter> paramters = new ArrayList<>();

		public static Builder create() {
			return new Builder();
		}

		public Builder add(String key, Object value) {
			paramters.add(new OperatorParamter(key, value));
			return this;
		}

		/**
		 * Returns a new array in the order add was called; with no add calls the array is empty.
		 */
		public OperatorParamter[] build() {
			return paramters.toArray(new OperatorParamter[0]);
		}
	}
}
