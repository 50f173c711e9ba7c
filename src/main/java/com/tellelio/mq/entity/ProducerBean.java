/*
 * Wraps an injected RocketMQ DefaultMQProducer with start and shutdown calls and a started flag;
 * setDefaultMQProducer must be called before either of them.
 */
package com.tellelio.mq.entity;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.tellelio.adapter.mq.entity.Producer;

/**
 * 消息生产者
 */
@Deprecated
public class ProducerBean implements Producer {

	/**
	 * MQ生产者
	 */
	private DefaultMQProducer defaultMQProducer;

	/**
	 * 是否启动成功
	 */
	private boolean started = false;

	public void setDefaultMQProducer(DefaultMQProducer defaultMQProducer) {
		this.defaultMQProducer = defaultMQProducer;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isClosed() {
		return !started;
	}

	@Override
	public void start()  {
		try {
			defaultMQProducer.start();
			// Reached only when the producer starts without an MQClientException; on that
			// exception the stack trace is printed, start returns normally and isStarted stays
			// false.
			started = true;
		} catch (MQClientException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void shutdown() {
		defaultMQProducer.shutdown();
		started = false;
	}
}
