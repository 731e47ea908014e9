/*
 * Wraps one IMF service as a pair of queue connectors. Sends go out through a producer connector
 * once ImfMessageValidator accepts each message, and replies come back through a consumer
 * connector, either pulled with receive or pushed to the ImfMessageListener. When the service type
 * is listed in EsbConfig's heartbeat services, the constructor also builds an ImfHeartbeatManager
 * that is handed both connectors, a bounded status queue it shares with the listener, and the
 * ConnectionStatus object that connectionStatus reports. The consumerStopped flag links
 * destroyListener to restartListener, which also runs when the consumer connector reconnects.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.QueueConnector;
import com.caltelix.aviation.esb.client.connector.ReconnectionListener;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.heartbeat.ConnectionStatus;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.heartbeat.ImfHeartbeatManager;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.client.message.ImfMessageValidator;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ImfMessageChannel.
 *
 */

public class ImfClientImpl implements ImfMessageChannel {

	/**
	 * inConnector produces onto the destination ConnectorType.QProducer resolves for the service
	 * type, and outConnector consumes from the one ConnectorType.QConsumer resolves; both are also
	 * handed to the heartbeat manager at construction.
	 */
	private QueueConnector inConnector = null; 
	private QueueConnector outConnector = null;
	private ImfServiceType serviceType = null;
	private ImfMessageListener listener = null;
	private ImfHeartbeatManager hbManager = null;
	/**
	 * Created only when heartbeat is enabled; the listener and the heartbeat manager hold the same
	 * queue, and its capacity of 10 bounds how many statuses can wait in it.
	 */
	private BlockingQueue<HeartbeatStatus> timeoutWatcher = null;
	/**
	 * The same object is passed to every hbManager.heartbeat call, so connectionStatus reports
	 * whatever status this shared object holds, including what setConnectionStatus or tryHeartbeat
	 * stored last.
	 */
	private volatile ConnectionStatus connectionStatus = null;

	private static final Logger logger = LoggerFactory.getLogger(ImfClientImpl.class);
	/**
	 * True after destroyListener and false after a successful restartListener; it tells
	 * restartListener whether the consumer must be restarted before a listener is attached.
	 */
	private AtomicBoolean consumerStopped = new AtomicBoolean(false);

	/**
	 * Attached only to the consumer connector; on reconnection it re-attaches the listener and
	 * logs any failure instead of letting it escape the callback.
	 */
	private ReconnectionListener reconnectionListener = new ReconnectionListener() {
		@Override
		public void onReconnection() {
			logger.debug("begin to restart listener.");
			try {
				restartListener();
			} catch (Exception e) {
				logger.error("restart listener failed.", e);
			}
		}
	};
	
	static {
		// Sets the IBM MQ JMS client's status-log property to OFF once, when the class loads,
		// before any connector of this class is built.
		System.setProperty("com.ibm.msg.client.commonservices.log.status", "OFF");
	}
	
	ImfClientImpl(ImfServiceType serviceType, ImfMessageListener listener) throws ImfClientConnectionException {
		String inQName = ConnectorType.QProducer.getServiceDestination(serviceType);
		inConnector = new QueueConnector(inQName, ConnectorType.QProducer);
		String outQName = ConnectorType.QConsumer.getServiceDestination(serviceType);
		
		outConnector = new QueueConnector(outQName, ConnectorType.QConsumer);
		outConnector.setReconnectionListener(reconnectionListener);
		
		connectionStatus = new ConnectionStatus();
		this.serviceType = serviceType;
		
		this.listener = listener;
		// Heartbeat is on only when the enum name of the service type is in the configured list;
		// otherwise hbManager and timeoutWatcher stay null, the heartbeat methods return without
		// effect, tryHeartbeat returns null and hbRunning returns false.
		boolean enableHeartbeat = EsbConfig.getServicesWithHeartbeat().contains(serviceType.name());
		if (enableHeartbeat) {
			timeoutWatcher = new ArrayBlockingQueue<>(10); 
			listener.setWatcher(timeoutWatcher);
			// Timestamp saving stays off until restartListener turns it on while attaching a
			// listener.
			listener.setSaveTimestamp(false);
			hbManager = new ImfHeartbeatManager(inConnector, outConnector, timeoutWatcher, serviceType);
			hbManager.heartbeat(connectionStatus);
		}
		// The xUS types start listening during construction, for their update replies. Other
		// service types must call receiveWithListener or startListenerForSubscribe.
		if(ImfServiceType.isUsSeries(serviceType)){
			receiveWithListener();
		}
	}
	
	@Override
	public String connectionStatus() {
		return connectionStatus.getStatus();
	}
	
	/**
	 * Stores the enum's name, the same form tryHeartbeat stores, so HeartbeatStatus.online makes
	 * connectionStatus return "online".
	 */
	public void setConnectionStatus(HeartbeatStatus status) {
		connectionStatus.setStatus(status.name());
	}
	
	@Override
	public void send(String message) throws ImfClientConnectionException,
			ImfClientMessageValidationException {
		// Validation runs first, so an invalid message throws ImfClientMessageValidationException
		// and nothing reaches the connector.
		ImfMessageValidator.validate(message);
		inConnector.send(message);
	}
	
	@Override
	public void send(String message, ImfMessageType msgType) throws ImfClientConnectionException,
			ImfClientMessageValidationException {
		ImfMessageValidator.validate(message);
		inConnector.send(message, msgType, false);
	}

