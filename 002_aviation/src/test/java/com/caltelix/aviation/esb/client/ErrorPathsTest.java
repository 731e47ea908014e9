/*
 * Checks that the AODB adapter, ImfRsClient and ImfUsClient throw the expected exceptions.
 * NAME_ASCENDING runs updateWithoutReply, which stops the StandInServer and nulls the field,
 * before withoutBusAdapterSendFails, which needs no server running. stopServer then skips the
 * null.
 */
package com.caltelix.aviation.esb.client;

import com.caltelix.aviation.esb.client.aodb.ImfAodbAdapterFactory;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfServerUnknowException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;
import com.caltelix.aviation.esb.client.subsystem.ImfRsClient;
import com.caltelix.aviation.esb.client.subsystem.ImfUsClient;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer;

/**
 * The refusals of the AODB adapter, the FRS and the xUS clients. updateWithoutReply stops the
 * stand-in for the tests after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ErrorPathsTest {
	private static StandInServer server;

	/**
	 * UPDATE is a FUS MOD message for flight CA1234 on 2012-07-01; updateWithoutReply sends it as
	 * an update and withoutBusAdapterSendFails sends it through an adapter.
	 */
	private static final String UPDATE = "<?xml version='1.0' encoding='UTF-8'?><IMFRoot><SysInfo><MessageSequenceID>7</MessageSequenceID>"
			+ "<MessageType>FlightData</MessageType><ServiceType>FUS</ServiceType><OperationMode>MOD</OperationMode>"
			+ "<SendDateTime>2012-07-01T13:15:00</SendDateTime><CreateDateTime>2012-07-01T13:15:00</CreateDateTime>"
			+ "<OriginalDateTime>2012-07-01T13:14:00</OriginalDateTime><Receiver>IMF</Receiver><Sender>AODB</Sender>"
			+ "<Owner>AODB</Owner></SysInfo><Data><PrimaryKey><FlightKey><FlightScheduledDate>2012-07-01</FlightScheduledDate>"
			+ "<FlightIdentity>CA1234</FlightIdentity><FlightDirection>Departure</FlightDirection></FlightKey></PrimaryKey>"
			+ "</Data></IMFRoot>";

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// server is null once updateWithoutReply has run, so teardown only stops a server that is
		// still held.
		if (server != null) {
			server.stop();
		}
	}

	/** FRS is not in the tests' AVAILABLE_SERVICE. */
	@Test(expected = ImfClientInvalidServiceTypeException.class)
	public void adapterRefusesUnavailableService() throws Exception {
		ImfAodbAdapterFactory.getAdapter(ImfServiceType.FRS, null);
	}

	@Test(expected = ImfClientMessageValidationException.class)
	public void responseRefusesInvalidMessage() throws Exception {
		// The listener ignores everything; only the check that response makes before sending is
		// under test.
		ImfRsClient client = ImfRsClient.getImfRsClient(ImfServiceType.FRS, new ImfMessageListener() {
			@Override
			public void handleMessage(String message) {
			}
		});
		// The only message has an empty SysInfo, which response is expected to refuse with a
		// validation exception.
		client.response(Arrays.asList("<IMFRoot><SysInfo/></IMFRoot>"));
	}

	/** With the IMF gone, no reply comes within the retries. */
	@Test(expected = ImfServerUnknowException.class)
	public void updateWithoutReply() throws Exception {
		// The client is fetched while the server still runs, so only the update call meets the
		// stopped server.
		ImfUsClient client = ImfUsClient.getImfUsClient(ImfServiceType.FUS);
		server.stop();
		server = null;
		// The 500 ms pause lets the shutdown take effect before update is called.
		Thread.sleep(500);
		client.update(UPDATE);
	}

	/** With the bus gone, a new adapter has no connector yet, and its send says so. */
	@Test(expected = ImfClientConnectionException.class)
	public void withoutBusAdapterSendFails() throws Exception {
		// By name order this runs after updateWithoutReply, when no server is running for the new
		// adapter to reach.
		ImfAodbAdapterFactory.getAdapter(ImfServiceType.FSS1, null).send(UPDATE);
	}
}
