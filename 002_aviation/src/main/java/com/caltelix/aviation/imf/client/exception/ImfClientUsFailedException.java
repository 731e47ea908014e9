/*
 * A checked exception with the four standard constructors, each passing its optional message and
 * cause straight through to Exception.
 */
package com.caltelix.aviation.imf.client.exception;

public class ImfClientUsFailedException extends Exception {
	private static final long serialVersionUID = -8697839390733064473L;

	public ImfClientUsFailedException() {
		super();
	}

	public ImfClientUsFailedException(String message) {
		super(message);
	}

	public ImfClientUsFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfClientUsFailedException(Throwable cause) {
		super(cause);
	}

}
