/*
 * Tests the rocketmqHandle send paths against the in-process broker. Immediate, delayed and
 * transactional sends each reach a fresh consumer on their own topic. Retry and transaction-state
 * mapping are checked with stub producers and direct listener calls. Tests share the handle's
 * state, so those that change it restore it: producerProperties in a finally block, and the static
 * producerMap by clearing it after shutdown.
 */
package com.tellelio.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.MQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.tellelio.adapter.mq.base.MQSendMethod;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.mq.checker.TransactionChecker;
import com.tellelio.mq.entity.Message;
import com.tellelio.mq.entity.ProducerBean;
import com.tellelio.mq.executer.TransactionExecuter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

public class ProducerTest {

	private static RocketmqSendHandle handle() throws Exception {
		return (RocketmqSendHandle) MQTestSupport.context().getBean("rocketmqHandle");
	}

	private static HashMap<String, Object> data(String id) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("id", id);
		return data;
	}

	/**
	 * Pulls the id out of the data map that Received stored under data.
	 */
	private static Object idOf(Map<String, Object> received) {
		return ((Map<?, ?>) received.get("data")).get("id");
	}

	@Test
	public void immediateSendsReachTheConsumer() throws Exception {
		MQTestSupport.Received listener = new MQTestSupport.Received();
		MQTestSupport.consumer("ImmediateTopic", listener);
		MQProducer sender = handle().getSender(MQSendMethod.SYNC, MQTestSupport.PRODUCER);
		for (MQSendMethod method : new MQSendMethod[]{MQSendMethod.SYNC, MQSendMethod.ASYNC, MQSendMethod.ONEWAY}) {
			// The null key is expected to be filled with the send time in DateUtil's yyyy-MM-dd
			// HH:mm:ss pattern, as checked below.
			handle().send(sender, null, "ImmediateTopic", "t", data(method.name()), method, 0);
		}
		HashSet<Object> ids = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			Map<String, Object> received = listener.queue.poll(30, TimeUnit.SECONDS);
			ids.add(idOf(received));
			assertTrue(((String) received.get("key")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		// ASYNC and ONEWAY give no ordering, so the ids are compared as a set.
		assertEquals(new HashSet<Object>(java.util.Arrays.asList("SYNC", "ASYNC", "ONEWAY")), ids);
		try {
			// TRANSACTION through the plain send is expected to fail with code MQEC0001.
			handle().send(sender, "k", "ImmediateTopic", "t", data("tx"), MQSendMethod.TRANSACTION, 0);
			fail();
		} catch (ActionException e) {
			assertEquals("MQEC0001", e.getCode());
		}
	}

	@Test
	public void delayedSendsArriveAfterTheirLevel() throws Exception {
		MQTestSupport.Received listener = new MQTestSupport.Received();
		MQTestSupport.consumer("DelayTopic", listener);
		MQProducer sender = handle().getSender(MQSendMethod.DELAY, MQTestSupport.PRODUCER);
		long sent = System.currentTimeMillis();
		// By the case table in the next test 500 ms rounds up to level 1, so arrival is checked
		// against 900 ms rather than 500.
		handle().send(sender, "delay", "DelayTopic", "t", data("delay"), MQSendMethod.DELAY, 500);
		// DEFINITE takes an absolute time, and sent + 500 is expected to meet the same bound as
		// the 500 ms delay.
		handle().send(sender, "definite", "DelayTopic", "t", data("definite"), MQSendMethod.DEFINITE, sent + 500);
		for (int i = 0; i < 2; i++) {
			long at = (Long) listener.queue.poll(30, TimeUnit.SECONDS).get("at");
			assertTrue(at - sent >= 900);
		}
	}

	@Test
	public void delayLevelIsTheSmallestNotBelowTheDelay() throws Exception {
		// Each pair is a delay in ms and its expected level. 500 and 1000 both give 1, 7000 gives
		// 3 and 7200000 gives 18, while one millisecond more gives 0.
		long[][] cases = {{500, 1}, {1000, 1}, {7000, 3}, {7200000, 18}, {7200001, 0}};
		for (long[] c : cases) {
			Message msg = new Message();
			handle().setMsgDelay(msg, c[0]);
			assertEquals(c[1], msg.getDelayTimeLevel());
		}
	}

	@Test
	public void sendRetriesANonOkResultTwice() throws Exception {
		int[] calls = {0};
		// Stub producer that counts calls and always answers FLUSH_DISK_TIMEOUT instead of
		// SEND_OK.
		DefaultMQProducer sender = new DefaultMQProducer() {
			@Override
			public SendResult send(com.alibaba.rocketmq.common.message.Message msg) {
				calls[0]++;
				return new SendResult(SendStatus.FLUSH_DISK_TIMEOUT, "id", null, 0, null);
			}
		};
		handle().send(sender, "k", "RetryTopic", "t", data("retry"), MQSendMethod.SYNC, 0);
		// One attempt plus two retries; send is also expected to return normally after the last
		// non-OK result.
		assertEquals(3, calls[0]);
	}

	@Test
	public void transactionCommitsOrRollsBack() throws Exception {
		MQTestSupport.Received listener = new MQTestSupport.Received();
		MQTestSupport.consumer("TxTopic", listener);
		// Registered at runtime so the DataMap below can name it; returning false is expected to
		// roll the message back.
		MQTestSupport.context().getBeanFactory().registerSingleton("rollbackExecuter", new TransactionExecuter<HashMap<String, Object>>() {
			@Override
			public boolean doExecute(HashMap<String, Object> data, Object arg) {
				return false;
			}
		});
		MQProducer sender = handle().getSender(MQSendMethod.TRANSACTION, MQTestSupport.PRODUCER, "rocketmqBlTransactionChecker");
		assertEquals("testProducerTx", ((TransactionMQProducer) sender).getProducerGroup());
		for (String executer : new String[]{"rollbackExecuter", "rocketmqBlLocalTransactionExecuter"}) {
			DataMap conf = new DataMap();
			conf.put("executer", executer);
			handle().sendTx(sender, executer, "TxTopic", "t", data(executer), MQSendMethod.TRANSACTION, 0, new DataMap[]{conf});
		}
		// Only the message whose executer commits arrives; the extra two-second poll checks that
		// the rolled-back one never shows up.
		assertEquals("rocketmqBlLocalTransactionExecuter", idOf(listener.queue.poll(30, TimeUnit.SECONDS)));
		assertNull(listener.queue.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void checkAndExecuteResultsMapToTransactionStates() throws Exception {
		TransactionMQProducer producer = (TransactionMQProducer) handle().getSender(MQSendMethod.TRANSACTION,
				MQTestSupport.PRODUCER, "rocketmqBlTransactionChecker");
		MessageExt msg = new MessageExt();
		msg.setBody(SerializationUtils.serialize(data("check")));
		// The bean named rocketmqBlTransactionChecker is expected to commit this message.
		assertEquals(LocalTransactionState.COMMIT_MESSAGE, producer.getTransactionCheckListener().checkLocalTransactionState(msg));
		for (Boolean answer : new Boolean[]{false, null}) {
			TransactionChecker<HashMap<String, Object>> checker = new TransactionChecker<HashMap<String, Object>>() {
				@Override
				public boolean doCheck(HashMap<String, Object> data) {
					// For null, unboxing throws NullPointerException inside doCheck, which the
					// test expects to map to UNKNOW, while false maps to ROLLBACK_MESSAGE.
					return answer;
				}
			};
			assertEquals(answer == null ? LocalTransactionState.UNKNOW : LocalTransactionState.ROLLBACK_MESSAGE,
					checker.checkLocalTransactionState(msg));
		}
		TransactionExecuter<HashMap<String, Object>> failing = new TransactionExecuter<HashMap<String, Object>>() {
			@Override
			public boolean doExecute(HashMap<String, Object> data, Object arg) {
				throw new IllegalStateException("local transaction failed");
			}
		};
		// An exception from the local transaction is expected to yield UNKNOW rather than
		// rollback.
		assertEquals(LocalTransactionState.UNKNOW, failing.executeLocalTransactionBranch(msg, null));
	}

	@Test
	public void producerThatFailedToStartIsNotKept() throws Exception {
		Map<String, Properties> original = handle().getProducerProperties();
		Properties late = new Properties();
		Map<String, Properties> properties = new HashMap<>(original);
		// late starts empty and goes into a copy of the original map, so the same object can be
		// filled in afterwards.
		properties.put("late", late);
		handle().setProducerProperties(properties);
		try {
			// Without producerGroup or namesrvAddr this call is still expected not to throw.
			handle().getSender(MQSendMethod.SYNC, "late");
			late.setProperty("producerGroup", "lateProducer");
			late.setProperty("namesrvAddr", MQTestSupport.NAMESRV);
			// The same Properties object now holds real settings, and this call is expected to
			// build a working producer rather than reuse the failed one.
			MQProducer sender = handle().getSender(MQSendMethod.SYNC, "late");
			handle().send(sender, "k", MQTestSupport.topic("LateTopic"), "t", data("late"), MQSendMethod.SYNC, 0);
		} finally {
			// Restores the original map so later tests see the usual producers.
			handle().setProducerProperties(original);
		}
	}

	@Test
	public void shutdownStopsProducers() throws Exception {
		MQProducer sender = handle().getSender(MQSendMethod.SYNC, MQTestSupport.PRODUCER);
		handle().shutdown();
		try {
			// A sender fetched before shutdown is expected to fail with MQEC0001 once the handle
			// has stopped its producers.
			handle().send(sender, "k", "ImmediateTopic", "t", data("closed"), MQSendMethod.SYNC, 0);
			fail();
		} catch (ActionException e) {
			assertEquals("MQEC0001", e.getCode());
		} finally {
			// Emptying the static producer cache lets later tests build new, running producers.
			RocketmqSendHandle.producerMap.clear();
		}
		ProducerBean bean = new ProducerBean();
		bean.setDefaultMQProducer(new DefaultMQProducer("beanProducer"));
		bean.start();
		assertTrue(bean.isStarted());
		bean.shutdown();
		assertTrue(bean.isClosed());
	}
}
