/*
 * A checked exception carrying an optional message and cause, with the four usual constructors
 * that pass both straight through to Exception.
 */
package com.caltelix.aviation.imf.client.exception;

public class ImfClientConnectionException extends Exception {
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
