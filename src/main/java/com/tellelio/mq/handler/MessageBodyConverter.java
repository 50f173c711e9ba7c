package com.tellelio.mq.handler;

import com.tellelio.adapter.mq.encrypt.MQBodyEncrypt;
import com.tellelio.mq.entity.Message;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 消息体转换工具
 */
@Component("rocketmqBodyConverter")
@Lazy(value = true)
public class MessageBodyConverter implements com.tellelio.adapter.mq.handler.MessageBodyConverter<Message, Serializable> {

	/**
	 * 生产消息对象
	 * @param topic 消息主题
	 * @param tag 消息标签
	 * @param data 消息体数据
	 * @return 生成消息对象
	 */
	@Override
	public Message createMessage(String topic, String tag, Serializable data) {
		return new Message(topic, tag, SerializationUtils.serialize(data));
	}

	/**
	 * 通过消息对象还原得到业务数据对象
	 * @param message 消息对象
	 * @return 业务数据对象
	 */
	@Override
	public Serializable getData(Message message) {
		return SerializationUtils.deserialize(message.getBody());
	}

	/**
	 * 生产加密的消息对象
	 * @param topic 消息主题
	 * @param tag 消息标签
	 * @param data 消息体数据
	 * @return 生成加密的消息对象
	 */
	@Override
	public Message createEncryptMessage(String topic, String tag, Serializable data) {
		Message msg = this.createMessage(topic, tag, data);
		msg.setBody(MQBodyEncrypt.encrypt(data));

		return msg;
	}

	/**
	 * 通过对解密后消息对象还原得到业务数据对象
	 * @param message 消息对象
	 * @return 业务数据对象
	 */
	@Override
	public Serializable getDecryptionData(Message message) {
		return MQBodyEncrypt.decryption(message.getBody());
	}

}
