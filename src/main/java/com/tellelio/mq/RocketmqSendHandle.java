/*
 * Sends messages through RocketMQ producers that are created lazily, cached by producer type and
 * producer name, and started before use. getSender builds a plain or transactional producer from
 * the named Properties entry. send dispatches on the send method (sync, async, one-way, delay,
 * definite time) and retries a non-OK status up to two times. sendTx hands a transactional message
 * to a local-transaction executer bean. Delay sends map a millisecond delay onto numbered delay
 * levels parsed once from delayLevel, and shutdown stops every cached producer of both types.
 */
package com.tellelio.mq;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.MQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.client.producer.TransactionSendResult;
import com.tellelio.adapter.mq.SendHandle;
import com.tellelio.adapter.mq.base.MQSendMethod;
import com.tellelio.adapter.mq.base.ProducerType;
import com.tellelio.adapter.mq.utils.EntityInitUtil;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DateUtil;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.mq.entity.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 阿里Rocketmq处理器
 */
@Component("rocketmqHandle")
@Lazy(true)
public class RocketmqSendHandle extends SendHandle<MQProducer, Message> {
    public static final String MQ_NAME = "rocketmq";
    /**
     * Shared by all instances: the outer key is the producer type and the inner key the producer
     * name, so a name used for both normal and transactional sends yields two separate producers.
     */
    protected static ConcurrentMap<ProducerType, ConcurrentMap<String, MQProducer>> producerMap = new ConcurrentHashMap<>();

    public String getMqName() {
        return MQ_NAME;
    }

    public void shutdown() {
        ConcurrentMap<String, MQProducer> normalProducers = producerMap.get(ProducerType.NORMAL);
        ConcurrentMap<String, MQProducer> transactionProducers = producerMap.get(ProducerType.TRANSACTION);
        if (normalProducers != null) {
            for (MQProducer producer : normalProducers.values()) {
                producer.shutdown();
            }
        }
        if (transactionProducers != null) {
            for (MQProducer producer : transactionProducers.values()) {
                producer.shutdown();
            }
        }
    }

    /**
     * Optional at injection; when absent, getProducerProperties fetches the bean named
     * producerProperties from the Spring context on first use.
     */
    @Autowired(required = false)
    @Qualifier("producerProperties")
    private Map<String, Properties> producerProperties;
    /**
     * Space-separated durations in ascending order, which setMsgDelay relies on; position n,
     * counting from 1, becomes delay level n.
     */
    private String delayLevel = "1s 5s 10s 30s 1m 2m 3m 4m 5m 6m 7m 8m 9m 10m 20m 30m 1h 2h";

    public Map<String, Properties> getProducerProperties() {
        // Double-checked under this instance's lock so concurrent first callers do a single
        // context lookup.
        if (producerProperties == null) {
            synchronized (this) {
                if (producerProperties == null) {
                    producerProperties = (Map<String, Properties>) SpringContextsUtil.getBean("producerProperties");
                }
            }
        }
        return producerProperties;
    }

    public void setProducerProperties(Map<String, Properties> producerProperties) {
        this.producerProperties = producerProperties;
    }

    public String getDelayLevel() {
        return delayLevel;
    }

    public void setDelayLevel(String delayLevel) {
        this.delayLevel = delayLevel;
    }


    /**
     * 获取处理类名称
     */
    public static String getExecuter(DataMap confMap) {
        // Names the Spring bean that sendTx uses as the local-transaction executer.
        return confMap.getElementValue("executer");
    }

    @Override
    public MQProducer getSender(MQSendMethod sendMethod, String producer) throws BaseException {
        ProducerType type = ProducerType.get(sendMethod);
        ConcurrentMap<String, MQProducer> mqProducerMap = producerMap.get(type);
        // The inner map for a type is created at most once, under a lock on the outer map,
        // re-reading after locking so two threads can't install different maps.
        if (mqProducerMap == null) {
            synchronized (producerMap) {
                mqProducerMap = producerMap.get(type);
                if (mqProducerMap == null) {
                    producerMap.put(type, new ConcurrentHashMap<String, MQProducer>());
                    mqProducerMap = producerMap.get(type);
                }
            }
        }
        MQProducer sender = mqProducerMap.get(producer);
        // A new producer is configured from the Properties entry keyed by the producer name and
        // cached only if start succeeds; on a failed start the unstarted producer is still
        // returned, and the next call creates one again.
        if (sender == null) {
            synchronized (mqProducerMap) {
                sender = mqProducerMap.get(producer);
                if (sender == null) {
                    sender = type == ProducerType.TRANSACTION ? new TransactionMQProducer() : new DefaultMQProducer();
                    this.initSenderParamers(sender, this.getProducerProperties().get(producer));
                    if (this.start(sender)) {
                        mqProducerMap.put(producer, sender);
                    }
                }
            }
        }
        return sender;
    }

