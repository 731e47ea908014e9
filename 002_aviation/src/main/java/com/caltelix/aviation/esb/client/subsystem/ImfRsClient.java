/*
 * Sends batches of response messages through one ImfClientImpl adapter per rs-series service type.
 * getImfRsClient keeps one client per service type in a shared map and builds it on the first
 * request under a lock on that map. The constructor rejects any type that
 * ImfServiceType.isRsSeries does not accept, and response hands the caller's list to the adapter's
 * sendBatch.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: ImfRsClient
 * </p>
 * <p>
 * Description: 支持实现rs接口，支持对send_batch的调用.
 * 创建该类时服务类型必须是rs系列之一.
 * </p>
 */
public class ImfRsClient {
	
	/**
	 * rs 适配器.
	 */
	private ImfClientImpl rs = null;

	/**
	 * 
	 * 实例化日志.
	 */

	private static final Logger logger = LoggerFactory
			.getLogger(ImfRsClient.class);

	/**
	 * 多例模式,按服务类型将所有的ImfRsClient缓存起来.
	 */
	private static Map<ImfServiceType, ImfRsClient> container = new HashMap<ImfServiceType, ImfRsClient>();

	/**
	 * 获取指定服务类型的ImfRsClient实例.

	 * @param serviceType 服务类型.
	 * @param messageListener 监听器的HandleMessage.
	 * @return 对应服务类型的ImfRsClient实例.
	 * @throws ImfClientConnectionException 连接异常.
	 * @throws ImfClientInvalidServiceTypeException 无效的服务类型.
	 */
	public static ImfRsClient getImfRsClient(ImfServiceType serviceType,
			ImfMessageListener messageListener)
			throws ImfClientConnectionException,
			ImfClientInvalidServiceTypeException {
		ImfRsClient client = null;
		// The lock makes the check and the creation one step, so two threads asking for the same
		// type get one instance. A listener passed after the first call for a type is ignored. If
		// the constructor throws, nothing is cached and the next call tries again.
		synchronized (container) {
			if (container.containsKey(serviceType)) {
				client = container.get(serviceType);
			} else {
				client = new ImfRsClient(serviceType, messageListener);
				container.put(serviceType, client);
			}
		}
		return client;
	}

	/**
	 * 私有构造函数.
	 * 
	 * @param serviceType  服务类型
	 * @param listener 监听函数
	 * @throws ImfClientConnectionException   连接异常.
	 * @throws ImfClientInvalidServiceTypeException   无效的服务类型.
	 */
	private ImfRsClient(ImfServiceType serviceType, ImfMessageListener listener)
			throws ImfClientConnectionException,
			ImfClientInvalidServiceTypeException {
		// This check runs before the adapter is built, so a wrong type creates no ImfClientImpl
		// and leaves no cache entry.
		if (!ImfServiceType.isRsSeries(serviceType)) {
			logger.error("failed to get ImfRsClient instance, for the servicetype is wrong, "
					+ serviceType);
			throw new ImfClientInvalidServiceTypeException(
					"Wrong service type, the input service type must be xrs series.");
		}
		rs = new ImfClientImpl(serviceType, listener);
	}

	/**
	 * 
	 * @param messages
	 *            待发送的消息.
	 * @throws ImfClientConnectionException
	 *             连接异常.
	 * @throws ImfClientMessageValidationException
	 *             消息验证失败.
	 */
	public void response(List<String> messages)
			throws ImfClientConnectionException,
			ImfClientMessageValidationException {
		// Validation and connection failures from sendBatch are not caught here and reach the
		// caller.
		rs.sendBatch(messages);
	}
}
