package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.commons.ImfServiceType;
import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.exception.ImfClientSsException;
import com.caltelix.aviation.esb.client.message.ImfMessageListener;

import org.junit.Before;

public class ImfSssClientTest {

	static ImfMessageListener listener = new ImfMessageListener() {
		@Override
		public void handleMessage(String msg) {
			System.out.println(msg);
		}
	};
	
	/**
	 * Run as a plain program through main.
	 */
	@Before
	public static void main(String[] args) throws ImfClientConnectionException, ImfClientInvalidServiceTypeException, ImfClientMessageValidationException, ImfClientSsException {
		ImfSssClient ss = ImfSssClient.getImfSsClient(ImfServiceType.SSS2, listener);
		// Both calls run on this thread, so the second starts after the first returns. This tests
		// a repeat run, not the in-progress rejection.
		ss.request();
		ss.request();
	}
	
}
