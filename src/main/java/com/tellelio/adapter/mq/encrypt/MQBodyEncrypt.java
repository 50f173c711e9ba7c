/*
 * Encrypts and decrypts message bodies: encrypt serializes an object and then runs cipher, and
 * decryption runs cipher and then deserializes. cipher reads mqEncryptKey from the systemConf bean
 * on every call and derives the AES key from it.
 */
package com.tellelio.adapter.mq.encrypt;

import com.tellelio.core.base.SystemConf;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 消息体加解密：序列化后以 AES 加密，密钥取自 systemConf 的 mqEncryptKey
 */
public final class MQBodyEncrypt {

	public static byte[] encrypt(Serializable data) {
		return cipher(Cipher.ENCRYPT_MODE, SerializationUtils.serialize(data));
	}

	public static Serializable decryption(byte[] body) {
		return SerializationUtils.deserialize(cipher(Cipher.DECRYPT_MODE, body));
	}

	private static byte[] cipher(int mode, byte[] input) {
		SystemConf systemConf = (SystemConf) SpringContextsUtil.getBean("systemConf");
		String key = systemConf.getStringConfByKey("mqEncryptKey", null);
		try {
			// SHA-256 always yields 32 bytes, so key text of any length becomes a 256-bit AES key.
			// A missing mqEncryptKey leaves key null, and getBytes then throws
			// NullPointerException.
			byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("MQ消息体加解密失败", e);
		}
	}
}
