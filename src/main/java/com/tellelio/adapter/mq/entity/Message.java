/*
 * Read-only view of a message: topic, tag, key and raw body bytes.
 */
package com.tellelio.adapter.mq.entity;

/**
 * 消息
 */
public interface Message {

	String getTopic();

	String getTag();

	String getKey();

	byte[] getBody();
}
