/*
 * Runs by hand: builds a JmsTopicConnector and sends one text message through its produce method.
 */
package com.caltelix.aviation.imf.jms;

import com.caltelix.aviation.imf.client.connector.JmsConnectorType;
import com.caltelix.aviation.imf.client.connector.JmsTopicConnector;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;

public class JMSUtilTest {

	public static void main(String[] args) throws ImfClientConnectionException{
		// main declares ImfClientConnectionException without catching it, so any such failure ends
		// the run.
		JmsTopicConnector connector = new JmsTopicConnector("FSS1", JmsConnectorType.QConsumer);
		connector.produce("test from jdoe7");
	}
}
