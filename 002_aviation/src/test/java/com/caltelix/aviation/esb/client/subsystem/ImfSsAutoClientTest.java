/*
 * Runs JUnit 4 tests of subscribe, unSubscribe and sync against a server started once for the
 * class and stopped after the last test. Before each test, a client for FSS1 is fetched from
 * ImfSsAutoClient_org.getImfSsAutoClient with a listener that prints every message it receives.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class ImfSsAutoClientTest {

	ImfMessageListener listener = null;
	ImfSsAutoClient_org iac = null;
	/**
	 * The field is static so the class-level hooks can start and stop one server shared by every
	 * test.
	 */
	static StandInServer server = null;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		listener = new ImfMessageListener() {
			@Override
			public void handleMessage(String msg) {
				System.out.println(msg);
			}
		};
		iac = ImfSsAutoClient_org.getImfSsAutoClient(ImfServiceType.FSS1,
				listener);
	}

	@After
	public void tearDown() throws Exception {

	}

	@Test
	public void testSubscribe() throws ImfClientConnectionException,
			ImfClientSsException {
		Assert.assertTrue(iac.subscribe());
	}

	@Test
	public void testUnSubscribe() throws ImfClientConnectionException,
			ImfClientSsException {
		iac.subscribe();
		Assert.assertTrue(iac.unSubscribe());
	}

	/** A period without data: the End comes right after the Accept. */
	@Test
	public void testSyncWithNothingToSynchronize() throws Exception {
		// The end value is 86,400,000 ms, one day, after the start, so the period bounds are in
		// order.
		Assert.assertTrue(iac.sync(new Date(946684800000L), new Date(946771200000L)));
	}

	/** A call rejected while a sync runs leaves the running sync's flag set. */
	@Test
	public void testSecondSyncRejectedWhileSyncing() throws Exception {
		SubscriptionErrorPathsTest.assertRejectedWhileSyncing(() -> iac.sync(null));
	}
}
