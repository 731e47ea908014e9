/*
 * Checked exception with the four standard Exception constructors and no added state.
 */
package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ImfSynchronizationForbiddenException</p>
 * <p>Description: customer exception for forbidden</p>
 */
public class ImfSynchronizationForbiddenException extends Exception {

	/**
	 * serial
	 */
	private static final long serialVersionUID = -6985181145875763268L;

	public ImfSynchronizationForbiddenException() {
		super();
	}

	public ImfSynchronizationForbiddenException(String message) {
		super(message);
	}

	/**
	 * The message is kept as given, not built from the cause, so a null message stays null even
	 * with a cause.
	 */
	public ImfSynchronizationForbiddenException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfSynchronizationForbiddenException(Throwable cause) {
		super(cause);
	}

}
