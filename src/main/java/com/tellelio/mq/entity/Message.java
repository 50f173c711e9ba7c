/*
 * Message entity built on RocketMQ's MessageExt that exposes getTags and getKeys through the
 * adapter's getTag and getKey.
 */
package com.tellelio.mq.entity;

import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 消息实体类
 */
public class Message extends MessageExt implements com.tellelio.adapter.mq.entity.Message {

	private static final long serialVersionUID = -949057574438370456L;

	/**
	 * 构造实例
	 */
	public Message() {

	}

	/**
	 * 构造实例
	 * 
	 * @param topic 消息Topic
	 * @param tag 消息Tag
	 * @param body 消息内容
	 */
	public <Data extends Serializable> Message(String topic, String tag, Data body) {
		this.setTopic(topic);
		this.setTags(tag);

		// A byte array is stored unchanged, so an already serialized payload is not wrapped again;
		// any other Serializable is turned into bytes with Java serialization.
		if (body instanceof byte[]) {
			this.setBody((byte[]) body);
		} else {
			this.setBody(SerializationUtils.serialize(body));
		}

	}

	@Override
	public String getTag() {
		return this.getTags();
	}

	@Override
	public String getKey() {
		return this.getKeys();
	}

}
