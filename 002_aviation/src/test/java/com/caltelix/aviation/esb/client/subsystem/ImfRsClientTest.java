/*
 * Sends two FRS responses through ImfRsClient.response. It reads the statistics that the broker
 * registered as standin keeps for the FRS producer queue. It checks that the queue's enqueue count
 * rose by exactly two.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.Arrays;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.region.DestinationStatistics;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * ImfRsClient.response delivers each message of its list to the IMF's FRS queue.
 */
public class ImfRsClientTest {
	private static StandInServer server;

	private static final String RESPONSE = "<?xml version='1.0' encoding='UTF-8'?><IMFRoot><SysInfo><MessageSequenceID>@id@</MessageSequenceID>"
			+ "<MessageType>FlightData</MessageType><ServiceType>FRS</ServiceType><OperationMode>MOD</OperationMode>"
			+ "<SendDateTime>2012-07-01T13:15:00</SendDateTime><CreateDateTime>2012-07-01T13:15:00</CreateDateTime>"
			+ "<OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime><Receiver>IMF</Receiver><Sender>AODB</Sender>"
			+ "<Owner>AODB</Owner></SysInfo><Data><PrimaryKey><FlightKey><FlightIdentity>CA1234</FlightIdentity>"
			+ "</FlightKey></PrimaryKey></Data></IMFRoot>";

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void testResponse() throws Exception {
		ImfRsClient client = ImfRsClient.getImfRsClient(ImfServiceType.FRS, new ImfMessageListener() {
			@Override
			public void handleMessage(String message) {
			}
		});
		String queue = ConnectorType.QProducer.getServiceDestination(ImfServiceType.FRS);
		// The statistics come from the broker named standin in this JVM, so the lookup depends on
		// StandInServer.start having registered a broker under that name.
		DestinationStatistics statistics = BrokerRegistry.getInstance().lookup("standin")
				.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics();
		// Comparing against the count before the sends keeps the check right if the queue already
		// has enqueues; for example, 5 before and 7 after gives the expected 2.
		long before = statistics.getEnqueues().getCount();
		client.response(Arrays.asList(RESPONSE.replace("@id@", "1"), RESPONSE.replace("@id@", "2")));
		Assert.assertEquals(2, statistics.getEnqueues().getCount() - before);
	}
}
