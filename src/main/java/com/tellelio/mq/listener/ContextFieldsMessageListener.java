/*
 * Routes message bodies that are Maps to a Map-typed execute overload that subclasses can
 * override, defaulting back to the parent's handling.
 */
package com.tellelio.mq.listener;

import java.io.Serializable;
import java.util.Map;

/**
 * 非加密基础字段MQ消息监听基类
 */
public class ContextFieldsMessageListener extends MessageListener {

	/**
	 * 消息体为Map时交给 execute(Map, Map) 处理
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int execute(Map<String, Object> context, Serializable data) throws Exception {
		if (data instanceof Map) {
			return this.execute(context, (Map<String, Object>) data);
		}
		return super.execute(context, data);
	}

	public int execute(Map<String, Object> context, Map<String, Object> data) throws Exception {
		// The cast selects the parent's Serializable overload, so the default does not loop back
		// into this class.
		return super.execute(context, (Serializable) data);
	}

}
