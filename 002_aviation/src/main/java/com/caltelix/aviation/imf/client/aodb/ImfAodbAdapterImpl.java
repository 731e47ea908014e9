package com.caltelix.aviation.imf.client.aodb;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.connector.JmsConnectorType;
import com.caltelix.aviation.imf.client.connector.JmsTopicConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatManager;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatus;
import com.caltelix.aviation.imf.client.heartbeat.ImfHeartbeatStatusEnum;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;
import com.caltelix.aviation.imf.client.message.ImfMessageType;
import com.caltelix.aviation.imf.client.message.ImfXmlMessageValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the core impl class to populate and consume message to/from IMF system.
 * 
 *
 */
public class ImfAodbAdapterImpl implements ImfAodbAdapter {
	
	/**
	 * Keys are host indexes from ImfConfUtil.getHosts(); getRoute returns sub-system route indexes
	 * used as keys here, so route i must belong to host i.
	 */
	private Map<Integer, JmsTopicConnector> inConnectorMap = new HashMap<Integer, JmsTopicConnector>();  // in for the connector to produce message 
	private Map<Integer, JmsTopicConnector> outConnectorMap = new HashMap<Integer, JmsTopicConnector>(); // out for the connector to consume
	private ImfHeartbeatStatus connectionStatus = null;
	private static final Logger logger = LoggerFactory.getLogger(ImfAodbAdapterImpl.class);

	/**
	 * initialize a client connector to IMF system. This connector will consume FROM the producers (which situated at AODB) and send TO the consumers (which situated at IMF).
	 * @param serviceType, messageListener which will listen to the result message of the providers (which situated at AODB), 
	 * 										client shall write their code under ImfMessageListener interface regarding on to do with the result message of the result message. and wire the listener by using this
	 * @throws ImfClientConnectionException, ImfClientInvalidServiceTypeException
	 */		
	public ImfAodbAdapterImpl(ImfServiceType serviceType, ImfMessageListener messageListener) throws ImfClientConnectionException, ImfClientInvalidServiceTypeException {
		// The service type is checked before any connector is built, so an unavailable type fails
		// without opening a connection.
		ImfXmlMessageValidator.serviceAvailable(serviceType);
		String inTopicName = JmsConnectorType.topicProducer.getServiceDestination(serviceType);
		String outTopicName = JmsConnectorType.topicConsumer.getServiceDestination(serviceType);
		connectionStatus = new ImfHeartbeatStatus();
		// One producer and one consumer are built per configured host, using the queue manager at
		// the same index, so the hosts and QMgrs lists must be the same length.
		for (int i=0; i<ImfConfUtil.getHosts().size(); i++) {
			JmsTopicConnector inConnector = new JmsTopicConnector(inTopicName, JmsConnectorType.topicProducer, (String) ImfConfUtil.getHosts().get(i), ImfConfUtil.getChannel(), ImfConfUtil.getPort(), (String) ImfConfUtil.getQMgrs().get(i), ImfConfUtil.getSSID(),ImfConfUtil.getUser() );
			inConnectorMap.put(i, inConnector);
			JmsTopicConnector outConnector = new JmsTopicConnector(outTopicName, JmsConnectorType.topicConsumer, (String) ImfConfUtil.getHosts().get(i), ImfConfUtil.getChannel(), ImfConfUtil.getPort(), (String) ImfConfUtil.getQMgrs().get(i), ImfConfUtil.getSSID(),ImfConfUtil.getUser() );
			outConnectorMap.put(i, outConnector);
			// Each consumer gets its own serialized copy of the listener, so a watcher set on one
			// copy is not seen by the other hosts. A listener that cannot be copied is used itself,
			// and the hosts then share it.
			ImfMessageListener _messageListener = (ImfMessageListener) deepClone(messageListener);
			if (_messageListener == null) {
				_messageListener = messageListener;
			}
			boolean enableHeartbeat = ImfConfUtil.getServicesHavingHeartBeat().contains(serviceType.name());  //the heartbeat needed or not is specified by the client when configuring the properties file.
			if (enableHeartbeat) {
				// The queue holds at most 10 heartbeat statuses.
				BlockingQueue<ImfHeartbeatStatusEnum> timeoutWatcher = new ArrayBlockingQueue<ImfHeartbeatStatusEnum>(10);
				ImfHeartbeatManager hbManager = new ImfHeartbeatManager(inConnector, outConnector, timeoutWatcher, serviceType);
				// heartbeat is on each sub-system 
				hbManager.heartbeat(connectionStatus);
				_messageListener.setWatcher(timeoutWatcher);
			}	
			// Consuming starts only after the watcher is set, so the listener already has the
			// queue when the first message arrives.
			outConnector.consume(_messageListener);
		}

	}
	
