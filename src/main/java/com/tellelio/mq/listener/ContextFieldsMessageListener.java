package com.tellelio.mq.listener;

import java.util.Map;

/**
 * 非加密基础字段MQ消息监听基类
 */
public class ContextFieldsMessageListener extends MessageListener {

	public int execute(Map<String, Object> context, Map<String, Object> data) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe method execute(Map<String,Object>, Map<String,Object>) of type ContextFieldsMessageListener must override or implement a supertype method\n\tThe method execute(Map<String,Object>, Serializable) in the type AbstractMessageListener<Message,Serializable> is not applicable for the arguments (Map<String,Object>, Map<String,Object>)\n");
	}

}
