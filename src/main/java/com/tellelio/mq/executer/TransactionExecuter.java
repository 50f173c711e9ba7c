/*
 * Adapts RocketMQ's local transaction callback to the adapter's executeTx. The incoming message is
 * converted to this module's Message type and run through executeTx with the caller's argument.
 * The int result is then mapped to a transaction state, which is logged and returned.
 */
package com.tellelio.mq.executer;

import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.executer.AbstractTransactionExecuter;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

/**
 * 事务处理类
 */
public abstract class TransactionExecuter<Data extends Serializable> extends AbstractTransactionExecuter<Message, Data> implements LocalTransactionExecuter {
	/**
	 * 执行事务操作
	 * @return 事务执行结果
	 */
	@Override
	public LocalTransactionState executeLocalTransactionBranch(
		com.alibaba.rocketmq.common.message.Message msg, Object arg) {

		LocalTransactionState transactionStatus = LocalTransactionState.UNKNOW; 

		int result = this.executeTx(this.convertMessage(msg, com.tellelio.mq.entity.Message.class), arg);

		// 0 commits and 1 rolls back; any other code, for example 2 or -1, yields UNKNOW and
		// leaves the outcome undecided.
		switch(result) {
			case 0: {
				transactionStatus = LocalTransactionState.COMMIT_MESSAGE;

				break;
			}
			case 1: {
				transactionStatus = LocalTransactionState.ROLLBACK_MESSAGE;

				break;
			}
			default: {
				transactionStatus = LocalTransactionState.UNKNOW;
				break;
			}
		}

		Trace.logInfo("MESSAGE", "transactionStatus:{}", transactionStatus.name());

		return transactionStatus;
	}

}