	@Override
	public void send(String message) throws ImfClientMessageValidationException, ImfClientConnectionException {
		ImfXmlMessageValidator.validate(message);
		// If no route matches the receiver, the message goes to no host and no error is raised.
		List<Integer> routerIndexes = getRoute(message);   
		for (Integer index : routerIndexes) {
			inConnectorMap.get(index).produce(message);  
		}
	}
	/**
	 * to send a message with key, value specified
	 * @throws ImfClientConnectionException 
	 * @throws ImfClientMessageValidationException 
	 * @see JmsTopicConnector#produce(String msg,String key, String value,boolean isJms)
	 */
	@Override
	public void send(String message, String key, String value) throws ImfClientMessageValidationException, ImfClientConnectionException {
		ImfXmlMessageValidator.validate(message);
		List<Integer> routerIndexes = getRoute(message);   
		for (Integer index : routerIndexes) {
			inConnectorMap.get(index).produce(message, key, value, false);  
		}
	}
	
	@Override
	public void sendBatch(List<String> messages) throws ImfClientMessageValidationException, ImfClientConnectionException {
		// A null or empty batch returns without validating or sending anything.
		if (messages == null || messages.size() == 0) {
			return ;
		}
		// Every message is validated before any is produced, so one invalid message stops the
		// whole batch unsent.
		for (String msg : messages) {
			ImfXmlMessageValidator.validate(msg);
		}

		// The whole batch is routed by the first message's receiver only.
		List<Integer> routerIndexes = getRoute(messages.get(0));  
		for (Integer index : routerIndexes) {
			inConnectorMap.get(index).produce(messages, ImfMessageType.business); 
		}
		
	}

	/**
	 * Returns the indexes of the configured sub-system routes that contain
	 * the message's receiver (without a leading "IMF_").
	 * @param message
	 * @return
	 */
	private static List<Integer>  getRoute(String message) {
		// With no Receiver element the receiver is null, nothing matches, and an empty list is
		// returned.
		List<Integer> routeIndexes = new ArrayList<Integer>(ImfConfUtil.getSubSystemRoutes().size());
		String receiver = StringUtils.substringBetween(message, "<Receiver>", "</Receiver>");
		
		// For example, a receiver of "IMF_FSS" becomes "FSS". A plain "IMF" has no underscore and
		// is kept as is.
		if (StringUtils.startsWithIgnoreCase(receiver, "IMF_")) {
			receiver = StringUtils.removeStartIgnoreCase(receiver, "IMF_");
		}

		for (int i=0; i<ImfConfUtil.getSubSystemRoutes().size(); i++) {
			// The match is a case-insensitive substring test, so "FSS" also matches a route entry
			// such as "AODB,FSS1".
			if (StringUtils.containsIgnoreCase((String) ImfConfUtil.getSubSystemRoutes().get(i), receiver)) {
				routeIndexes.add(i);
			}
		}
		return routeIndexes;
	}
	
	/**
	 * This copies the object by serializing it and reading it back. It returns null when src is
	 * null, and also when any step throws, since the exception is only logged.
	 */
	public Object deepClone(Object src) {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		Object o = null;
		try {
			if (src != null) {
				baos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(baos);
				oos.writeObject(src);
				oos.close();
				// 将流序列化成对象
				bais = new ByteArrayInputStream(baos.toByteArray());
				ois = new ObjectInputStream(bais);
				o = ois.readObject();
				ois.close();
			}

		} catch (Exception e) {
			logger.error("error when clone the object: " + src, e);
		}
		return o;
	}
}