    @Override
    public MQProducer getSender(MQSendMethod method, String producer, String name) throws BaseException {
        // Meant for transactional methods: the cast needs the cached producer to be a
        // TransactionMQProducer, and each call sets the check listener bean named by name,
        // replacing any earlier one.
        MQProducer sender = this.getSender(method, producer);
        ((TransactionMQProducer) sender).setTransactionCheckListener((TransactionCheckListener) SpringContextsUtil.getBean(name));
        return sender;
    }

    protected void initSenderParamers(MQProducer sender, Properties properties) {
        EntityInitUtil.loadProperties(sender, properties);
        if (sender instanceof TransactionMQProducer) {
            TransactionMQProducer txMqProducer = (TransactionMQProducer) sender;
            // Adds a Tx suffix unless the group already contains Tx anywhere, e.g. orderGroup
            // becomes orderGroupTx while orderTxGroup is kept, so transactional producers get a
            // group apart from normal ones built from the same properties.
            if (txMqProducer.getProducerGroup().indexOf("Tx") == -1) {
                txMqProducer.setProducerGroup(txMqProducer.getProducerGroup() + "Tx");
            }

        }
    }

    protected boolean start(MQProducer producer) {
        try {
            // A start failure is logged and reported as false instead of thrown, so getSender
            // decides whether to cache.
            producer.start();
            return true;
        } catch (MQClientException e) {
            Trace.logError("MANAGE", "初始化MQ生产者失败, exception: {}", e);
            return false;
        }
    }

    @Override
    public <Data extends Serializable> Message send(MQProducer sender, String key, String topic, String tag, Data data,
                                                    MQSendMethod sendMethod, long time) throws BaseException {
        SendResult sendResult = null;
        final Message msg = this.createMessage(topic, tag, data);
        // A null or blank key falls back to the current time formatted by DateUtil, so every
        // message carries a key.
        msg.setKeys(StringUtils.hasText(key) ? key : DateUtil.dateToStrLong(new Date()));
        try {
            Trace.log("ACTION", 1, "发送Normal MQ信息：topic: {}, tag: {}, key: {}, body: {}", topic, tag, msg.getKeys(), data);
            // retryTimes starts at 2 and is checked before being decremented (2, 1, 0), so at most
            // three attempts are made before the last result is logged.
            for (int retryTimes = 2; ; ) {
                // Reset on each pass so a result from an earlier attempt never decides the retry
                // check.
                sendResult = null;
                switch (sendMethod) {
                    case SYNC:
                        sendResult = sender.send(msg);
                        Trace.log("ACTION", 1, "MQ send SYNC success, messageId: {}", sendResult.getMsgId());
                        break;
                    // The outcome arrives only in the callback, so sendResult stays null and the
                    // loop ends after one attempt; ONEWAY behaves the same way.
                    case ASYNC:
                        sender.send(msg, new SendCallback() {
                            @Override
                            public void onSuccess(SendResult sendResult) {
                                Trace.log("ACTION", 1, "MQ send ASYNC success: topic: {}, tag: {}, key: {}, messageId: {}",
                                        msg.getTopic(), tag, msg.getKeys(), sendResult.getMsgId());
                            }

                            @Override
                            public void onException(Throwable e) {
                                Trace.log("ACTION", 1, "MQ send ASYNC exception, topic: {}, tag: {}, key: {}, exception:{}",
                                        msg.getTopic(), tag, msg.getKeys(), e.getMessage());
                            }
                        });
                        Trace.log("ACTION", 1, "MQ send ASYNC success. waiting for callback. messageId:{}", msg);
                        break;
                    case ONEWAY:
                        sender.sendOneway(msg);
                        Trace.log("ACTION", 1, "MQ send ONEWAY success. messageId:{}", msg.getMsgId());
                        break;
                    case DELAY:
                        this.setMsgDelay(msg, time);
                        sendResult = sender.send(msg);
                        Trace.log("ACTION", 1, "MQ send DELAY success. messageId:{}, timeout:{}", sendResult.getMsgId(), time);
                        break;
                    case DEFINITE:
                        // Here time is an absolute epoch-millisecond instant, turned into a delay
                        // from now; an instant already past gives a negative delay, which selects
                        // level 1.
                        long delayTime = time - System.currentTimeMillis();
                        this.setMsgDelay(msg, delayTime);
                        sendResult = sender.send(msg);
                        Trace.log("ACTION", 1, "MQ send DEFINITE success. messageId:{}, timeout:{}", sendResult.getMsgId(), delayTime);
                        break;
                    default:
                        throw new BaseRuntimeException("MQ send [" + sendMethod + "] not found.");
                }
                // A null result or SEND_OK ends the loop; only a returned non-OK status leads to
                // another attempt, while exceptions go straight to the catch.
                if (sendResult != null && SendStatus.SEND_OK != sendResult.getSendStatus()) {
                    Trace.logWarn("ACTION", "发送失败，最多还会重试{}次", retryTimes);
                } else {
                    break;
                }
                if (retryTimes-- <= 0) {
                    break;
                }
            }
            Trace.logInfo("ACTION", "发送完普通MQ消息的sendResult：{}", sendResult);
        } catch (Exception e) {
            // Every exception, including the BaseRuntimeException for an unknown method, is
            // wrapped in ActionException MQEC0001.
            Trace.log("ACTION", 3, "Normal MQ发送失败: {}", e);
            throw new ActionException("MQEC0001", "发送MQ普通消息出错", e);
        }
        return msg;
    }

