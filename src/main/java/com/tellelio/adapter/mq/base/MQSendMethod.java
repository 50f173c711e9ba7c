package com.tellelio.adapter.mq.base;

/**
 * MQ发送方式
 */
public enum MQSendMethod {
	/** 同步 */
	SYNC,
	/** 异步 */
	ASYNC,
	/** 单向 */
	ONEWAY,
	/** 从现在起延迟若干毫秒 */
	DELAY,
	/** 在指定的毫秒时刻 */
	DEFINITE,
	/** 事务 */
	TRANSACTION
}
