/*
 * Shows SSS2 use: main fetches the cached SSS2 client with a printing listener and calls request
 * twice, each call sending a new SSS2 request and printing every message that passes validation
 * until an empty one ends the resync.
 */
package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.exception.ImfClientSsException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;

import org.junit.Before;

/**
 * SSSClient test, and how to using it
 */
public class ImfSssClientTest {

	static ImfMessageListener listener = new ImfMessageListener(){

		@Override
		public void handleMessage(String msg) {
			System.out.println(msg);
		}
	};
	
	@Before
	public static void main(String[] args) throws ImfClientConnectionException, 
		ImfClientInvalidServiceTypeException,
		ImfClientMessageValidationException,
		ImfClientSsException {
		ImfSssClient ss = ImfSssClient.getImfSsClient(ImfServiceType.SSS2, listener);
		ss.request();
		// The second call reuses the same client and listener, so its messages print after the
		// first resync's.
		ss.request();
	}
}
