/*
 * Collects validation errors with a state set by the caller. filterValidObjects uses the data
 * object each error wraps to drop objects that have already failed.
 */
package com.lc.ibps.base.framework.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.validation.ObjectError;

/**
 * 验证错误：错误包装（ObjectError.wrap）了出错的数据对象。
 */
public class ValidationErrors {

	private int state;
	private final List<ObjectError> errors = new ArrayList<>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public void addError(ObjectError error) {
		errors.add(error);
	}

	public void addErrors(List<ObjectError> errors) {
		this.errors.addAll(errors);
	}

	/**
	 * 尚无错误的数据对象
	 */
	public List<Object> filterValidObjects(List<Object> dataObjects) {
		// Matches by identity, not equals, so an equal copy of a failed object still passes.
		// Errors that wrap nothing never exclude anything.
		return dataObjects.stream()
				.filter(dataObject -> errors.stream().noneMatch(error -> error.contains(Object.class) && error.unwrap(Object.class) == dataObject))
				.collect(Collectors.toList());
	}

	@Override
	public String toString() {
		// Joins the default messages with ";". With no errors the result is an empty string.
		return errors.stream().map(ObjectError::getDefaultMessage).collect(Collectors.joining(";"));
	}
}
