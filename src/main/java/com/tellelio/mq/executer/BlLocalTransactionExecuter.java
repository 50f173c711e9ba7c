/*
 * Lazily created Spring bean named rocketmqBlLocalTransactionExecuter that fixes the transaction
 * data type to a HashMap of String to Object; doExecute only delegates to the parent.
 */
package com.tellelio.mq.executer;

import java.util.HashMap;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * BL 本地事务处理
 */
@Component("rocketmqBlLocalTransactionExecuter")
@Lazy(value = true)
public class BlLocalTransactionExecuter extends TransactionExecuter<HashMap<String, Object>>{


    @Override
    public boolean doExecute(HashMap<String, Object> data, Object arg) throws Exception {
        return super.doExecute(data, arg);
    }

}
