/*
 * Consumer-side tests against the in-process broker and container from MQTestSupport. They check
 * when ConsumerBean starts depending on the mqType system property, and how listener results in a
 * batch map to RocketMQ consume statuses. They also check that plain and encrypted bodies from
 * rocketmqBodyConverter come back equal to the sent map. The end-to-end test creates its consumer,
 * and with it the topic, before sending.
 */
package com.tellelio.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.tellelio.adapter.mq.base.MQSendMethod;
import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.mq.entity.ConsumerBean;
import com.tellelio.mq.entity.Message;
import com.tellelio.mq.handler.MessageBodyConverter;
import com.tellelio.mq.listener.ContextFieldsDecryptionMessageListener;
import com.tellelio.mq.listener.MessageListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

public class ConsumerTest {

	private static HashMap<String, Object> data() {
		HashMap<String, Object> data = new HashMap<>();
		data.put("secret", "s3cr3t");
		return data;
	}

	@Test
	public void consumerBeanStartsOnlyForRocketmq() throws Exception {
		MQTestSupport.context();
		try {
			// Surrounding spaces and mixed case are expected to be tolerated: this value must
			// still start the consumer.
			System.setProperty("mqType", " RocketMQ ");
			ConsumerBean started = MQTestSupport.consumer("BranchTopic", new MQTestSupport.Received());
			assertTrue(started.isStarted());
			started.shutdown();
			assertTrue(started.isClosed());

			System.setProperty("mqType", "kafka");
			ConsumerBean other = new ConsumerBean();
			// For another MQ type start is expected to do nothing, and setting subscriptions on
			// and shutting down a never-started bean must not throw.
			other.start();
			assertFalse(other.isStarted());
			other.setSubscriptionTable(Collections.singletonMap("BranchTopic", "*"));
			other.shutdown();

			// A blank type must make start throw BaseRuntimeException and leave the bean
			// unstarted.
			System.setProperty("mqType", " ");
			try {
				other.start();
				fail();
			} catch (BaseRuntimeException e) {
				assertFalse(other.isStarted());
			}
		} finally {
			// Cleared so the value set here does not leak into other tests that start consumers.
			System.clearProperty("mqType");
		}
	}

	@Test
	public void consumeResultMapsToConsumeStatus() throws Exception {
		MQTestSupport.context();
		int[] result = {0};
		MessageListener listener = new MessageListener() {
			@Override
			public int execute(Map<String, Object> context, Serializable data) throws Exception {
				if (result[0] < 0) {
					throw new IllegalStateException("business failure");
				}
				// A negative result throws instead of returning, so both an exception and a
				// non-zero result are checked to give RECONSUME_LATER.
				return "Failing".equals(context.get("topic")) ? 1 : result[0];
			}
		};
		MessageExt msg = new MessageExt();
		msg.setBody(SerializationUtils.serialize(data()));
		MessageExt failing = new MessageExt();
		failing.setTopic("Failing");
		failing.setBody(msg.getBody());
		// The batch holds a failing message before a good one; that single non-zero result is
		// expected to make the whole batch RECONSUME_LATER.
		assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, listener.consumeMessage(java.util.Arrays.asList(failing, msg), null));
		for (int value : new int[]{0, 1, -1}) {
			result[0] = value;
			// 0 gives CONSUME_SUCCESS; 1, and the exception thrown for -1, give RECONSUME_LATER.
			assertEquals(value == 0 ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER,
					listener.consumeMessage(Collections.singletonList(msg), null));
		}
	}

	@Test
	public void encryptedMessageReachesDecryptionListener() throws Exception {
		BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();
		MQTestSupport.consumer("EncryptTopic", new ContextFieldsDecryptionMessageListener() {
			@Override
			public int execute(Map<String, Object> context, Map<String, Object> data) {
				received.add(data);
				return 0;
			}
		});
		RocketmqSendHandle handle = (RocketmqSendHandle) MQTestSupport.context().getBean("rocketmqHandle");
		MessageBodyConverter converter = (MessageBodyConverter) MQTestSupport.context().getBean("rocketmqBodyConverter");
		// The encrypted message goes straight through the sender's own send rather than through
		// the handle.
		handle.getSender(MQSendMethod.SYNC, MQTestSupport.PRODUCER).send(converter.createEncryptMessage("EncryptTopic", "t", data()));
		assertEquals(data(), received.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void bodyConverterGivesBackTheObject() throws Exception {
		MessageBodyConverter converter = (MessageBodyConverter) MQTestSupport.context().getBean("rocketmqBodyConverter");
		assertEquals(data(), converter.getData(converter.createMessage("T", "t", data())));
		Message encrypted = converter.createEncryptMessage("T", "t", data());
		// The encrypted body must differ from the plain serialization of the same map, yet decrypt
		// back to an equal map.
		assertFalse(java.util.Arrays.equals(SerializationUtils.serialize(data()), encrypted.getBody()));
		assertEquals(data(), converter.getDecryptionData(encrypted));
	}
}
