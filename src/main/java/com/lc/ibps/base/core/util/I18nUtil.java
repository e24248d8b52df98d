/*
 * Loads one UTF-8 properties file of messages when the class is first used, and formats entries
 * with MessageFormat. The file is read through a UTF-8 Reader, so messages can hold Chinese text
 * without unicode escapes. If it cannot be read, class initialisation fails and every later use of
 * I18nUtil fails with it.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;

/**
 * 国际化消息工具类：读取 i18n/messages.properties，没有消息时返回键本身。
 */
public class I18nUtil {

	private static final Properties MESSAGES = new Properties();

	static {
		try (Reader reader = new InputStreamReader(new ClassPathResource("i18n/messages.properties").getInputStream(), StandardCharsets.UTF_8)) {
			MESSAGES.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to load i18n/messages.properties", e);
		}
	}

	public static String getMessage(String code) {
		return getMessage(code, null);
	}

	/**
	 * 取得消息，参数填入占位符，未填的占位符留空
	 */
	public static String getMessage(String code, Object[] args) {
		String message = MESSAGES.getProperty(code);
		if (message == null) {
			// A missing key returns the key itself, unformatted, so callers can pass literal text
			// as the code.
			return code;
		}
		// Placeholders beyond the supplied arguments survive MessageFormat as literal {n} and are
		// stripped afterwards; for example, "{0} and {1}" with args ["a"] gives "a and ". Single
		// quotes in a message follow MessageFormat quoting rules.
		return MessageFormat.format(message, args == null ? new Object[0] : args).replaceAll("\\{\\d+\\}", "");
	}
}
