/*
 * Declares the package-private contract for a channel carrying IMF messages as strings: single,
 * typed or batched sends, receives that block, time out, filter by selector or use a listener,
 * plus heartbeat and connection-status checks.
 */
package com.caltelix.aviation.esb.client.subsystem;

import com.caltelix.aviation.esb.client.exception.ImfClientConnectionException;
import com.caltelix.aviation.esb.client.exception.ImfClientMessageValidationException;
import com.caltelix.aviation.esb.client.heartbeat.HeartbeatStatus;
import com.caltelix.aviation.esb.client.message.ImfMessageType;

import java.util.List;

interface ImfMessageChannel {
	public void send(String imfmsg) throws ImfClientConnectionException, ImfClientMessageValidationException;
	public void send(String imfmsg, ImfMessageType mt) throws ImfClientConnectionException, ImfClientMessageValidationException;
	public void sendBatch(List<String> imfmsgs) throws ImfClientConnectionException, ImfClientMessageValidationException;
	public String receive() throws ImfClientConnectionException;
	public String receive(long timeout) throws ImfClientConnectionException;
	public String receive(String selector) throws ImfClientConnectionException;
	public void receiveWithListener() throws ImfClientConnectionException;
	public void heartbeat();
	/**
	 * Unlike heartbeat, returns its outcome as a HeartbeatStatus and can throw a checked
	 * connection exception.
	 */
	public HeartbeatStatus tryHeartbeat() throws ImfClientConnectionException;
	public String connectionStatus();
}
