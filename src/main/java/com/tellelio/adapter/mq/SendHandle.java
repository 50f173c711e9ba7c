/*
 * Abstract adapter that a concrete MQ implementation extends to hand out senders and to send plain
 * or transactional messages. A caller first gets a sender from getSender, passing a checker bean
 * name only for transactional senders. It then passes that sender to send or sendTx, together with
 * the send method and its time value. createMessage is the one concrete step: it finds the body
 * converter in the Spring container by name.
 */
package com.tellelio.adapter.mq;

import com.tellelio.adapter.mq.base.MQSendMethod;
import com.tellelio.adapter.mq.handler.MessageBodyConverter;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;

/**
 * MQ发送处理器
 * @param <S> 发送者
 * @param <M> 消息
 */
public abstract class SendHandle<S, M> {

	/**
	 * @return MQ名称，消息体转换器的 bean 名为其加 BodyConverter
	 */
	public abstract String getMqName();

	public abstract S getSender(MQSendMethod sendMethod, String producer) throws BaseException;

	/**
	 * @param name 事务回查器的 bean 名
	 */
	public abstract S getSender(MQSendMethod method, String producer, String name) throws BaseException;

	public abstract <Data extends Serializable> M send(S sender, String key, String topic, String tag, Data data,
			MQSendMethod sendMethod, long time) throws BaseException;

	public abstract <Data extends Serializable> M sendTx(S sender, String key, String topic, String tag, Data data,
			MQSendMethod sendMethod, long time, DataMap[] maps) throws BaseException;

	/**
	 * 交给本MQ的消息体转换器生成消息
	 */
	@SuppressWarnings("unchecked")
	public <Data extends Serializable> M createMessage(String topic, String tag, Data data) {
		// The bean is looked up on every call. With getMqName returning rocketmq the name is
		// rocketmqBodyConverter, and a bean that is not a MessageBodyConverter fails here with
		// ClassCastException.
		MessageBodyConverter<M, Serializable> converter =
				(MessageBodyConverter<M, Serializable>) SpringContextsUtil.getBean(this.getMqName() + "BodyConverter");
		return converter.createMessage(topic, tag, data);
	}
}
