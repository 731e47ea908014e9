/*
 * Checks that an SSS2 client got from ImfSssClient.getImfSsClient delivers its messages to a
 * listener, talking to a server started once before the tests and stopped after them. The listener
 * records each message it gets in a static list. The test reads that list to check how many
 * messages arrived and in what order.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class ImfSssClientTest {

	static StandInServer server = null;
	/**
	 * Shared by the class and never cleared, so the asserted count assumes testRequest is the only
	 * test adding to it.
	 */
	static List<String> handled = new ArrayList<String>();

	static ImfMessageListener listener = new ImfMessageListener() {
		@Override
		public void handleMessage(String msg) {
			System.out.println(msg);
			handled.add(msg);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test, so requests have a server to reach.
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}
	
	/**
	 * Each request hands the listener the two stored SSS2 messages and the End.
	 */
	@Test
	public void testRequest() throws ImfClientConnectionException, ImfClientInvalidServiceTypeException, ImfClientMessageValidationException, ImfClientSsException {
		ImfSssClient ss = ImfSssClient.getImfSsClient(ImfServiceType.SSS2, listener);
		// Both calls run on this thread, so the second starts after the first returns. This tests
		// a repeat run, not the in-progress rejection.
		ss.request();
		ss.request();
		// Two requests of three messages each give 6.
		Assert.assertEquals(6, handled.size());
		// i takes 0 then 3, the start of each request's group. Each group must be CA1501, CA1502,
		// then the End with a count of 2.
		for (int i = 0; i < 6; i += 3) {
			Assert.assertTrue(handled.get(i).contains("CA1501"));
			Assert.assertTrue(handled.get(i + 1).contains("CA1502"));
			Assert.assertTrue(handled.get(i + 2).contains("<SyncMessageCount>2</SyncMessageCount>"));
		}
	}
	
}
