/*
 * Checks that a synchronous send through the Spring bean "rocketmqHandle" reaches a consumer on
 * the same topic, with the payload, topic, tag and key unchanged.
 */
package com.tellelio.mq;

import static org.junit.Assert.assertEquals;

import com.tellelio.adapter.mq.base.MQSendMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SendConsumeTest {

	@Test
	public void syncSendReachesConsumerBeanListener() throws Exception {
		RocketmqSendHandle handle = (RocketmqSendHandle) MQTestSupport.context().getBean("rocketmqHandle");
		MQTestSupport.Received listener = new MQTestSupport.Received();
		// The consumer is subscribed before anything is sent, so the listener can capture the
		// message.
		MQTestSupport.consumer("SendConsumeTopic", listener);
		HashMap<String, Object> order = new HashMap<>();
		order.put("id", 42);

		handle.send(handle.getSender(MQSendMethod.SYNC, MQTestSupport.PRODUCER), "order-42", "SendConsumeTopic", "created",
				order, MQSendMethod.SYNC, 0);

		// Waits up to 30 seconds; if nothing arrives, poll returns null and the next line fails.
		Map<String, Object> received = listener.queue.poll(30, TimeUnit.SECONDS);
		assertEquals(order, received.get("data"));
		assertEquals("SendConsumeTopic", received.get("topic"));
		assertEquals("created", received.get("tag"));
		assertEquals("order-42", received.get("key"));
	}
}
