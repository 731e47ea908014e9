package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.message.ImfMessageBuilder;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfXmlMessageValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of the SSS
 */
public class ImfSssClient {
	
	/**
	 * Every send and receive goes through this connector, built once in the constructor.
	 */
	private ImfClientImpl sss = null;
	private static final Logger logger = LoggerFactory.getLogger(ImfSssClient.class);
	/**
	 * One client per service type, shared by every caller in the JVM.
	 */
	private static Map<ImfServiceType, ImfSssClient> container = new HashMap<ImfServiceType, ImfSssClient>();
	
	/**
	 * 获取SSSClient实例, 单例
	 * 
	 * @param serviceType
	 * @param messageListener
	 * @return SSSClient实例
	 * 
	 * @throws ImfClientConnectionException
	 * @throws ImfClientInvalidServiceTypeException
	 */
	public static ImfSssClient getImfSsClient(ImfServiceType serviceType, ImfMessageListener messageListener) 
	throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
		ImfSssClient client = null;
		synchronized (container) {
			client = container.get(serviceType);
			if (client == null) {
				client = new ImfSssClient(serviceType, messageListener);
				container.put(serviceType, client);
			}
		}
		return client;
	}
	
	/**
	 * Private constructor
	 * 
	 * @param serviceType
	 * @param listener
	 * @throws ImfClientInvalidServiceTypeException 
	 * @throws ImfClientConnectionException 
	 */
	private ImfSssClient(ImfServiceType serviceType, ImfMessageListener listener) 
	throws ImfClientInvalidServiceTypeException, ImfClientConnectionException {
		// Only SSS types are accepted. Any other type throws before a listener is touched or a
		// connection is made.
		if (!ImfServiceType.validSss(serviceType)) {
			throw new ImfClientInvalidServiceTypeException("Wrong service type, the input service type must be SSS2.");
		}
		// The caller's listener is changed here: timestamp saving is turned off for it.
		listener.setSaveTimestamp(false);
		// The connector runs on the SS2 type derived from the given type, not on the given type
		// itself.
		sss = new ImfClientImpl(serviceType.getSs2(), listener);
	}

	/**
	 * This API used to invoke SSS service which resyncs the messages.
	 * Received messages are handled until an empty message is received.
	 * @throws ImfClientConnectionException
	 * @throws ImfClientMessageValidationException 
	 */
	public void request() throws ImfClientConnectionException, 
								 ImfClientMessageValidationException {
		String str = "";
		// One request starts the resync, and every reply after it is read from the same connector.
		sss.send(ImfMessageBuilder.buildSss2RequestMessage(sss.getServiceType()));
		str = sss.receive();
		// The loop ends when receive returns null or an empty string, which marks the end of the
		// resync, or when receive fails.
		while (StringUtils.isNotEmpty(str)) {
			try {
				// A message that fails validation is logged and skipped, so one bad message does
				// not stop the resync.
				resolveSyncMessage(str);
			} catch (ImfClientMessageValidationException e) {
				logger.error("failed to execute SSS synchronization.", e);
			} finally {
				// The next receive happens whether or not the current message was accepted.
				try {
					str = sss.receive();
				} catch (ImfClientConnectionException e) {
					logger.error("failed to execute SSS synchronization.", e);
					// A receive failure ends the loop instead of handling the last message again.
					str = null;
				}
			}
		}
	}
	
	/**
	 * Validate the received message and pass it to the listener.
	 * @param msg
	 * @throws ImfClientMessageValidationException
	 */
	private void resolveSyncMessage(String msg) throws ImfClientMessageValidationException{
		// Validation comes first, so the listener only ever sees messages that passed it.
		ImfXmlMessageValidator.validate(msg);
		sss.getListener().handleMessage(msg);
	}
}
