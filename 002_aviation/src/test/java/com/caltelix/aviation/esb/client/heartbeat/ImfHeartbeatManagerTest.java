/*
 * Builds an ImfHeartbeatManager on FUS producer and consumer queues and a status queue of capacity
 * 10. Its executor is replaced so scheduleAtFixedRate only hands back the beat task. The test then
 * runs that task itself: once with the server up, then with the server down until the status turns
 * to timeout.
 */
package com.caltelix.aviation.esb.client.heartbeat;

import com.caltelix.aviation.esb.client.commons.EsbConfig;
import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.connector.ConnectorType;
import com.caltelix.aviation.esb.client.connector.QueueConnector;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The scheduled heartbeat; the test runs each beat itself instead of waiting for the schedule.
 */
public class ImfHeartbeatManagerTest {

	private static StandInServer server = null;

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

	/**
	 * Online while the IMF answers; when it stops, timeout after TIMEOUT_COUNTS missed replies.
	 */
	@Test
	public void testOnlineThenTimeout() throws Exception {
		ImfHeartbeatManager manager = new ImfHeartbeatManager(
				new QueueConnector(ConnectorType.QProducer.getServiceDestination(ImfServiceType.FUS),
						ConnectorType.QProducer),
				new QueueConnector(ConnectorType.QConsumer.getServiceDestination(ImfServiceType.FUS),
						ConnectorType.QConsumer),
				new ArrayBlockingQueue<HeartbeatStatus>(10), ImfServiceType.FUS);
		// A one-element array lets the anonymous executor store the task while the local stays
		// effectively final.
		final Runnable[] beat = new Runnable[1];
		// The overriding executor keeps the command and returns null instead of scheduling it, so
		// beat[0] is set only if heartbeat schedules through this executor; the setter therefore
		// comes before heartbeat.
		manager.setScheduledThreadPoolExecutor(new ScheduledThreadPoolExecutor(1) {
			@Override
			public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period,
					TimeUnit unit) {
				beat[0] = command;
				return null;
			}
		});
		ConnectionStatus status = new ConnectionStatus();
		manager.heartbeat(status);

		beat[0].run();
		Assert.assertEquals("online", status.getStatus());

		server.stop();
		server = null;
		// With a timeout count of 3, for example, the loop runs two beats after the stop that
		// leave the status online, and the third beat below turns it to timeout.
		for (int i = 1; i < EsbConfig.getTimeoutCounts(); i++) {
			beat[0].run();
			Assert.assertEquals("online", status.getStatus());
		}
		beat[0].run();
		Assert.assertEquals("timeout", status.getStatus());
	}
}
