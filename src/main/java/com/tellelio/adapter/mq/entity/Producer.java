/*
 * Lifecycle contract for a message producer: start, shutdown and state queries.
 */
package com.tellelio.adapter.mq.entity;

/**
 * 消息生产者
 */
public interface Producer {

	boolean isStarted();

	boolean isClosed();

	void start();

	void shutdown();
}
