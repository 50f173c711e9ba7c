/*
 * Base for local-transaction executors: executeTx turns the message back into business data via
 * the container's MessageBodyConverter bean and maps doExecute's verdict to 0 or 1.
 */
package com.tellelio.adapter.mq.executer;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.handler.MessageBodyConverter;
import com.tellelio.adapter.mq.utils.EntityInitUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;

/**
 * 本地事务处理基类
 */
public abstract class AbstractTransactionExecuter<M extends Message, Data extends Serializable> {

	/**
	 * 执行本地事务
	 * @return 0 提交，1 回滚，其余为未知
	 */
	@SuppressWarnings("unchecked")
	public int executeTx(M msg, Object arg) {
		// Any exception from the converter lookup, the conversion or doExecute is logged and
		// returned as -1, the unknown state rather than rollback.
		try {
			Data data = (Data) SpringContextsUtil.getBean(MessageBodyConverter.class).getData(msg);
			return this.doExecute(data, arg) ? 0 : 1;
		} catch (Exception e) {
			Trace.logError("MESSAGE", "执行本地事务出错, msg: {}, exception: {}", msg, e);
			return -1;
		}
	}

	/**
	 * 本地事务，由具体处理类覆盖
	 * @return true 提交，false 回滚
	 */
	public boolean doExecute(Data data, Object arg) throws Exception {
		return true;
	}

	public <T> T convertMessage(Object source, Class<T> type) {
		return EntityInitUtil.convertMessage(source, type);
	}
}
