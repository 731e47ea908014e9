package com.caltelix.aviation.imf.client.aodb;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the manager class for the adapter of AODB and IMF for Client. for each service type. 
 *
 */
public class ImfAodbAdapterManager {
	
	private static Map<ImfServiceType, ImfAodbAdapter> container = new HashMap<ImfServiceType, ImfAodbAdapter>();

	/**
	 * There is one adapter per service type for the lifetime of the JVM. For a type already
	 * created, the listener passed in is ignored.
	 */
	public static ImfAodbAdapter getImfAodbAdapter(ImfServiceType serviceType, ImfMessageListener messageListener) throws ImfClientConnectionException, ImfClientMessageValidationException, ImfClientInvalidServiceTypeException {
		ImfAodbAdapter adapter = null;
		
		// The lookup and the creation run under one lock, so only one adapter is built per type.
		synchronized (container) {
			adapter = container.get(serviceType);
			if (adapter == null) {
				adapter = new ImfAodbAdapterImpl(serviceType, messageListener);
				container.put(serviceType, adapter);
			}
		}
		
		return adapter;
	}
	
}
