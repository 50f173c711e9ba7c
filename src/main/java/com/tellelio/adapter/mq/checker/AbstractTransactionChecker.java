/*
 * Base for transaction checkers: check turns a message back into business data through the
 * container's MessageBodyConverter bean and maps the subclass's boolean verdict to 0 or 1.
 */
package com.tellelio.adapter.mq.checker;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.handler.MessageBodyConverter;
import com.tellelio.adapter.mq.utils.EntityInitUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;

/**
 * 事务回查基类
 */
public abstract class AbstractTransactionChecker<M extends Message, Data extends Serializable> {

	/**
	 * 回查本地事务
	 * @return 0 提交，1 回滚，其余为未知
	 */
	@SuppressWarnings("unchecked")
	public int check(M msg) {
		// Everything in the try ends as -1, the unknown state. This covers the converter lookup
		// and a ClassCastException raised when an overriding doCheck gets data of an unexpected
		// type.
		try {
			Data data = (Data) SpringContextsUtil.getBean(MessageBodyConverter.class).getData(msg);
			return this.doCheck(data) ? 0 : 1;
		} catch (Exception e) {
			Trace.logError("MESSAGE", "回查本地事务出错, msg: {}, exception: {}", msg, e);
			return -1;
		}
	}

	/**
	 * 回查，由具体回查器覆盖
	 * @return true 提交，false 回滚
	 */
	public boolean doCheck(Data data) throws Exception {
		return true;
	}

	public <T> T convertMessage(Object source, Class<T> type) {
		return EntityInitUtil.convertMessage(source, type);
	}
}
