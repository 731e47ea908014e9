/*
 * Keeps a process-wide static map of Connector objects by key and rebuilds them after a broken
 * connection. reconnect first disconnects and reconnects each registered connector, one after
 * another, and only then calls each connector's ReconnectionListener, so listeners run after all
 * connections are back.
 */
package com.caltelix.aviation.esb.client.connector;

import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsConnectionManager {
	
	static HashMap<String,Connector> manager = new HashMap<String,Connector>();
	private static final Logger logger = LoggerFactory.getLogger(JmsConnectionManager.class);
	
	/**
	 * Volatile so that a value written by one thread is seen by others; reconnect resets it to
	 * true, and callers change it through setListenerNotRegistered.
	 */
	private static volatile boolean listenerNotRegistered = true;
	
	static boolean listenerNotRegistered() {
		return listenerNotRegistered;
	}
	
	static void setListenerNotRegistered(boolean _listenerNotRegistered) {
		listenerNotRegistered = _listenerNotRegistered;
	}
	
	static void setConnected(boolean connected){
		for(Connector connector : manager.values()){
			connector.setConnected(connected);
		}
	}
	
	static Connector getConnection(String key) {
		return manager.get(key);
	}
	
	static void setConnection(String key, Connector connector) {
		manager.put(key, connector);
	}
	
	static void reconnect() {
		setListenerNotRegistered(true);
		
		// Works on a copy of the map's values; if copying throws, the reconnect is abandoned
		// before any connector is disconnected.
		ArrayList<Connector> connections = new ArrayList<Connector>();
		try {
			connections.addAll(manager.values());
		} catch (Exception e1) {
			logger.error("error occurs when doing the reconnect action.",e1);
			return;
		}
		for (Connector c : connections) {
			try {
				c.disconnect();
			} catch (ImfClientConnectionException e) {
				logger.error("disconnect error when connection broken.",e);
			}
			// Retries straight away with no pause and blocks the caller until connect returns
			// true; a false result and an exception both loop again.
			while (true) {
				logger.debug("try to reconnect " + c.getDestinationName() + " for connection down.");
				try {
					if (c.connect(c.getConnectorType())) {
						break;
					}
				} catch (Exception e) {
					logger.error("reconnect failed.",e);
				}
			}
			logger.debug("connection on " + c.getDestinationName() + " reconnect successfully.");
		}
		for (Connector c : connections) {
			logger.debug("start to do sth after reconnection finished.");
			if (c.getReconnectionListener()!=null) {
				c.getReconnectionListener().onReconnection();
			}
		}
	}
}
