/*
 * Sends update messages to a US-series service and waits for the matching reply, keeping one
 * cached client per service type in a static map. update() calls sendMessage(), which gives the
 * message a unique MessageSequenceID, registers it in the shared seqidContainer, sends it and
 * polls updateWatcher. The listener passed to ImfClientImpl looks for a registered id in each
 * reply, removes that id and puts a SUCCESS@ or FAILURE@ token into the queue. Because update() is
 * synchronized, each instance has at most one update waiting at a time.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientUsFailedException;
import com.caltelix.aviation.esb.client.exception.ImfServerUnknowException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.ImfMessageValidator;
import com.caltelix.aviation.esb.client.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfUsClient {
	private ImfClientImpl us = null;
	private static final Logger logger = LoggerFactory.getLogger(ImfUsClient.class);
	/**
	 * Keyed by service type; reads and writes happen only inside getImfUsClient while holding this
	 * map's lock.
	 */
	private static Map<ImfServiceType, ImfUsClient> container = new HashMap<ImfServiceType, ImfUsClient>();

	private static final String SUCCESS_PREFIX = "SUCCESS@";
	private static final String FAILURE_PREFIX = "FAILURE@"; // FAILURE@错误码@错误信息

	/**
	 * Capacity 5, and the listener uses offer, which drops a token when the queue is full instead
	 * of blocking the listener.
	 */
	private BlockingQueue<String> updateWatcher = new ArrayBlockingQueue<String>(5);

	/**
	 * Static, so it is shared by every ImfUsClient instance; each listener scans ids registered by
	 * any instance.
	 */
	private static ConcurrentSkipListSet<String> seqidContainer = new ConcurrentSkipListSet<String>();
	
	private ImfMessageListener listener = new ImfMessageListener() {
		private static final long serialVersionUID = 6129556778675074933L;

		@Override
		public void handleMessage(String msg) {
			// Heartbeat replies are only logged and never reach updateWatcher.
			if (msg.contains("HeartBeatResponse") == false) { // 不是心跳回复消息
				// Only the first registered id found in the message is handled. The finally block
				// removes it even when the reply is neither success nor failure; in that case no
				// token is queued, and the waiting sendMessage times out.
				for (String seq : seqidContainer) {
					if (msg.contains(seq)) { // id,说明是response消息
						try {
							logger.info("the update response message is " + msg);
							if (ImfMessageValidator.isSuccessResponse(msg)) {
								updateWatcher.offer(SUCCESS_PREFIX + System.currentTimeMillis());
							} else if (ImfMessageValidator.isFailureResponse(msg)) {
								String errorCode = StringUtils.substringBetween(msg, "<ExceptionCode>", "</ExceptionCode>");
								String errorMsg = StringUtils.substringBetween(msg, "<ExceptionMessage>", "</ExceptionMessage>");
								// sendMessage splits this on the first two '@' and reads parts 1
								// and 2, e.g. "FAILURE@E01@bad input" gives code "E01" and
								// message "bad input".
								updateWatcher.offer(FAILURE_PREFIX + errorCode + "@" + errorMsg);
							}
						} finally {
							seqidContainer.remove(seq);
						}
						break;
					}
				}
			} else {
				logger.info("the heartbeat response message is " + msg);
			}
		}
	};
	
	/**
	 * If the constructor throws, nothing is cached, so a later call tries again.
	 */
	public static ImfUsClient getImfUsClient(ImfServiceType serviceType) throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
		synchronized (container) {
			if (container.containsKey(serviceType)) {
				return container.get(serviceType);
			} else {
				ImfUsClient client = new ImfUsClient(serviceType);
				container.put(serviceType, client);
				return client;
			}
		}
	}
	
	private ImfUsClient(ImfServiceType serviceType) throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
		if(!ImfServiceType.isUsSeries(serviceType)) {
			throw new ImfClientInvalidServiceTypeException(
					"Wrong service type, input service type must be XUS series.");
		}
		
		// Field initializers run before the constructor body, so listener is already set here.
		us = new ImfClientImpl(serviceType, listener);
	}

	/**
	 * 飞行计划更新
	 * @param message 请求的消息体
	 * @throws ImfClientMessageValidationException 抛出异常
	 */
	public synchronized void update(String message) throws ImfServerUnknowException, ImfClientMessageValidationException, ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		// 每次更新的时候，清空前面的结果
		updateWatcher.clear();

		// 按配置的重试次数发送
		for (int i = 0; i < EsbConfig.getUsRetryTimes(); i++) {
			// Each attempt sends under a new unique id. false means a timeout or an unrecognised
			// reply, so the loop retries. A failure reply or a validation error throws out of the
			// loop at once. If the retry count is zero or less, the loop is skipped and the
			// timeout exception is thrown.
			boolean flag = sendMessage(message, ImfMessageType.business);
			if (flag) {
				return;
			}
		}
		throw new ImfServerUnknowException(
				"####update flight message to US service timeout.");
	}

	/**
	 * 发送消息
	 * 
	 * @param message 请求的消息体
	 * @param msgType 消息类型
	 * @return boolean true/false
	 * @throws ImfClientMessageValidationException 抛出异常
	 */
	private boolean sendMessage(String message, ImfMessageType msgType) throws ImfClientMessageValidationException,
			ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		// Starts empty so the catch block can tell whether an id was registered yet.
		String newMessageId = "";
		try {
			// 1. 人为增加seqid
			String messageId = StringUtils.substringBetween(message, "<MessageSequenceID>", "</MessageSequenceID>");
			// A missing or empty element is rejected before any id is registered.
			if (messageId == null || messageId.isEmpty()) {
				logger.error("the node for MessageSequenceID data format incorrect");
				throw new ImfClientMessageValidationException("the node for MessageSequenceID data format incorrect");
			}

			String seqid = Utils.getUUID();
			// For example, messageId "M1" and UUID "u" give "u_M1". If that id is already taken,
			// it is replaced by a bare UUID without "M1".
			newMessageId = getUniqSeqId(seqidContainer, seqid + "_" + messageId);
			// Replaces the ID inside the MessageSequenceID element.
			message = StringUtils.replaceOnce(message, "<MessageSequenceID>" + messageId,
					"<MessageSequenceID>" + newMessageId);

			// 2. 发送消息
			us.send(message, msgType);

			// 3. 等待并验证结果
			String flag = updateWatcher.poll(EsbConfig.getUsReceiveTimeout(),
					TimeUnit.SECONDS);
			// On timeout the id is deregistered so a late reply is no longer matched. flag stays
			// null and falls through to return false.
			if (flag == null) {
				logger.info("####update flight message to US service timeout,please etry again later!");
				seqidContainer.remove(newMessageId);
			}

			if (StringUtils.startsWith(flag, SUCCESS_PREFIX)) {
				return true;
			}

			if (StringUtils.startsWith(flag, FAILURE_PREFIX)) {
				// The limit of 3 keeps any '@' inside the error message in values[2].
				String[] values = StringUtils.splitPreserveAllTokens(flag, "@", 3);
				throw new ImfClientUsFailedException("failed to invoke the US service, "
						+ "with error code " + values[1] + " and error message is " + values[2]);
			}

			return false;
		} catch (ImfClientMessageValidationException e) {
			logger.error("failed to update.", e);
			if (StringUtils.isNotEmpty(newMessageId) && seqidContainer.contains(newMessageId)) {
				seqidContainer.remove(newMessageId);
			}
			throw new ImfClientMessageValidationException(e);
		}
	}
	
	public String connectionStatus() {
		return us.connectionStatus();
	}

	/**
	 * Builds a sample success response and, if the validator accepts it, prints a queue holding a
	 * SUCCESS token; it uses no client instance.
	 */
	public static void main(String[] args) {
		String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ " <IMFRoot xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ " <SysInfo>"
				+ " <MessageSequenceID>host.example:2d687631:162d8342857:5719</MessageSequenceID>"
				+ " <MessageType>Operation</MessageType>"
				+ " <ServiceType>FUS</ServiceType>"
				+ " <OperationMode>SYS</OperationMode>"
				+ " <SendDateTime>2018-04-26T15:15:21.706</SendDateTime>"
				+ " <CreateDateTime>2018-04-26T15:15:21.706</CreateDateTime>"
				+ " <OriginalDateTime>2018-04-26T15:40:47.452</OriginalDateTime>"
				+ " <Receiver>IMF_IMG</Receiver>"
				+ " <Sender>AODB</Sender>"
				+ " <Owner>AODB</Owner>"
				+ " <Station>PKX</Station>"
				+ " </SysInfo>"
				+ " <Operation>"
				+ " <Update>"
				+ " <UpdateResponse>"
				+ " <UpdateRequestID>IMG|11|2018-04-26T09:24:35</UpdateRequestID>"
				+ " <UpdateStatus>Success</UpdateStatus>"
				+ " </UpdateResponse>"
				+ " </Update>"
				+ " </Operation>"
				+ " </IMFRoot> ";

		if (ImfMessageValidator.isSuccessResponse(s)) {
			BlockingQueue<String> updateWatcher = new ArrayBlockingQueue<String>(5);
			updateWatcher.offer("SUCCESS@" + System.currentTimeMillis());
			System.out.println(updateWatcher);
		}
	}
	
	/**
	 * 判断在容器(Set)中，该字符串是否已存在
	 * 如果存在，则换用新生成的UUID，直到加入成功
	 */
	private String getUniqSeqId(ConcurrentSkipListSet<String> set, String elt) {
		// add returns false when the value is already present. New UUIDs are tried until one is
		// inserted, so the returned id is always registered in the set.
		while (!set.add(elt)) {
				elt = Utils.getUUID();
		}
		return elt;
	}
	
}
