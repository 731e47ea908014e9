/*
 * Sends one test string through an ImfConnector built for "FSS1" as a topic producer, then
 * disconnects it.
 */
package com.caltelix.aviation.esb.jms;

import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.ImfConnector;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;

public class JMSUtilTest {
	
	public static void main(String[] args) throws ImfClientConnectionException {
		ImfConnector connector =  new ImfConnector("FSS1", ConnectorType.topicProducer);  
		connector.send("test from user2");
		// Not reached if send throws, because no finally block surrounds these calls.
		connector.disconnect();
		
	}
}
