/*
 * Enumerates four JMS connector roles (queue producer, queue consumer, topic producer and topic
 * consumer), each tied to a configuration key. The static is* predicates compare by identity, and
 * isProducer and isConsumer each combine the queue check with the topic check.
 * getServiceDestination turns a role's key into a concrete destination name by reading the
 * configured template and filling in its placeholders.
 */
package com.caltelix.aviation.esb.client.connector;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;

import org.apache.commons.lang.StringUtils;

/**
 * JMS 连接器类型：队列/主题的发送者与接收者，每种类型对应配置中的一个目的地键。
 */
public enum ConnectorType {

	QProducer("IN_Q_STYLE"), // 队列发送者
	QConsumer("OUT_Q_STYLE"), // 队列接收者
	topicProducer("IN_TOPIC_STYLE"), // 主题发送者
	topicConsumer("OUT_TOPIC_STYLE"); // 主题接收者

	private String serviceKey = null;

	private ConnectorType(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	public static boolean isProducer(ConnectorType connectorType) {
		return isQProducer(connectorType) || isTopicProducer(connectorType);
	}

	public static boolean isConsumer(ConnectorType connectorType) {
		return isQConsumer(connectorType) || isTopicConsumer(connectorType);
	}

	public static boolean isQProducer(ConnectorType connectorType) {
		return connectorType == QProducer;
	}

	public static boolean isQConsumer(ConnectorType connectorType) {
		return connectorType == QConsumer;
	}

	public static boolean isTopicProducer(ConnectorType connectorType) {
		return connectorType == topicProducer;
	}

	public static boolean isTopicConsumer(ConnectorType connectorType) {
		return connectorType == topicConsumer;
	}

	/**
	 * Lookup service destination according to the service type.
	 * 
	 * @param serviceType
	 * @return the configured destination with {ST} and {SENDER} replaced
	 */
	public String getServiceDestination(ImfServiceType serviceType) {
		// The template is read by this constant's key, so QProducer reads IN_Q_STYLE. replaceOnce
		// swaps only the first {ST} and the first {SENDER}, so any second occurrence stays
		// literal.
		String destination = EsbConfig.getSystemString(serviceKey);
		destination = StringUtils.replaceOnce(
				destination, "{ST}", serviceType.name()); // 替换掉{ST}
		destination = StringUtils.replaceOnce(
				destination, "{SENDER}", EsbConfig.getSenderCode());
		return destination;
	}
}
