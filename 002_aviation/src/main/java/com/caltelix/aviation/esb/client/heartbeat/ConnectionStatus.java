package com.caltelix.aviation.esb.client.heartbeat;

/**
 * The connection status of one client, the name of a HeartbeatStatus; offline until a reply says
 * otherwise.
 */
public class ConnectionStatus {

	private volatile String status = HeartbeatStatus.offline.name();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
