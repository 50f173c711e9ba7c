/*
 * Base for message listeners: consumer gathers topic, tag and key into a fresh map and decodes the
 * body without decryption. It hands both to execute, whose integer becomes the consume result.
 * Subclasses override execute; getBody(msg, true) reads bodies built by createEncryptMessage.
 */
package com.tellelio.adapter.mq.listener;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.handler.MessageBodyConverter;
import com.tellelio.adapter.mq.utils.EntityInitUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * MQ消息监听基类
 */
public abstract class AbstractMessageListener<M extends Message, Data extends Serializable> {

	/**
	 * 消费消息：execute 返回 0 为已消费，其余或出错为稍后重新消费
	 * @param context MQ的消费上下文
	 */
	public int consumer(M msg, Object context) {
		// A new map for each message, so an execute implementation may add entries without
		// affecting other messages.
		Map<String, Object> fields = new HashMap<>();
		fields.put("topic", msg.getTopic());
		fields.put("tag", msg.getTag());
		fields.put("key", msg.getKey());
		try {
			// Body decoding is inside the try, so an unreadable body ends as -1 exactly like a
			// business failure.
			return this.execute(fields, this.<Data>getBody(msg));
		} catch (Exception e) {
			Trace.logError("DATA", "消费MQ消息出错, msg: {}, exception: {}", msg, e);
			return -1;
		}
	}

	/**
	 * 业务处理，由具体监听器覆盖
	 * @param context 消息的 topic、tag、key
	 * @return 0 为已消费
	 */
	public int execute(Map<String, Object> context, Data data) throws Exception {
		// The default acknowledges every message after logging it at info level.
		Trace.logInfo("DATA", "收到MQ消息, context: {}, data: {}", context, data);
		return 0;
	}

	public <D extends Serializable> D getBody(M msg) {
		return this.getBody(msg, false);
	}

	@SuppressWarnings("unchecked")
	public <D extends Serializable> D getBody(M msg, boolean decrypt) {
		// Resolved by type, so the container must hold exactly one MessageBodyConverter bean.
		MessageBodyConverter<M, D> converter = SpringContextsUtil.getBean(MessageBodyConverter.class);
		return decrypt ? converter.getDecryptionData(msg) : converter.getData(msg);
	}

	public <T> T convertMessage(Object source, Class<T> type) {
		return EntityInitUtil.convertMessage(source, type);
	}
}
