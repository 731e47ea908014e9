/*
 * Callback run for each connector once reconnect has restored every connection.
 */
package com.caltelix.aviation.esb.client.connector;

public interface ReconnectionListener {
	
	public void onReconnection();

}
