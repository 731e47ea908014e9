/*
 * A checked exception named for an invalid service type, with constructors that forward an
 * optional message and cause unchanged to Exception.
 */
package com.caltelix.aviation.imf.client.exception;

public class ImfClientInvalidServiceTypeException extends Exception {
	private static final long serialVersionUID = 5644370499795311898L;

	public ImfClientInvalidServiceTypeException() {
		super();
	}

	public ImfClientInvalidServiceTypeException(String message) {
		super(message);
	}

	public ImfClientInvalidServiceTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfClientInvalidServiceTypeException(Throwable cause) {
		super(cause);
	}

}
