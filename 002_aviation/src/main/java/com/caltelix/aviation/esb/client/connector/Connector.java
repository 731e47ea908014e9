/*
 * Wraps one IBM MQ client connection for a single named destination, reached through the JMS API,
 * with subclasses supplying the destination through createDestination. Callers store settings with
 * init or the setters, then call connect or connectUntilConnected. These build the connection, a
 * non-transacted auto-acknowledge session, the destination and either a producer or a consumer,
 * then mark the connector connected. Sends strip the Priority element from the body and send
 * persistently at that priority; on a JMS failure, reproduce waits for reconnection and retries
 * once. Reads use the shared consumer, or a temporary session and consumer for a selector, and the
 * connected flag is the state shared with the exception listener that reconnects.
 */
package com.caltelix.aviation.esb.client.connector;

import com.ibm.msg.client.jms.JmsConnectionFactory;
import com.ibm.msg.client.jms.JmsFactoryFactory;
import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.heartbeat.ImfHeartbeatManager;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.message.ImfMessageType;
import com.caltelix.aviation.esb.util.EsbMessageUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Connector {

	// connection properties
	private String host = null;
	/**
	 * Defaults that init overwrites; they take effect only if connect runs without init or the
	 * matching setters.
	 */
	private int port = 1414;
	private String channel = null;
	private String qmgr = null;
	/**
	 * Sent as the factory's CCSID property; getSsid and setSsid read and write this field.
	 */
	private int ccsid = 1381;
	/**
	 * Passed to createConnection together with a null password.
	 */
	private String user = null;

	// JMS properties
	private Connection connection = null;
	private Session session = null;
	private Destination destination = null;
	/**
	 * Appears in log lines and is the key under which connect registers this connector in
	 * JmsConnectionManager.manager.
	 */
	private String destinationName = null;

	/**
	 * Checked by every send and by the wait loop in reproduce, and changed by connect, disconnect
	 * and the exception listener, which may run on a different thread than the senders, so it is
	 * atomic.
	 */
	private AtomicBoolean connected = new AtomicBoolean(false);

	/**
	 * After connect, at most one of producer and consumer is non-null, depending on the connector
	 * type.
	 */
	private MessageProducer producer = null;
	private MessageConsumer consumer = null;

	private static final Logger logger = LoggerFactory.getLogger(Connector.class);
	
	private ReconnectionListener reconnectionListener = null;
	
	ConnectorType getConnectorType() {
		return connectorType;
	}

	private void setConnectorType(ConnectorType connectorType) {
		this.connectorType = connectorType;
	}

	/**
	 * Holds the type from the latest connect call, even one that returned early because the
	 * connector was already connected.
	 */
	private ConnectorType connectorType = null;
	ReconnectionListener getReconnectionListener() {
		return reconnectionListener;
	}

	public void setReconnectionListener(
			ReconnectionListener reconnectionListener) {
		this.reconnectionListener = reconnectionListener;
	}

	/**
	 * Only stores the settings and logs them; nothing connects here, and changing the settings
	 * does not affect a connection that is already open.
	 */
	synchronized void init(String destinationName, String host, String channel,
			int port, String qmgr, int ccsid, String user) {
		this.host = host;
		this.channel = channel;
		this.port = port;
		this.qmgr = qmgr;
		this.ccsid = ccsid;
		this.user = user;
		this.destinationName = destinationName;
		logger.debug(
						"The connection initialized param is, host: {}, destination: {}, port: {}, Qmgr: {}, user: {}, ccsid: {}, channel: {}",
						this.host, destinationName, this.port, this.qmgr,
						this.user, this.ccsid, this.channel);
	}

	/**
	 * The type is stored before the early return, so calling again while connected still changes
	 * what getConnectorType reports. All failures are logged and reported as false, never thrown;
	 * a connection opened before the failure is closed.
	 */
	boolean connect(ConnectorType connectorType) {
		this.setConnectorType(connectorType);
		if (isConnected()) {
			logger.debug("the "
					+ this.destinationName
					+ "'s connection has already been created, no need to connect again.");
			return true;
		}
		try {
			// Create a connection to server
			JmsFactoryFactory ff = JmsFactoryFactory.getInstance("com.ibm.msg.client.wmq");
			JmsConnectionFactory cf = ff.createConnectionFactory();
			cf.setStringProperty("XMSC_WMQ_HOST_NAME", getHost());
			cf.setIntProperty("XMSC_WMQ_PORT", getPort());
			cf.setIntProperty("CCSID", getSsid());
			cf.setStringProperty("XMSC_WMQ_CHANNEL", getChannel());
			cf.setStringProperty("XMSC_WMQ_QUEUE_MANAGER", getQmgr());
			// client connection mode
			cf.setIntProperty("XMSC_WMQ_CONNECTION_MODE", 1);

			this.setConnection(cf.createConnection(getUser(), null));

			// The session is non-transacted with auto-acknowledge, so a received message is
			// acknowledged when receive returns and each send takes effect at once.
			this.setSession(getConnection().createSession(false,
					Session.AUTO_ACKNOWLEDGE));

			// Runs after the session exists, so a subclass can build the destination from
			// getSession(); an exception it throws is caught below and turned into false.
			this.setDestination(this.createDestination());
			// Only one of producer or consumer is created. A type that is neither leaves both
			// null, and send or receive would then fail on them.
			if (ConnectorType.isProducer(connectorType)) {
				this.setProducer(getSession().createProducer(this.getDestination()));
				logger.debug("the " + this.destinationName
						+ "'s producer created is " + getProducer());
			} else if (ConnectorType.isConsumer(connectorType)) {
				// The consumer gets the listener selector, so it only delivers messages that match
				// it.
				this.setConsumer(getSession().createConsumer(this.getDestination(),
								ImfMessageType.buildListenerSelector()));
				logger.debug("the " + this.destinationName
						+ "'s consumer created is " + getConsumer());
			}
			// 连接断了执行重新连接程序
			if (JmsConnectionManager.listenerNotRegistered()) {
				// The registration flag is cleared right after this block, so later connect calls,
				// including the reconnect inside this listener, skip it while the flag stays
				// false.
				ExceptionListener exListener = new ExceptionListener() {
					@Override
					public void onException(JMSException ex) {
						// The manager is marked down first; JmsConnectionManager.reconnect runs
						// only after this connector has reconnected.
						JmsConnectionManager.setConnected(false);
						logger.error("connection on "+Connector.this.getDestinationName()+" down, start to reconnect.");
						try {
							Connector.this.disconnect();
						} catch (ImfClientConnectionException e) {
							logger.error("disconnect error when connection broken.", e);
						}
						// Retries without a limit. A false result waits the reconnect interval
						// before the next try, while an exception, an interrupted sleep included,
						// retries at once with no wait.
						while (true) {
							logger.debug("try to reconnect " + Connector.this.getDestinationName()+ " for connection down.");
							try {
								// Uses the connectorType parameter captured from the connect call
								// that registered this listener, not the field.
								boolean reconnected = Connector.this.connect(connectorType);
								if (!reconnected) {
									Thread.sleep(EsbConfig.getReconnectIntervalMillis());
									continue;
								}
							} catch (Exception e) {
								logger.error("reconnect failed.", e);
								continue;
							}
							logger.debug("connection on " + Connector.this.getDestinationName() + " reconnect successfully.");
							JmsConnectionManager.reconnect();
							break;
						}
					}
				};
				// The listener is attached before start, so failures from the started connection
				// reach it.
				getConnection().setExceptionListener(exListener);
				JmsConnectionManager.setListenerNotRegistered(false);
			}

			// Start the connection
			getConnection().start();
			// The flag is set only after start succeeds; an exception earlier leaves it false, and
			// the catch closes the connection.
			this.setConnected(true);
			logger.debug(
							"The connection has been initialized, and the session is transacted? {}",
							session.getTransacted());
			logger.debug("=====================current connection on connecting "
					+ this.getConnection());
			// Only the first connector for a destination name is registered, so a reconnect of the
			// same connector finds its name already there and changes nothing.
			if (!JmsConnectionManager.manager.containsKey(this.destinationName)) {
				JmsConnectionManager.setConnection(this.destinationName, this);
			}
			
		} catch (Exception e) {
			logger.error("create JMS connection failed", e);
			// Only the connection is closed; the session, destination, producer and consumer
			// fields keep whatever was set before the failure.
			if (getConnection() != null) {
				try {
					getConnection().close();
				} catch (JMSException jmsex) {
					logger.error("Connection could not be closed.", jmsex);
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Called by connect once the session exists; the result becomes the destination used by
	 * producer, consumers and clear.
	 */
	abstract Destination createDestination() throws ImfClientConnectionException;

	/**
	 * Connects, retrying every getReconnectInterval() milliseconds while connect returns false.
	 * An exception, an interrupted sleep included, ends the retries and reaches the caller, and
	 * the interrupt status is kept.
	 */
	void connectUntilConnected(ConnectorType connectorType) throws ImfClientConnectionException {
		try {
			boolean connected = connect(connectorType);
			while (!connected) {
				Thread.sleep(EsbConfig.getReconnectIntervalMillis());
				connected = connect(connectorType);
			}
		} catch (Exception e) {
			logger.error("Init connector failed.", e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new ImfClientConnectionException("Init connector failed.", e);
		}
	}
	
	// the producer
	private void reproduce(String msg) throws ImfClientConnectionException {
		// A heartbeat request whose send failed is not retried and is lost.
		if(ImfHeartbeatManager.isHbRequest(msg)){
			return;
		}
		int i = 0;
		// Number of polls, as integer division. Example: resend timeout 30 and send interval 5
		// give 6 polls, each sleeping 5 × 1000 = 5000 ms, so both values are in seconds. A send
		// interval of 0 throws ArithmeticException.
		int count = EsbConfig.getResendTimeout() / EsbConfig.getSendInterval();
		// If the connector is already connected, the loop is skipped and the message is resent at
		// once.
		while (!isConnected()) {
			if (i >= count) {
				break;
			}
			
			try {
				i++;
				Thread.sleep((EsbConfig.getSendInterval()) * 1000);
				logger.debug("====================================wait for restarting producing messages for "+i+" times=================================");
			} catch (InterruptedException e) {
				logger.error("reproduce message in a interval failed.", e);
			}
		}
		// After the wait, a second send failure reaches the caller.
		if (isConnected()) {
			try {
				TextMessage message = this.createTextMessage(msg);
				producer.send(message, DeliveryMode.PERSISTENT,
						this.getPriority(msg), EsbConfig.getMessageTimeToLive());
				logger.debug("=====================current connection on reproducing message "
						+ this.getConnection());
				logger.debug("============================restart producing messages success========================================");
			} catch (JMSException e) {
				logger.error(" reproduce message failed.", e);
				throw new ImfClientConnectionException(" reproduce message failed.", e);
			}
		} else {
			// The loop exits while disconnected only after i has reached count, so this branch
			// always throws.
			if (i >= count) {
				throw new ImfClientConnectionException("failed to reproduce message in defined time.");
			}
		}
	}

	/**
	 * Closes the producer, then the session, then the connection, logging each failure and going
	 * on. The consumer is closed only through its session. The fields keep the closed objects, and
	 * connected is cleared even when closing failed.
	 */
	public void disconnect() throws ImfClientConnectionException {
		logger.debug("The connection starts to disconnect.");
		if (producer != null) {
			try {
				producer.close();
			} catch (JMSException e) {
				logger.error("Close resources failed.", e);
			}
		}
		
		if (this.session != null) {
			try {
				this.session.close();
			} catch (JMSException jmsex) {
				logger.error("Session could not be closed.", jmsex);
			}
		}
		if (this.connection != null) {
			try {
				this.connection.stop();
				this.connection.close();
			} catch (JMSException jmsex) {
				logger.error("Connection could not be closed.", jmsex);
			}
		}
		this.connected.set(false);
		logger.debug("The connection finishes disconnection.");
	}

	public void send(String msg) throws ImfClientConnectionException {
		this.sendWithProperty(msg, null, null, false);
	}

	public void send(String msg, ImfMessageType messageType)
			throws ImfClientConnectionException {
		// messageType must be non-null, since name() is called on it; the property key is msgType.
		sendWithProperty(msg, "msgType", messageType.name(), false);
	}

	public void send(String msg, ImfMessageType messageType, boolean isManual)
			throws ImfClientConnectionException {
		sendWithProperty(msg, "msgType", messageType.name(), isManual);
	}

	/**
	 * Returns silently when disconnected or when msg is null or empty, so such a message is
	 * dropped, not queued or reported.
	 */
	public void sendWithProperty(String msg, String key, String value, boolean isManual)
			throws ImfClientConnectionException {
		if (!isConnected()) {
			logger.error("the connection is broken, so return directly.");
			return;
		} else {
			logger.debug("========================start producing messages===========================");
			TextMessage message;
			if (StringUtils.isEmpty(msg)) {
				logger.error("sending messages failed, for the message is empty");
				return;
			}
			logger.info("message sending to {}:{}:{} is:\n {}", this.getHost(),
					this.getQmgr(), this.getDestinationName(),
					CharSetUtils.delete(msg, "\r\n"));
			try {
				message = createTextMessage(msg);
				if (StringUtils.isNotEmpty(key)
						&& StringUtils.isNotEmpty(value)) {
					logger.debug(
									"=====================the message property key is========================{}",
									key);
					logger.debug(
									"=====================the message property value is========================{}",
									value);
					message.setStringProperty(key, value);
					// The manual flag is added only inside this branch, so it needs a key and
					// value as well.
					if(isManual){
						message.setStringProperty("manual", "true");
					}
				}
				// A heartbeat request lives one heartbeat interval; send sets the expiration from it.
				long timeToLive = EsbConfig.getMessageTimeToLive();
				if(ImfHeartbeatManager.isHbRequest(msg)){
					// Converts seconds to milliseconds. Example: a heartbeat interval of 30 gives
					// a time to live of 30000 ms.
					timeToLive = EsbConfig.getHeartbeatInterval()*1000L;
				}
				logger.debug("the producer sending message is " + producer);
				producer.send(message, DeliveryMode.PERSISTENT,
						this.getPriority(msg), timeToLive);
				logger.info("=====================current destioation on sending message "
								+ this.getQmgr()
								+ ":"
								+ this.getDestinationName());
				logger.debug("=====================producing messages finished========================");
			} catch (JMSException e) {
				logger.error("sending messages failed.", e);
				// A failure from createTextMessage or send hands the message to reproduce, whose
				// ImfClientConnectionException then reaches the caller.
				reproduce(msg);
			}
		}
	}
	
	/**
	 * Sends each message separately. If reproduce throws for one message, the rest of the list is
	 * not sent. Unlike sendWithProperty, empty strings are not skipped, and heartbeat requests
	 * keep the normal time to live.
	 */
	public void sendBatch(List<String> msgs, ImfMessageType messageType)
			throws ImfClientConnectionException {
		if (!isConnected()) {
			logger.error("the connection is broken, so return directly.");
			return;
		} else {
			logger.debug("========================start producing messages===========================");
			TextMessage message;
			if (msgs == null || msgs.size() == 0) {
				return;
			}
			for (String msg : msgs) {
				logger.info("The sending message is:\n "
						+ CharSetUtils.delete(msg, "\r\n"));
				try {
					message = createTextMessage(msg);
					// A null messageType, as passed by sendBatch(msgs), sends the messages without
					// the msgType property.
					if (messageType != null) {
						message.setStringProperty("msgType",
								messageType.name());
					}
					producer.send(message, DeliveryMode.PERSISTENT,
							this.getPriority(msg), EsbConfig.getMessageTimeToLive());
					logger.debug("=====================producing messages finished========================");
				} catch (JMSException e) {
					logger.error("sending messages failed.", e);
					reproduce(msg);
				}
			}
		}
	}

	public void sendBatch(List<String> msgs) throws ImfClientConnectionException {
		sendBatch(msgs, null);
	}

	// the consumer
	public String receive() {
		// Waits the configured receive timeout on the shared consumer.
		return this.receive(EsbConfig.getReceiveTimeoutMillis());
	}

	/**
	 * Returns null when nothing arrives within the timeout and an empty string on any failure. A
	 * connector that has no consumer, such as a producer, also gets an empty string, because the
	 * null consumer throws inside the try.
	 */
	public String receive(long timeout) {
		String message = null;
		try {
			Message msg = consumer.receive(timeout);
			if (msg != null) {
				message = EsbMessageUtil.convertMessageToString(msg);
				logger.info("The received message is:\n " + message);
			}
		} catch (Exception e) {
			logger.error("message consume failed.", e);
			return "";
		}
		return message;
	}

	public void clear() throws ImfClientConnectionException {
		MessageConsumer _consumer = null;
		try {
			// The temporary consumer has no selector and runs on the shared session, so it drains
			// every message on the destination, not only those the listener selector matches.
			_consumer = session.createConsumer(destination);
			Message msg;
			// Stops at the first receive that waits the full timeout without a message. With
			// auto-acknowledge, each drained message is consumed and discarded.
			while ((msg = _consumer.receive(EsbConfig.getReceiveTimeoutMillis())) != null) {
				continue;
			}
		} catch (JMSException jmsex) {
			logger.error("message consume failed.", jmsex);
		} finally {
			try {
				if (_consumer != null) {
					_consumer.close();
				}
			} catch (JMSException e) {
				logger.error("message consume failed.", e);
			}
		}
	}

	/**
	 * Uses a fresh session and consumer for each call, closed in finally, so the selector leaves
	 * the shared consumer untouched. Returns null on timeout and on any failure, unlike
	 * receive(long).
	 */
	public String receive(String selector) {
		String message = null;
		Session _session = null;
		MessageConsumer consumerWithSelector = null;
		try {
			_session = this.connection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);
			consumerWithSelector = _session.createConsumer(destination,
					selector);
			Message msg = consumerWithSelector.receive(EsbConfig.getReceiveTimeoutMillis());
			if (msg != null) {
				message = EsbMessageUtil.convertMessageToString(msg);
			}
			logger.info("The received message is:\n "
					+ CharSetUtils.delete(message, "\r\n"));
		} catch (Exception jmsex) {
			logger.error("message consume failed.", jmsex);
		} finally {
			try {
				if (consumerWithSelector != null) {
					consumerWithSelector.close();
				}
				if (_session != null) {
					_session.close();
				}
			} catch (JMSException e) {
				logger.error("consumer with selector close failed.", e);
			}
		}
		return message;
	}

	/**
	 * Receives the reply of the given message type, e.g. "heartbeat", by the type's selector.
	 */
	public String receiveMessage(String msgTypeName) {
		// An unknown name makes valueOf throw IllegalArgumentException, which is not caught here.
		return receive(ImfMessageType.valueOf(msgTypeName).getValue());
	}

	public void startListener(ImfMessageListener listener) {
		try {
			// A connector without a consumer throws NullPointerException here; a JMSException is
			// only logged.
			consumer.setMessageListener(listener);
		} catch (JMSException jmsex) {
			logger.error("message consume failed.", jmsex);
		}
	}

	public void listen(MessageListener listener)
			throws ImfClientConnectionException {
		try {
			// Same as startListener, except that a JMSException is rethrown as
			// ImfClientConnectionException.
			consumer.setMessageListener(listener);
		} catch (JMSException jmsex) {
			logger.error("message consume failed.", jmsex);
			throw new ImfClientConnectionException(
					"message consume failed.", jmsex);
		}
	}
	public void listen(ImfMessageListener listener, String selector)
			throws ImfClientConnectionException {
		try {
			// Replaces the consumer field with a new consumer for this selector; the previous
			// consumer is not closed here and stays open with its session. A later restartConsumer
			// rebuilds the consumer with the listener selector instead of this one.
			consumer = session.createConsumer(destination, selector);
			consumer.setMessageListener(listener);
		} catch (JMSException jmsex) {
			logger.error("message consume failed.", jmsex);
			throw new ImfClientConnectionException("message consume failed.", jmsex);
		}
	}
	
	/**
	 * Only the listener is removed, so receive can read from the consumer until restartConsumer
	 * recreates it.
	 */
	public boolean stopConsumer(){
		logger.debug("starts to destroy message listener.");
		try{
			if(this.consumer != null){
				this.consumer.setMessageListener(null);
			}
			return true;
		}catch (JMSException e) {
			logger.error("destroy listener failed.", e);
			logger.debug("finished destroying message listener.");
			return false;
		}
	}
	
	/**
	 * The new consumer has no message listener until startListener(listener) is called again. Nothing
	 * happens if no consumer exists.
	 */
	public boolean restartConsumer(){
		logger.debug("starts to reinitialize message listener.");
		try{
			if(this.consumer != null){
				this.consumer.close();
				this.setConsumer(this.session.createConsumer(this.destination, ImfMessageType.buildListenerSelector()));
			}
			return true;
		}catch (JMSException e) {
			logger.error("reinitialize listener failed.", e);
			logger.debug("finished reinitialize message listener.");
			return false;
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getQmgr() {
		return qmgr;
	}

	public void setQmgr(String qmgr) {
		this.qmgr = qmgr;
	}

	/**
	 * Reads the ccsid field that connect sends as the CCSID property.
	 */
	public int getSsid() {
		return ccsid;
	}

	public void setSsid(int ssid) {
		this.ccsid = ssid;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Reports the flag only; it is not a live check of the broker connection.
	 */
	public boolean isConnected() {
		return connected.get();
	}

	public void setConnected(boolean connected) {
		this.connected.set(connected);
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Session getSession() throws JMSException {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public MessageConsumer getConsumer() {
		return consumer;
	}

	public void setConsumer(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	public MessageProducer getProducer() {
		return producer;
	}

	public void setProducer(MessageProducer producer) {
		this.producer = producer;
	}

	public Destination getDestination() {
		return destination;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * create text message for sending messages
	 * 
	 * <pre>
	 * the priority element is removed from the message body,
	 * the priority itself is passed separately when the message is sent
	 * </pre>
	 */
	private TextMessage createTextMessage(String msg) throws JMSException {
		// Only the first Priority element's value is read, but every identical element is removed
		// from the body. Example: "<A><Priority>7</Priority>\r\n</A>" gives the body "<A></A>" and
		// priority 7. With no tag, substringBetween returns null, the text searched for becomes
		// "<Priority>null</Priority>", and only CR and LF are removed.
		// get priority from the message
		String priorityStr = StringUtils.substringBetween(msg, "<Priority>",
				"</Priority>");
		String priority = "<Priority>" + priorityStr + "</Priority>";
		String msgRemovePriority = StringUtils.remove(msg, priority);
		msgRemovePriority = CharSetUtils.delete(msgRemovePriority, "\r\n");

		// Needs the session created by connect; before that the session is null.
		return this.getSession().createTextMessage(msgRemovePriority);
	}

	// get priority from message and convert string to int
	private int getPriority(String msg) {
		String priorityStr = StringUtils.substringBetween(msg, "<Priority>",
				"</Priority>");
		// The default is 4 when no tag is present or the tag is empty. A non-numeric value throws
		// NumberFormatException out of send, which is not caught as a JMSException.
		int priorityInt = 4;
		if (StringUtils.isEmpty(priorityStr)) {
			return 4;
		} else {
			// Example: "<Priority>7</Priority>" gives 7, which is passed unchanged to
			// producer.send. A value with spaces, such as " 7", also throws NumberFormatException.
			priorityInt = Integer.parseInt(priorityStr);
		}
		return priorityInt;
	}
}
