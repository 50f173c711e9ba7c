/*
 * Listener that reads message bodies through the parent's two-argument getBody with the flag set
 * to true.
 */
package com.tellelio.mq.listener;

import com.tellelio.adapter.mq.entity.Message;

import java.io.Serializable;

/**
 * 解密基础字段MQ消息监听基类
 */
public class ContextFieldsDecryptionMessageListener extends ContextFieldsMessageListener {
	/**
	 * 获取解密后的消息体内容
	 */
	@Override
	public <Data extends Serializable> Data getBody(Message msg) {
		return super.getBody(msg, true);
	}
}
