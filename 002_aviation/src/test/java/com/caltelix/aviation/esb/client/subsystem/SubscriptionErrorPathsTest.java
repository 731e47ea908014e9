/*
 * Drives ImfSsManualClient, ImfSsAutoClient and ImfSssClient into their refusals against one
 * StandInServer. The letter prefixes fix the run order under NAME_ASCENDING: a_ subscribes FSS1's
 * manual client before b_ fetches it again. f_ stops the server, leaving g_ and stopServer to run
 * without it.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.exception.ImfSynchronizationForbiddenException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer;

/**
 * The refusals of the subscription clients (xSS auto and manual, SSS2). The last test stops the
 * stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionErrorPathsTest {

	private static StandInServer server = null;

	/**
	 * One listener that ignores every message is shared by all clients built here.
	 */
	private static ImfMessageListener listener = new ImfMessageListener() {
		@Override
		public void handleMessage(String message) {
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test(expected = ImfSynchronizationForbiddenException.class)
	public void a_manualSyncWhileOnline() throws Exception {
		ImfSsManualClient client = ImfSsManualClient.getImfSsManualClient(ImfServiceType.FSS1, listener);
		// The subscription must succeed first so the client is online when sync is called.
		Assert.assertTrue(client.subscribe());
		client.sync();
	}

	@Test(expected = ImfClientSsException.class)
	public void b_syncFromTheFuture() throws Exception {
		// A sync start one minute (60000 ms) after now is expected to be refused.
		ImfSsManualClient.getImfSsManualClient(ImfServiceType.FSS1, listener)
				.sync(new Date(System.currentTimeMillis() + 60000));
	}

	@Test(expected = ImfClientSsException.class)
	public void c_syncPeriodEndingBeforeItStarts() throws Exception {
		// The period starts now and ends 86400000 ms (one day) earlier, so it ends before it
		// starts.
		ImfSsAutoClient.getImfSsAutoClient(ImfServiceType.RSS, listener).sync(new Date(),
				new Date(System.currentTimeMillis() - 86400000));
	}

	/** A call rejected while a sync runs leaves the running sync's flag set. */
	@Test
	public void c_syncWhileSyncing() throws Exception {
		ImfSsAutoClient client = ImfSsAutoClient.getImfSsAutoClient(ImfServiceType.GSS, listener);
		assertRejectedWhileSyncing(() -> client.sync(null));
	}

	/** While one sync runs on another thread, two more calls are both rejected. */
	static void assertRejectedWhileSyncing(Callable<Boolean> sync) throws Exception {
		// The first sync runs on its own thread, and its exceptions are only printed, so a failure
		// there does not fail the test by itself.
		Thread running = new Thread(() -> {
			try {
				sync.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		running.start();
		// The 300 ms pause gives the first sync time to start; if it finishes sooner, the later
		// calls are not rejected and Assert.fail is reached.
		Thread.sleep(300);
		// The second rejection shows that the first rejection did not clear the flag of the sync
		// still running.
		for (int i = 0; i < 2; i++) {
			try {
				sync.call();
				Assert.fail("a second sync ran");
			} catch (ImfClientSsException e) {
				Assert.assertTrue(e.getMessage().contains("Synchronizing is processing"));
			}
		}
		// Joining waits for the running sync to end so that it does not overlap the next test.
		running.join();
	}

	@Test(expected = ImfClientInvalidServiceTypeException.class)
	public void d_autoClientOfNoSsService() throws Exception {
		ImfSsAutoClient.getImfSsAutoClient(ImfServiceType.FUS, listener);
	}

	@Test(expected = ImfClientInvalidServiceTypeException.class)
	public void d_manualClientOfNoSsService() throws Exception {
		ImfSsManualClient.getImfSsManualClient(ImfServiceType.FUS, listener);
	}

	@Test(expected = ImfClientInvalidServiceTypeException.class)
	public void e_sssClientOfOtherService() throws Exception {
		// FSS2 is passed to ImfSssClient, which is expected to refuse any service other than its
		// own.
		ImfSssClient.getImfSsClient(ImfServiceType.FSS2, listener);
	}

	/** With the IMF gone, the heartbeat times out and subscribe gives up. */
	@Test
	public void f_subscribeWithoutImf() throws Exception {
		ImfSsAutoClient client = ImfSsAutoClient.getImfSsAutoClient(ImfServiceType.RSS, listener);
		// The server is stopped after the client is built, so subscribe runs while the IMF is gone
		// rather than construction failing.
		server.stop();
		server = null;
		Assert.assertFalse(client.subscribe());
		Assert.assertEquals("timeout", client.connectionStatus());
	}

	/** Building a client that can't connect fails, instead of caching one without connections. */
	@Test(timeout = 10000, expected = ImfClientConnectionException.class)
	public void g_manualClientWithoutBus() throws Exception {
		// The interrupt is set first, so a wait to retry the connection ends at once and the
		// failure comes within the 10 s timeout.
		Thread.currentThread().interrupt();
		try {
			ImfSsManualClient.getImfSsManualClient(ImfServiceType.BSS, listener);
		} finally {
			// Thread.interrupted clears the flag whether or not the call kept it, so later code on
			// this thread does not start interrupted.
			Thread.interrupted();
		}
	}
}
