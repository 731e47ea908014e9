package com.caltelix.aviation.imf.client.aodb;

import com.caltelix.aviation.imf.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.imf.client.exception.ImfClientMessageValidationException;

import java.util.List;

/**
 * 
 * The entry to IMF system.
 * This is the adapter class to populate and consume message to/from IMF system.
 * @see ImfAodbAdapterManager
 * 
 *
 */
public interface ImfAodbAdapter {
	
	/**
	 * To send a message to IMF system.
	 * @see sendBatch(List<String> message)
	 * @param message
	 * @throws ImfClientMessageValidationException
	 * @throws ImfClientConnectionException
	 */	
	public void send(String message) throws ImfClientMessageValidationException, ImfClientConnectionException;
	
	/**
	 * To send a message with key, value specified
	 * @see sendBatch(List<String> message)
	 * @param message
	 * @param key
	 * @param value
	 * @throws ImfClientMessageValidationException
	 * @throws ImfClientConnectionException
	 */	
	public void send(String message, String key, String value) throws ImfClientMessageValidationException, ImfClientConnectionException;
	
	/**
	 * To send a list of messages to IMF system.
	 * @see send(String message)
	 * @param messages
	 * @throws ImfClientMessageValidationException
	 * @throws ImfClientConnectionException
	 */	
	public void sendBatch(List<String> messages) throws ImfClientMessageValidationException, ImfClientConnectionException;
	
}
