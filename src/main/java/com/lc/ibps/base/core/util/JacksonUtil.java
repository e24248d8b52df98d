/*
 * Serialises objects to JSON with one shared ObjectMapper, configured once and reused across
 * threads.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON 工具类。
 */
public class JacksonUtil {

	/**
	 * With FAIL_ON_EMPTY_BEANS off, an object without serialisable properties is written as {}
	 * instead of failing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			// The checked exception is rethrown unchecked so callers need no try block.
			throw new IllegalArgumentException(e);
		}
	}
}
