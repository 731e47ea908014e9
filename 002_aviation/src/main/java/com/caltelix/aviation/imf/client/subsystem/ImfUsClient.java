package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.exception.ImfClientUsFailedException;
import com.caltelix.aviation.imf.client.exception.ImfServerUnknowException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;
import com.caltelix.aviation.imf.client.message.ImfXmlMessageValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: This class is a US impl that supply input method to 
 * the client business system
 */
public class ImfUsClient {
	
	private ImfClientImpl us = null;
	private static final Logger logger = LoggerFactory.getLogger(ImfUsClient.class);
	private static Map<ImfServiceType, ImfUsClient> container = new HashMap<ImfServiceType, ImfUsClient>();
	/**
	 * Markers put on queue entries by the listener so that sendMessage can tell a success from a
	 * failure.
	 */
	private static final String SUCCESS_PREFIX = "SUCCESS@";
	private static final String FAILURE_PREFIX = "FAILURE@";
	/**
	 * Passes replies from the listener thread to the waiting update call. offer drops entries once
	 * five are waiting, so the listener never blocks.
	 */
	private BlockingQueue<String> updateWatcher = new ArrayBlockingQueue<String>(5);
	/**
	 * Replies that are neither a success nor a failure response are logged and otherwise ignored.
	 */
	private ImfMessageListener listener = new ImfMessageListener() {
		private static final long serialVersionUID = 6129556778675074933L;

		@Override
		public void handleMessage(String msg) {
			logger.info("the received update response message is " + msg);
			if (ImfXmlMessageValidator.isUsResponseMessage(msg)) {
				// Success entry, for example "SUCCESS@" followed by the current time in
				// milliseconds.
				updateWatcher.offer(SUCCESS_PREFIX + System.currentTimeMillis());
			} else if(ImfXmlMessageValidator.isUsResponseFailMessage(msg)) {
				// Failure entry, for example code E01 with message bad gives "FAILURE@E01@bad". A
				// missing tag gives null, which is added as the text "null".
				String errorCode = StringUtils.substringBetween(msg, "<ExceptionCode>", "</ExceptionCode>");
				String errorMsg = StringUtils.substringBetween(msg, "<ExceptionMessage>", "</ExceptionMessage>");
				updateWatcher.offer(FAILURE_PREFIX + errorCode + "@" + errorMsg);
			}
		}
	};
	
	/**
	 * 获取US
	 * 
	 * @param serviceType
	 * @return USClient Object
	 * 
	 * @throws ImfClientConnectionException
	 * @throws ImfClientInvalidServiceTypeException
	 */
	public static ImfUsClient getImfUsClient(ImfServiceType serviceType) 
		throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
		// Returns the cached client for this type when there is one; otherwise a new one is built
		// and stored.
		ImfUsClient client = null;
		synchronized (container) {
			client = container.get(serviceType);
			if (client == null) {
				client = new ImfUsClient(serviceType);
				container.put(serviceType, client);
			}
		}
		return client;
	}
	
	/**
	 * Private constructor of USClient
	 * USClient validate the input service type
	 * USClient invoke listener to handle the self-defined message.
	 * @param serviceType	the input service type
	 * @throws ImfClientConnectionException
	 * @throws ImfClientInvalidServiceTypeException
	 */
	private ImfUsClient(ImfServiceType serviceType) 
	throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
		// Only XUS series types are accepted; others throw before any connection is made.
		if (!ImfServiceType.validUs(serviceType)) {
			throw new ImfClientInvalidServiceTypeException("Wrong service type, input service type must be XUS series.");
		}
		// The inner listener is handed over here, so replies to this connector fill updateWatcher.
		us = new ImfClientImpl(serviceType, listener);
	}
	
	/**
	 * This API is defined for client BSS system to invoke.
	 * 
	 * Client invoke update method, this method need to be restructed be synchronization.
	 * Only one thread visit this method at one moment, each call will execute in series.
	 * 
	 * Returning normally means updated message is accepted by IMF broker.
	 * 
	 * If IMF broker fail to transform self-defined message to SVMM, error message
	 * will exception back.
	 * @param message
	 * 
	 * @throws ImfServerUnknowException
	 * @throws ImfClientMessageValidationException 
	 */
	public synchronized void update(String message) 
		throws ImfServerUnknowException, ImfClientMessageValidationException, 
			   ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		// Clears replies left over from earlier calls so they are not taken as the answer to this
		// one. This relies on update being synchronized.
		updateWatcher.clear();
		// A timeout triggers another send. A failure reply throws at once without a retry. With a
		// retry count of zero or less, nothing is sent and the exception below is thrown.
		for (int i = 0; i < ImfConfUtil.getUsRetryTimes(); i++) {
			if (sendMessage(message, ImfMessageType.business)) return;
		}
		throw new ImfServerUnknowException("update failed, for server unknow error.");
	}
	
	/**
	 * Send Operation message
	 * @param message message
	 * @param msgType message type
	 * @return ture/false
	 * @throws ImfClientMessageValidationException
	 * @throws ImfClientConnectionException
	 * @throws InterruptedException
	 * @throws ImfClientUsFailedException 
	 */
	private boolean sendMessage(String message, ImfMessageType msgType) throws ImfClientMessageValidationException, ImfClientConnectionException, InterruptedException, ImfClientUsFailedException {
		try {
			us.send(message, msgType);
			// poll returns null on timeout. startsWith is false for null, so a timeout gives
			// false.
			String flag = updateWatcher.poll(ImfConfUtil.getUsReceiveTimeout(), TimeUnit.SECONDS);
			if (StringUtils.startsWith(flag, SUCCESS_PREFIX)) {
				return true;
			} else if (StringUtils.startsWith(flag, FAILURE_PREFIX)) {
				// For "FAILURE@E01@bad" the parts are [FAILURE, E01, bad], so index 1 is the code
				// and index 2 is the message. Empty parts keep their place, and an at sign in the
				// message stays in the message.
				String[] values = flag.split("@", 3);
				throw new ImfClientUsFailedException("failed to invoke the US service, with error code " + values[1] + " and error message is " + values[2]);
			}
			// No reply within the timeout, so the caller may retry.
			return false;
		} catch (ImfClientMessageValidationException e) {
			logger.error("failed to update.", e);
			throw new ImfClientMessageValidationException(e);
		}
	}

	/**
	 * Get subscriber status
	 */
	public String connectionStatus() {
		return us.connectionStatus();
	}
}
