package com.caltelix.aviation.imf.client.connector;

import com.caltelix.aviation.imf.client.commons.ImfConfUtil;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic-based connector. It differs from JmsP2pConnector only in creating a topic destination from
 * the session.
 */
public class JmsTopicConnector extends JmsConnector {

	private static final Logger logger = LoggerFactory
			.getLogger(JmsTopicConnector.class);

	public JmsTopicConnector(String destinationName,
			JmsConnectorType connectorType)
			throws ImfClientConnectionException {
		super.init(destinationName, ImfConfUtil.getHost(),
				ImfConfUtil.getChannel(), ImfConfUtil.getPort(),
				ImfConfUtil.getQMgr(), ImfConfUtil.getSSID(),
				ImfConfUtil.getUser());

		// The loop retries every getReconnectInterval() milliseconds while connect returns false.
		// Any exception ends it and is only logged, so the object can exist unconnected.
		try {
			boolean connected = this.connect(connectorType);
			while (!connected) {
				Thread.sleep(ImfConfUtil.getReconnectInterval());
				connected = this.connect(connectorType);
			}
		} catch (Exception e) {
			logger.error("Init connector failed.", e);
		}
	}

	public JmsTopicConnector(String destinationName,
			JmsConnectorType connectorType, String host, String channel,
			int port, String qmgr, int ccsid, String user)
			throws ImfClientConnectionException {
		super.init(destinationName, host, channel, port, qmgr, ccsid, user);

		try {
			boolean connected = connect(connectorType);
			while (!connected) {
				Thread.sleep(ImfConfUtil.getReconnectInterval());
				connected = connect(connectorType);
			}
		} catch (Exception e) {
			logger.error("Init connector failed.", e);
		}
	}
	//由session创建订阅的主题目的地
	@Override
	Destination createDestination() throws ImfClientConnectionException {
		try {
			// A JMSException is logged and rethrown wrapped in ImfClientConnectionException.
			return this.getSession().createTopic(this.getDestinationName());

		} catch (JMSException e) {
			logger.error("failed to create destination from session.", e);
			throw new ImfClientConnectionException(e);
		}
	}
}
