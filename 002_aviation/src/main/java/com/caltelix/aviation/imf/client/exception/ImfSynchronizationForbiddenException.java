/*
 * A checked exception named for forbidden synchronization, with constructors that forward an
 * optional message and cause unchanged to Exception.
 */
package com.caltelix.aviation.imf.client.exception;

public class ImfSynchronizationForbiddenException extends Exception {
	private static final long serialVersionUID = -6985181145875763268L;

	public ImfSynchronizationForbiddenException() {
		super();
	}

	public ImfSynchronizationForbiddenException(String message) {
		super(message);
	}

	public ImfSynchronizationForbiddenException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfSynchronizationForbiddenException(Throwable cause) {
		super(cause);
	}

}
