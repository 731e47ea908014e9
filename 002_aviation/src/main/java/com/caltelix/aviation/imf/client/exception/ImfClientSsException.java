/*
 * A checked exception with the four standard constructors, each passing its message and cause
 * straight through to Exception.
 */
package com.caltelix.aviation.imf.client.exception;

public class ImfClientSsException extends Exception {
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
