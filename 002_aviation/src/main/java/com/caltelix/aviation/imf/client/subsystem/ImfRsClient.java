package com.caltelix.aviation.imf.client.subsystem;

import com.caltelix.aviation.imf.client.commons.ImfServiceType;
import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientInvalidServiceTypeException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.imf.client.message.ImfMessageListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents to all Rs service(xRS series).
 */
public class ImfRsClient {
	private ImfClientImpl rs = null;	
	private final static Logger logger = LoggerFactory.getLogger(ImfRsClient.class);
	
	/**
	 * One client per RS service type; nothing in this class removes entries.
	 */
	private static Map<ImfServiceType,ImfRsClient> container = new HashMap<ImfServiceType,ImfRsClient>();
	
	/**
	 * Returns the cached client for the type if present; the listener passed on later calls for
	 * that type is then ignored.
	 */
	public static ImfRsClient getImfRsClient(ImfServiceType serviceType,ImfMessageListener messageListener) 
			throws ImfClientConnectionException, ImfClientInvalidServiceTypeException{
		
		ImfRsClient client = null;
		
		// Checked only under the lock so that two threads create only one client per type.
		synchronized(container){
			if(container.containsKey(serviceType)){
				return container.get(serviceType);
			}
			// If the constructor throws, the exception leaves before put, so nothing is cached for
			// that type.
			client = new ImfRsClient(serviceType,messageListener);
			container.put(serviceType, client);			
		}
		
		return client;
		
	}
	
	
	/**
	 * Get a new instance of ImfClientImpl by the given service type 
	 * and instance of MessageListener.
	 * 
	 * @param serviceType @see com.caltelix.aviation.imf.client.commons.ImfServiceType
	 * @param listener the listener {@code ImfMessageListener}, the callback method which implemented by subsystem.
	 * @throws ImfClientConnectionException when the connection to broker is not established.
	 * @throws ImfClientInvalidServiceTypeException when the input service type is wrong.
	 */
	private ImfRsClient(ImfServiceType serviceType,ImfMessageListener listener) 
			throws ImfClientConnectionException, ImfClientInvalidServiceTypeException{

	    // Rejects non-RS types before any ImfClientImpl is created.
	    if(!ImfServiceType.validRs(serviceType)){        	
	    	logger.error("failed to get ImfRsClient instance, for the servicetype is wrong, "+serviceType);
	        throw new ImfClientInvalidServiceTypeException("Wrong service type, the input service type must be xrs series.");
	    }
		
	    rs = new ImfClientImpl(serviceType,listener);        
	}
	
	/**
	 * Sends all messages through sendBatch; validation and connection errors reach the caller.
	 */
	public void response(List<String> messages) throws ImfClientConnectionException, ImfClientMessageValidationException{
		rs.sendBatch(messages);
	}

}
