/*
 * Lifecycle and subscription contract for a message consumer; subscribe takes a topic, a
 * subscription expression and optionally a listener object.
 */
package com.tellelio.adapter.mq.entity;

/**
 * 消息消费者
 */
public interface Consumer {

	boolean isStarted();

	boolean isClosed();

	void start() throws Exception;

	void shutdown();

	void subscribe(String topic, String subExpression) throws Exception;

	void subscribe(String topic, String subExpression, Object listener) throws Exception;

	void unsubscribe(String topic);
}