	/**
	 * Differs from send(message, msgType) only in passing true as the connector's third argument.
	 */
	public void sendManual(String message, ImfMessageType msgType) throws ImfClientConnectionException,
			ImfClientMessageValidationException {
		ImfMessageValidator.validate(message);
		inConnector.send(message, msgType, true);
	}
	
	/**
	 * get heart beat running status
	 */
	public boolean hbRunning(){
		if(hbManager == null)
			return false;
		return hbManager.isRunning();
	}
	
	@Override
	public void sendBatch(List<String> messages) throws ImfClientConnectionException,
			ImfClientMessageValidationException {
		// A null or empty list returns without touching the connector.
		if (messages == null || messages.size() == 0) {
			return;
		}
		// Every message is validated before any is sent, so one invalid entry stops the whole
		// batch.
		for (String msg : messages) {
			ImfMessageValidator.validate(msg);
		}
		// Batches always go out with the business message type.
		inConnector.sendBatch(messages, ImfMessageType.business);
	}
	
	@Override
	public String receive() throws ImfClientConnectionException {
		String message = getOutConnector().receive();
		// The connector returns "" when the receive fails, and null on a timeout.
		if ("".equals(message)) {
			throw new ImfClientConnectionException("message consume failed.");
		}
		return message;
	}
	
	@Override
	public String receive(long timeout) {
		// Unlike receive(), the timed and selector variants return the connector's result as it
		// is, without turning an empty string into an exception.
		return getOutConnector().receive(timeout);
	}
	
	@Override
	public String receive(String selector) {
		return getOutConnector().receive(selector);
	}
	
	@Override
	public void receiveWithListener() throws ImfClientConnectionException {
		restartListener();
	}

	public void clear() throws ImfClientConnectionException {
		getOutConnector().clear();
	}
	
	@Override
	public void heartbeat() {
		if (hbManager != null) {
			hbManager.heartbeat(connectionStatus);
		}
	}
	
	@Override
	public HeartbeatStatus tryHeartbeat() throws ImfClientConnectionException {
		// Stays null when heartbeat is disabled, so callers then get null rather than a status.
		HeartbeatStatus status = null;
		if (hbManager != null) {
			logger.debug("start to generate try heartbeat message.");
			status = hbManager.tryHeartbeat();
			connectionStatus.setStatus(status.name());
		} 
		
		return status;
	}
	
	public void startListenerForSubscribe() throws ImfClientConnectionException{
		receiveWithListener();
	}
    
	public void destroyListener (){
		outConnector.stopConsumer();
		consumerStopped.set(true);
	}
	
	public boolean listenerDestroyed (){
		return consumerStopped.get();
	}

	/**
	 * Reached from receiveWithListener, startListenerForSubscribe and the reconnection callback.
	 * When destroyListener has stopped the consumer, the consumer is restarted before the listener
	 * is attached. The flag is cleared only after startListener returns, so if that throws, the
	 * next call repeats the consumer restart as well.
	 */
	public void restartListener() throws ImfClientConnectionException{
		if(consumerStopped.get()){
			logger.debug("restart consumer if consumer has been stopped.");
			getOutConnector().restartConsumer();
		}
		logger.debug("begin to restart listener.");
		// Turns timestamp saving back on, which the constructor switched off when heartbeat is
		// enabled.
		listener.setSaveTimestamp(true);
		getOutConnector().startListener(listener);
		consumerStopped.set(false);
	}
	
	QueueConnector getInConnector() {
		return inConnector;
	}

	/**
	 * The setters replace only this object's fields; the heartbeat manager keeps the connectors it
	 * was built with.
	 */
	public void setInConnector(QueueConnector inConnector) {
		this.inConnector = inConnector;
	}

	QueueConnector getOutConnector() {
		return outConnector;
	}

	public void setOutConnector(QueueConnector outConnector) {
		this.outConnector = outConnector;
	}

	ImfServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ImfServiceType serviceType) {
		this.serviceType = serviceType;
	}

	ImfMessageListener getListener() {
		return listener;
	}

	public void setListener(ImfMessageListener listener) {
		this.listener = listener;
	}

	ImfHeartbeatManager getHbManager() {
		return hbManager;
	}

	public void sethBManager(ImfHeartbeatManager hBManager) {
		this.hbManager = hBManager;
	}
	
	public void stopHeartBeat(){
		if(null != hbManager){
			hbManager.stopTimer();
		}
	}
	
	/**Restarts the heartbeat with a new scheduler; if flag is set, heartbeats need a response.
	 * */
	public void startHeartBeat(boolean flag){
		if(null != hbManager){
			// Installs a new executor with ten core threads before each restart, then starts
			// heartbeating with or without the response flag.
			hbManager.setScheduledThreadPoolExecutor(new ScheduledThreadPoolExecutor(10, new ThreadPoolExecutor.DiscardOldestPolicy()));
			if(flag)
				hbManager.heartbeat(connectionStatus,true);
			else
				hbManager.heartbeat(connectionStatus);
		}
	}
	
	/**
	 * Same call as startHeartBeat(nRep) makes, but it keeps the current scheduler.
	 */
	public void heartbeat(boolean nRep){
		if (hbManager != null) {
			hbManager.heartbeat(connectionStatus, nRep);
		}
	}
}
