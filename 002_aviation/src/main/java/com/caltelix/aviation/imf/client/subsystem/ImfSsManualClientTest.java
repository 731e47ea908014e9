/*
 * Drives an ImfSsManualClient for the FSS1 service through subscribe, sync and unSubscribe, with a
 * listener that prints each message it is handed to standard output. Every test starts from a
 * client fetched in setUp.
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientSsException;
import com.caltelix.aviation.imf.client.exception.ImfSynchronizationForbiddenException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * ImfSsManualClient test.
 */
public class ImfSsManualClientTest {
	
	private ImfSsManualClient client = null;

	@Before
	public void setUp() throws Exception {
		ImfMessageListener listener = new ImfMessageListener(){

			@Override
			public void handleMessage(String msg) {
				System.out.println(msg);
			}
		};
		client = ImfSsManualClient.getImfSsManualClient(ImfServiceType.FSS1, listener);
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testConnectionStatusOnline() {
		try {
			client.subscribe();
		} catch (ImfClientConnectionException e) {
			e.printStackTrace();
		}
		
		try {
			// Gives the subscription five seconds to come up before the status is read; a
			// subscribe failure is only printed, so the assertion below decides the outcome.
			Thread.sleep(5*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Assert.assertEquals("online", client.connectionStatus());
	}
	
	@Test
	public void testSubscribe() {
		try {
			Assert.assertTrue(client.subscribe());
		} catch (ImfClientConnectionException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testSync() throws ImfSynchronizationForbiddenException, ImfClientSsException {
		// Both exceptions are declared, so a forbidden or failed sync fails the test.
		client.sync();
	}
	
	@Test
	public void testUnSubscribe() {
		try {
			Assert.assertTrue(client.unSubscribe());
		} catch (ImfClientConnectionException e) {
			e.printStackTrace();
		}
	}
}
