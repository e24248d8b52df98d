/*
 * Holds the switches, bound from com.lc.db.common, for checking query field names, parameter names
 * and string values against a special-character pattern. With the defaults, names are checked and
 * offending characters removed rather than rejected, while values are neither filtered nor
 * escaped.
 */
package com.lc.ibps.base.db.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 数据库查询的公共配置：特殊字符的过滤、拒绝与转义。
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.common")
public class DatabaseCommonConfig {

	/** 字段与参数名是否过滤特殊字符 */
	private boolean specialEnable = true;
	/** 特殊字符的正则表达式 */
	private String expressionSpecial = "[\\s'\";`\\\\]|--|/\\*|\\*/";
	/** 含特殊字符时是否抛出异常（否则删除） */
	private boolean expressionSpecialException = false;
	/** 字符串值是否过滤特殊字符 */
	private boolean specialValueEnable = false;
	/** 字符串值是否自动转义特殊字符 */
	private boolean escapeEnable = false;

	public boolean isSpecialEnable() {
		return specialEnable;
	}

	public void setSpecialEnable(boolean specialEnable) {
		this.specialEnable = specialEnable;
	}

	public String getExpressionSpecial() {
		return expressionSpecial;
	}

	public void setExpressionSpecial(String expressionSpecial) {
		this.expressionSpecial = expressionSpecial;
	}

	public boolean isExpressionSpecialException() {
		return expressionSpecialException;
	}

	public void setExpressionSpecialException(boolean expressionSpecialException) {
		this.expressionSpecialException = expressionSpecialException;
	}

	public boolean isSpecialValueEnable() {
		return specialValueEnable;
	}

	public void setSpecialValueEnable(boolean specialValueEnable) {
		this.specialValueEnable = specialValueEnable;
	}

	public boolean isEscapeEnable() {
		return escapeEnable;
	}

	public void setEscapeEnable(boolean escapeEnable) {
		this.escapeEnable = escapeEnable;
	}
}
