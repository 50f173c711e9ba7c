/*
 * Fixture that starts a RocketMQ name server and broker inside the test JVM, then a Spring
 * container configured by this class. context() does the startup once, and every test shares its
 * result, so all topics, consumers and the rocketmqHandle bean use one broker. topic() and
 * consumer() call context() themselves. Received collects what a consumer gets into a queue that
 * tests poll.
 */
package com.tellelio.mq;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.constant.PermName;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;
import com.tellelio.mq.entity.ConsumerBean;
import com.tellelio.mq.listener.ContextFieldsMessageListener;
import com.tellelio.mq.listener.MessageListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * 测试环境：进程内启动真实的 RocketMQ 3.2.6 name server 与 broker (127.0.0.1)，
 * 并给出扫描 com.tellelio 的 Spring 配置 (producerProperties 与 mq.properties)
 */
@Configuration
@ComponentScan("com.tellelio")
@PropertySource("classpath:mq.properties")
public class MQTestSupport {
	/**
	 * Must agree with the name server listen port set in context().
	 */
	public static final String NAMESRV = "127.0.0.1:19876";
	public static final String PRODUCER = "test";

	private static NamesrvController namesrv;
	private static BrokerController broker;
	private static AnnotationConfigApplicationContext context;

	@Bean
	public Map<String, Properties> producerProperties() {
		Properties properties = new Properties();
		properties.setProperty("producerGroup", "testProducer");
		properties.setProperty("namesrvAddr", NAMESRV);
		return Collections.singletonMap(PRODUCER, properties);
	}

	/**
	 * 启动 name server、broker 与 Spring 容器，整个测试进程只启动一次
	 */
	public static synchronized AnnotationConfigApplicationContext context() throws Exception {
		// The synchronized method ensures that concurrent first calls start only one broker.
		if (context == null) {
			System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
			// Store and key-value files go in a fresh temporary directory, so each run starts with
			// no messages or offsets from an earlier one.
			File home = Files.createTempDirectory("rocketmq").toFile();
			NamesrvConfig namesrvConfig = new NamesrvConfig();
			namesrvConfig.setKvConfigPath(new File(home, "kvConfig.json").getPath());
			NettyServerConfig namesrvServer = new NettyServerConfig();
			namesrvServer.setListenPort(19876);
			namesrv = new NamesrvController(namesrvConfig, namesrvServer);
			namesrv.initialize();
			namesrv.start();

			BrokerConfig brokerConfig = new BrokerConfig();
			brokerConfig.setNamesrvAddr(NAMESRV);
			brokerConfig.setBrokerIP1("127.0.0.1");
			NettyServerConfig brokerServer = new NettyServerConfig();
			brokerServer.setListenPort(20911);
			MessageStoreConfig storeConfig = new MessageStoreConfig();
			storeConfig.setStorePathRootDir(home.getPath());
			storeConfig.setStorePathCommitLog(new File(home, "commitlog").getPath());
			// 64 * 1024 * 1024 = 67,108,864 bytes per commit log file.
			storeConfig.setMapedFileSizeCommitLog(64 * 1024 * 1024);
			broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
			broker.initialize();
			broker.start();
			// Blocks until the broker has registered with the name server, so the container built
			// next finds a reachable broker.
			awaitRoute("TBW102");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				broker.shutdown();
				namesrv.shutdown();
			}));
			context = new AnnotationConfigApplicationContext(MQTestSupport.class);
		}
		return context;
	}

	/**
	 * 在 broker 上建主题，并等到 name server 能路由它
	 */
	public static String topic(String name) throws Exception {
		context();
		// Four read and four write queues with read and write permission; registerBrokerAll pushes
		// the new topic to the name server at once.
		broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(name, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
		broker.registerBrokerAll(true, false);
		awaitRoute(name);
		return name;
	}

	private static void awaitRoute(String topic) throws InterruptedException {
		// At most 100 tries of 100 ms, about 10 seconds. If the route never appears, the method
		// returns without any error.
		for (int i = 0; i < 100 && namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null; i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * 新建主题并启动订阅它全部 tag 的 ConsumerBean
	 */
	public static ConsumerBean consumer(String topic, MessageListener listener) throws Exception {
		Properties properties = new Properties();
		// Each topic gets its own group, e.g. EncryptTopic gives EncryptTopicGroup, so consumers
		// of different tests keep separate offsets.
		properties.setProperty("consumerGroup", topic(topic) + "Group");
		properties.setProperty("namesrvAddr", NAMESRV);
		// A new group reads from the first stored offset, so messages stored before this consumer
		// started are still delivered.
		properties.setProperty("consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET");
		ConsumerBean consumer = new ConsumerBean();
		consumer.setProperties(properties);
		consumer.setSubscriptionTable(Collections.singletonMap(topic, "*"));
		consumer.setMessageListener(listener);
		consumer.start();
		return consumer;
	}

	/**
	 * 记下每条 Map 消息：上下文 (topic、tag、key) 加上 data 与收到的时刻 at
	 */
	public static class Received extends ContextFieldsMessageListener {
		public final BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();

		@Override
		public int execute(Map<String, Object> context, Map<String, Object> data) {
			// The context map passed in is extended with data and at. A test then reads topic,
			// tag, key, data and arrival time from one map.
			context.put("data", data);
			context.put("at", System.currentTimeMillis());
			queue.add(context);
			return 0;
		}
	}
}
