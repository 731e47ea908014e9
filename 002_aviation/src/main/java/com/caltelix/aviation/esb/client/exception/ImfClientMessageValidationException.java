/*
 * Checked exception for a message that fails a format check, such as a heartbeat message whose
 * MessageSequenceID element is missing or empty; each constructor only forwards its message and
 * cause.
 */
package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ImfClientMessageValidationException</p>
 * <p>Description: message validation exception</p>
 */
public class ImfClientMessageValidationException extends Exception {

	/**
	 * serial
	 */
	private static final long serialVersionUID = 3047200983766527107L;

	public ImfClientMessageValidationException() {
		super();
	}

	public ImfClientMessageValidationException(String message) {
		super(message);
	}

	public ImfClientMessageValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfClientMessageValidationException(Throwable cause) {
		super(cause);
	}

}
