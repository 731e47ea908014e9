/*
 * A checked exception with the four standard constructors, each passing its optional message and
 * cause straight through to Exception.
 */
package com.caltelix.aviation.imf.client.exception;

public class ImfServerUnknowException extends Exception {
	private static final long serialVersionUID = -3091275122005942392L;

	public ImfServerUnknowException() {
		super();
	}

	public ImfServerUnknowException(String message) {
		super(message);
	}

	public ImfServerUnknowException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfServerUnknowException(Throwable cause) {
		super(cause);
	}

}
