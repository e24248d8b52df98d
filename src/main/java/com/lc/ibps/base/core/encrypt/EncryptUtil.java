/*
 * Decrypts AES ciphertext with a key read from db.encrypt.key on each call. The property's UTF-8
 * bytes are used directly as the key, so their length must be one that AES accepts.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;

import com.lc.ibps.base.core.util.AppUtil;

import cn.hutool.crypto.SecureUtil;

/**
 * 加解密工具类：AES，密钥取自配置项 db.encrypt.key，密文为 Base64。
 */
public class EncryptUtil {

	public static String decrypt(String cipherText) {
		String key = AppUtil.getProperty("db.encrypt.key", "");
		return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).decryptStr(cipherText, StandardCharsets.UTF_8);
	}
}
