/*
 * Checked exception declared by the heartbeat exchange methods; the scheduled heartbeat task
 * catches and logs it, so one failed exchange does not cancel later runs.
 */
package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ImfClientConnectionException</p>
 * <p>Description: Connection exception customer</p>
 */
public class ImfClientConnectionException  extends Exception {
	/**
	 * serial
	 */
	private static final long serialVersionUID = 2271171184236932387L;

	public ImfClientConnectionException() {
		super();
	}

	public ImfClientConnectionException(String message) {
		super(message);
	}

	public ImfClientConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfClientConnectionException(Throwable cause) {
		super(cause);
	}
}
