/*
 * Answers RocketMQ's transaction check-back by converting the received MessageExt into the
 * project's Message type, running the inherited check, and turning its integer result into a
 * transaction state that is logged and returned.
 */
package com.tellelio.mq.checker;

import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.tellelio.adapter.mq.checker.AbstractTransactionChecker;
import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

/**
 * @description: 交易检查器
 */
public abstract class TransactionChecker<Data extends Serializable> extends AbstractTransactionChecker<Message, Data> implements TransactionCheckListener {
    @Override
    public LocalTransactionState checkLocalTransactionState(MessageExt message) {
        LocalTransactionState transactionStatus = LocalTransactionState.UNKNOW;
        int result = this.check(convertMessage(message, com.tellelio.mq.entity.Message.class));
        // A result of 0 commits and 1 rolls back; any other value reports UNKNOW, leaving the
        // transaction undecided for a later check.
        switch (result) {
            case 0:
                transactionStatus = LocalTransactionState.COMMIT_MESSAGE;
                break;
            case 1:
                transactionStatus = LocalTransactionState.ROLLBACK_MESSAGE;
                break;
            default:
                transactionStatus = LocalTransactionState.UNKNOW;
                break;
        }
        Trace.logInfo("MESSAGE", "check status:{}", transactionStatus.name());
        return transactionStatus;
    }
}
