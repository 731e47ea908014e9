/*
 * Checked exception, so callers must declare or catch it; each constructor passes its message or
 * cause unchanged to Exception, where getMessage and getCause return them.
 */
package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ImfClientSsException</p>
 * <p>Description: customer exception class for client</p>
 */
public class ImfClientSsException extends Exception {

	/**
	 * serial
	 */
	private static final long serialVersionUID = 362440740580363403L;

	public ImfClientSsException() {
		super();
	}

	public ImfClientSsException(String message) {
		super(message);
	}

	public ImfClientSsException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfClientSsException(Throwable cause) {
		super(cause);
	}

}
