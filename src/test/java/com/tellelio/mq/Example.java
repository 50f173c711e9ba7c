/*
 * The consumer is created first, which also creates ExampleTopic. Three messages then go out
 * through two producers from the same handle: a normal one for the first two sends and a
 * transactional one for the last. Results are collected from the shared queue, then handle and
 * consumer are shut down and the exit status reports the count.
 */
package com.tellelio.mq;

import com.alibaba.rocketmq.client.producer.MQProducer;
import com.tellelio.adapter.mq.base.MQSendMethod;
import com.tellelio.core.data.DataMap;
import com.tellelio.mq.entity.ConsumerBean;
import com.tellelio.mq.listener.ContextFieldsMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

/**
 * 示例：在进程内真实的 name server 与 broker 上，经 rocketmqHandle 发出一条 SYNC、一条延迟 1 秒与一条事务消息，
 * 由 ConsumerBean 的监听器收下并打印。全部收到时退出码为 0，否则为 1。
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ApplicationContext context = MQTestSupport.context();
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		ConsumerBean consumer = MQTestSupport.consumer("ExampleTopic", new ContextFieldsMessageListener() {
			@Override
			public int execute(Map<String, Object> fields, Map<String, Object> data) {
				String line = "tag=" + fields.get("tag") + " key=" + fields.get("key") + " data=" + data;
				System.out.println("consumer received " + line);
				received.add(line);
				return 0;
			}
		});

		RocketmqSendHandle handle = (RocketmqSendHandle) context.getBean("rocketmqHandle");
		MQProducer sender = handle.getSender(MQSendMethod.SYNC, MQTestSupport.PRODUCER);
		handle.send(sender, "order-1", "ExampleTopic", "sync", order(1), MQSendMethod.SYNC, 0);
		handle.send(sender, "order-2", "ExampleTopic", "delay", order(2), MQSendMethod.DELAY, 1000);
		// The send method decides the producer kind, so the transaction needs its own sender. The
		// third argument names the checker bean.
		MQProducer txSender = handle.getSender(MQSendMethod.TRANSACTION, MQTestSupport.PRODUCER, "rocketmqBlTransactionChecker");
		DataMap conf = new DataMap();
		// The executer entry names the bean that runs the local transaction for this message.
		conf.put("executer", "rocketmqBlLocalTransactionExecuter");
		handle.sendTx(txSender, "order-3", "ExampleTopic", "tx", order(3), MQSendMethod.TRANSACTION, 0, new DataMap[]{conf});

		List<String> all = new ArrayList<>();
		// Stops after three lines or at the first 30-second wait with nothing new.
		for (String line; all.size() < 3 && (line = received.poll(30, TimeUnit.SECONDS)) != null; ) {
			all.add(line);
		}
		System.out.println("received " + all.size() + " of 3:");
		all.forEach(System.out::println);
		handle.shutdown();
		consumer.shutdown();
		System.exit(all.size() == 3 ? 0 : 1);
	}

	private static HashMap<String, Object> order(int id) {
		HashMap<String, Object> order = new HashMap<>();
		order.put("orderId", id);
		return order;
	}
}
