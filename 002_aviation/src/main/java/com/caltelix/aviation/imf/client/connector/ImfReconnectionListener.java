package com.caltelix.aviation.imf.client.connector;

public interface ImfReconnectionListener {
	
	/**
	 * Called once per connection, only after every managed connection has been re-established.
	 */
	public void onReconnection();

}
