/*
 * Registers a lazily created Spring bean that checks transactions with a HashMap payload, passing
 * every check unchanged to the base checker.
 */
package com.tellelio.mq.checker;

import java.util.HashMap;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("rocketmqBlTransactionChecker")
@Lazy(true)
public class BlTransactionChecker extends TransactionChecker<HashMap<String, Object>> {
	@Override
	public boolean doCheck(HashMap<String, Object> data) throws Exception {
		return super.doCheck(data);
	}
}
