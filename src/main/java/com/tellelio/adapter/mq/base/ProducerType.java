/*
 * Picks the producer kind for a send method: only TRANSACTION needs a transactional producer, and
 * the other five methods map to NORMAL.
 */
package com.tellelio.adapter.mq.base;

/**
 * 生产者类型
 */
public enum ProducerType {
	NORMAL, TRANSACTION;

	public static ProducerType get(MQSendMethod sendMethod) {
		return sendMethod == MQSendMethod.TRANSACTION ? TRANSACTION : NORMAL;
	}
}
