/*
 * Two-way conversion between business data D and message M; encrypted messages must be read with
 * getDecryptionData, plain ones with getData.
 */
package com.tellelio.adapter.mq.handler;

/**
 * 消息体转换：业务数据与消息对象互转，可加密
 */
public interface MessageBodyConverter<M, D> {

	M createMessage(String topic, String tag, D data);

	D getData(M message);

	M createEncryptMessage(String topic, String tag, D data);

	D getDecryptionData(M message);
}