    @Override
    public <Data extends Serializable> Message sendTx(MQProducer sender, String key, String topic, String tag, Data data, MQSendMethod sendMethod, long time, DataMap[] maps) throws BaseException {
        final Message msg = this.createMessage(topic, tag, data);
        msg.setKeys(StringUtils.hasText(key) ? key : DateUtil.dateToStrLong(new Date()));
        try {
            Trace.log("ACTION", 1, "发送Transaction MQ信息：topic: {}, tag: {}, key: {}, body: {}", topic, tag, msg.getKeys(), data);
            // maps[0] must exist and carry the executer bean name; the whole maps array is passed
            // as the argument handed to the executer.
            LocalTransactionExecuter executer = (LocalTransactionExecuter) SpringContextsUtil.getBean(getExecuter(maps[0]));
            TransactionSendResult sendResult = sender.sendMessageInTransaction(msg, executer, maps);
            Trace.logInfo("ACTION", "发送完事务MQ消息的sendResult：{}", sendResult);
        } catch (Exception e) {
            Trace.log("ACTION", 3, "Transaction MQ发送失败: {}", e);
            throw new ActionException("MQEC0001", "发送MQ事务消息出错", e);
        }
        return msg;
    }

    /**
     * 按配置的延迟级别，选取不小于给定延迟(毫秒)的最小级别
     */
    protected void setMsgDelay(Message msg, long time) {
        // Levels are parsed only once into the static list shared by every instance, so changing
        // delayLevel after the first delayed send has no effect; the second check under the lock
        // keeps two threads from filling it twice.
        if (messageDelayList.isEmpty()) {
            synchronized (messageDelayList) {
                if (messageDelayList.isEmpty()) {
                    String[] messageDelayArr = org.apache.commons.lang3.StringUtils.split(
                            delayLevel.trim().replaceAll("\\s{2,}", " "), " ");
                    List<Long> delays = new ArrayList<>();
                    for (String messageDelay : messageDelayArr) {
                        delays.add(DateUtil.conversionTimeUnit(
                                messageDelay, TimeUnit.MILLISECONDS));
                    }
                    // Published whole, so a caller that sees the list non-empty sees every level.
                    messageDelayList.addAll(delays);
                }
            }
        }

        // Picks the first level whose duration is at least time: with the default levels, 7000 ms
        // is past 1000 and 5000 but within 10000, so level 3 is set; zero or a negative delay
        // gives level 1, and a delay above the last level sets no level.
        for (int i = 1; i < messageDelayList.size(); i++) {
            if (time <= messageDelayList.get(i - 1)) {
                msg.setDelayTimeLevel(i);
                break;
            } else if (messageDelayList.get(i - 1) < time && time <= messageDelayList.get(i)) {
                msg.setDelayTimeLevel(i + 1);
                break;
            }
        }
    }

    /**
     * Copy-on-write, so readers iterate it without locking while the first delayed send fills it.
     */
    private static final List<Long> messageDelayList = new CopyOnWriteArrayList<>();
}
