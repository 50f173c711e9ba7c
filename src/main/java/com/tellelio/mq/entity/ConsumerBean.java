/*
 * Builds and runs a RocketMQ push consumer from injected properties, a topic-to-expression
 * subscription table and one message listener, but only when the systemConf bean's mqType setting
 * is rocketmq. The three setters must be called before start. start creates the consumer, applies
 * the properties, subscribes every table entry, registers the listener and starts it. shutdown
 * unsubscribes the same topics and stops the consumer, and the started flag records which of the
 * two last completed.
 */
package com.tellelio.mq.entity;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.tellelio.adapter.mq.entity.Consumer;
import com.tellelio.adapter.mq.utils.EntityInitUtil;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.mq.listener.MessageListener;

import java.util.Map;
import java.util.Properties;

import org.springframework.util.StringUtils;

/**
 * 消息消费者
 */
public class ConsumerBean implements Consumer {

	/**
	 * 设置消费者配置信息
	 */
	private Properties properties;

	/**
	 * 消息监听器
	 */
	private MessageListener messageListener;

	/**
	 * 订阅信息
	 */
	private Map<String, String> subscriptionTable;

	/**
	 * MQ消费者
	 */
	private DefaultMQPushConsumer consumer;

	/**
	 * 是否已开启
	 */
	private boolean started = false;

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public MessageListener getMessageListener() {
		return messageListener;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public Map<String, String> getSubscriptionTable() {
		return subscriptionTable;
	}

	public void setSubscriptionTable(Map<String, String> subscriptionTable) {
		this.subscriptionTable = subscriptionTable;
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
	public void start() throws Exception {
		SystemConf systemConf = (SystemConf) SpringContextsUtil.getBean("systemConf");
		String mqType = systemConf.getStringConfByKey("mqType", null);
		// A blank or missing mqType ends in BaseRuntimeException, while any other non-blank value
		// than rocketmq only logs a warning and leaves started false.
		if (StringUtils.hasText(mqType)){
			// Case and surrounding spaces are ignored, so " RocketMQ " also matches.
			if ("rocketmq".equalsIgnoreCase(mqType.trim())) {
				Trace.logInfo("COMMON", "******************** 判断为是使用RocketMQ，开始初始化消费者 *********************");
				consumer = new DefaultMQPushConsumer();
				EntityInitUtil.loadProperties(consumer, properties);

				// The consumer must already exist before this loop because subscribe calls it
				// directly; each key is a topic and each value its subscription expression.
				for (Map.Entry<String, String> entry : subscriptionTable.entrySet()) {
					Trace.logDebug("DATA", "begin to subscribe topic:{}, tag:{}", entry.getKey(), entry.getValue());
					this.subscribe(entry.getKey(), entry.getValue());
				}

				consumer.registerMessageListener(this.messageListener);

				consumer.start();
				// Set only after consumer.start returns, so a start that throws leaves isStarted
				// false.
				started = true;

				Trace.logInfo("COMMON", "******************** mq consumer started. {}", consumer);
			} else {
				Trace.logWarn("COMMON", "rocketmq consumer start fail. Because mqType is not rocketmq, using {}.", mqType);
			}
		} else {
            throw new BaseRuntimeException("mqType value was not definded. Please set a default value in systemConf first.");
		}
	}

	@Override
	public void shutdown() {
		// Returns quietly when start never created a consumer, for example when mqType was not
		// rocketmq.
		if (consumer == null) {
			return;
		}

		for (Map.Entry<String, String> entry : subscriptionTable.entrySet()) {
			this.unsubscribe(entry.getKey());
		}

		consumer.shutdown();
		started = false;

		Trace.logInfo("COMMON", "mq consumer shutdowned. {}", consumer);
	}

	@Override
	public void subscribe(String topic, String subExpression) throws Exception {
		this.subscribe(topic, subExpression, null);
	}

	@Override
	public void subscribe(String topic, String subExpression, Object listener) throws Exception {
		// The listener argument is not used here; messages for every topic go to the listener
		// registered in start.
		consumer.subscribe(topic, subExpression);
		Trace.logInfo("DATA", "mq consumer subscribe, topic:{}, subExpression:{}", topic, subExpression);
	}

	@Override
	public void unsubscribe(String topic) {
		consumer.unsubscribe(topic);
		Trace.logInfo("DATA", "mq consumer unsubscribe, topic:{}", topic);
	}

}
