/*
 * Connects a JMS topic connector to the destination named by destinationName. Connection settings
 * come either from EsbConfig or from the caller's arguments, and each constructor calls
 * connectUntilConnected before it returns. The third constructor also keeps a message listener and
 * attaches it again through listen after each reconnection. createDestination overrides
 * Connector's version so that the destination is a topic made on the current session.
 */
package com.caltelix.aviation.esb.client.connector;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic-based connector. It differs from QueueConnector only in creating a topic destination from
 * the session.
 */
public class ImfConnector extends Connector {

	private static final Logger logger = LoggerFactory
			.getLogger(ImfConnector.class);

	public ImfConnector(String destinationName,
			ConnectorType connectorType)
			throws ImfClientConnectionException {
		// Only this constructor reads the settings from EsbConfig; the other two take the same
		// values as arguments.
		super.init(destinationName, EsbConfig.getHost(),
				EsbConfig.getChannel(), EsbConfig.getPort(),
				EsbConfig.getQueueManager(), EsbConfig.getSsid(),
				EsbConfig.getUser());

		connectUntilConnected(connectorType);
	}

	public ImfConnector(String destinationName,
			ConnectorType connectorType, String host, String channel,
			int port, String qmgr, int ccsid, String user)
			throws ImfClientConnectionException {
		super.init(destinationName, host, channel, port, qmgr, ccsid, user);

		connectUntilConnected(connectorType);
	}
	/**
	 * The listener is not started here (the caller calls listen); it is kept so that it is attached
	 * again after the connection has been re-established.
	 */
	public ImfConnector(String destinationName,
			ConnectorType connectorType, String host, String channel,
			int port, String qmgr, int ccsid, String user, final ImfMessageListener listener)
			throws ImfClientConnectionException {
		// The delegated constructor connects first, so if connecting throws, no reconnection
		// listener is ever registered.
		this(destinationName, connectorType, host, channel, port, qmgr, ccsid, user);
		setReconnectionListener(new ReconnectionListener() {
			@Override
			public void onReconnection() {
				try {
					// A failure here is only logged and not rethrown, so the listener is not
					// attached and the caller is not told.
					listen(listener);
				} catch (ImfClientConnectionException e) {
					logger.error("attach listener after reconnection failed.", e);
				}
			}
		});
	}

	//由session创建订阅的主题目的地
	@Override
	Destination createDestination() throws ImfClientConnectionException {
		try {
			// With a topic, every subscriber receives its own copy of each message, while with a
			// queue each message goes to a single consumer.
			return this.getSession().createTopic(this.getDestinationName());

		} catch (JMSException e) {
			logger.error("failed to create destination from session.", e);
			// The JMSException is logged and then wrapped, so callers deal only with
			// ImfClientConnectionException.
			throw new ImfClientConnectionException(e);
		}
	}
}
