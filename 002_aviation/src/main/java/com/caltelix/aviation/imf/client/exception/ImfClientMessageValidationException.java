/*
 * A checked exception named for failed message validation, with constructors that forward an
 * optional message and cause unchanged to Exception.
 */
package com.caltelix.aviation.imf.client.exception;

public class ImfClientMessageValidationException extends Exception {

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
