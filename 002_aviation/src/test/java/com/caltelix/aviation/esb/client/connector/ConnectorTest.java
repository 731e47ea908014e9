package com.caltelix.aviation.esb.client.connector;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * A queue and a topic connector each carry a message from producer to consumer, on the OUT
 * destination named from the settings, with host and port from the ESB config service.
 */
public class ConnectorTest {
	private static StandInServer server;

	private static final String MSG = "<?xml version='1.0' encoding='UTF-8'?><IMFRoot><SysInfo><MessageSequenceID>1</MessageSequenceID></SysInfo></IMFRoot>";

	@BeforeClass
	public static void setUp() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void testQueue() throws Exception {
		String name = ConnectorType.QConsumer.getServiceDestination(ImfServiceType.FSS1);
		Assert.assertEquals("OUT.FSS1." + EsbConfig.getSenderCode(), name);
		QueueConnector producer = new QueueConnector(name, ConnectorType.QProducer);
		QueueConnector consumer = new QueueConnector(name, ConnectorType.QConsumer);
		producer.send(MSG);
		Assert.assertEquals(MSG, consumer.receive());
		producer.disconnect();
		consumer.disconnect();
	}

	@Test
	public void testTopic() throws Exception {
		String name = ConnectorType.topicConsumer.getServiceDestination(ImfServiceType.FSS1);
		ImfConnector consumer = new ImfConnector(name, ConnectorType.topicConsumer);
		ImfConnector producer = new ImfConnector(name, ConnectorType.topicProducer);
		producer.send(MSG);
		Assert.assertEquals(MSG, consumer.receive());
		producer.disconnect();
		consumer.disconnect();
	}

	/** Interrupted while it waits to retry a refused connection, the constructor fails and keeps the interrupt. */
	@Test(timeout = 10000)
	public void testInterruptedConnect() throws Exception {
		Thread.currentThread().interrupt();
		try {
			new QueueConnector("IN.TEST", ConnectorType.QProducer, server.getSetting("host"), "CH", 1, "QM", 1381, null);
			Assert.fail("an unconnected connector was built");
		} catch (ImfClientConnectionException e) {
			Assert.assertTrue(Thread.interrupted());
		}
	}
}
