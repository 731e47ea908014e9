/*
 * Checks that a queue-producer JmsP2pConnector, opened before each test and disconnected after it,
 * builds a destination whose string form is the queue URI for its name.
 */
package com.caltelix.aviation.imf.client.connector;

import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;

import javax.jms.Destination;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JmsP2pConnectorTest {

	JmsP2pConnector jpc = null;

	@Before
	public void setUp() throws Exception {
		jpc = new JmsP2pConnector("IN.TEST.ORMS", JmsConnectorType.QProducer);
	}

	@After
	public void tearDown() throws Exception {
		jpc.disconnect();
	}

	@Test
	public void testCreateDestination() throws ImfClientConnectionException {
		Destination dn = jpc.createDestination();
		Assert.assertEquals("queue:///IN.TEST.ORMS", dn.toString());

	}

}
