/*
 * Base RocketMQ concurrent listener that converts each delivered MessageExt into this module's
 * Message and hands it to the adapter's consumer method, turning its int result into a batch
 * status.
 */
package com.tellelio.mq.listener;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.listener.AbstractMessageListener;
import com.tellelio.core.log.Trace;

import java.io.Serializable;
import java.util.List;

/**
 * MQ消息监听基类
 */
public abstract class MessageListener extends AbstractMessageListener<Message, Serializable> implements MessageListenerConcurrently {

	/**
	 * 默认构造
	 */
	public MessageListener() {

	}

	/**
	 * 消费Message数据的具体实现
	 * @param msgs 消息列表
	 */
	@Override 
	public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
		ConsumeConcurrentlyContext context) {
		// Starts as RECONSUME_LATER, so a null or empty batch is also reported as not consumed.
		ConsumeConcurrentlyStatus executeAction = ConsumeConcurrentlyStatus.RECONSUME_LATER;

		if (msgs == null || msgs.isEmpty()) {
			Trace.logInfo("DATA", "nothing to consumer. msgs:{}", msgs);
		} else {
			Message msg = null;

			for (int i = 0; i < msgs.size(); i++) {
				msg = this.convertMessage(msgs.get(i), com.tellelio.mq.entity.Message.class);

				// Only 0 counts as success. The loop stops at the first other code, so with three
				// messages where the second returns 1, the third is never processed. The whole
				// batch, including the first message, is then returned as RECONSUME_LATER.
				executeAction = (this.consumer(msg, context) == 0 ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER);

				Trace.logInfo("DATA", "消费结果:{}, msg: {}", executeAction, msg);
				if (executeAction != ConsumeConcurrentlyStatus.CONSUME_SUCCESS) {
					break;
				}
			}
		}

		return executeAction;
	}

}
