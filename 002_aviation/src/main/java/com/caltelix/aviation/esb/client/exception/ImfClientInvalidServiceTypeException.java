package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ImfClientInvalidServiceTypeException</p>
 * <p>Description: invalid service exception when use customer change service </p>
 */
public class ImfClientInvalidServiceTypeException extends Exception {

	/**
	 * serial
	 */
	private static final long serialVersionUID = 5644370499795311898L;

	public ImfClientInvalidServiceTypeException() {
		super();
	}

	public ImfClientInvalidServiceTypeException(String message) {
		super(message);
	}

	/**
	 * Checked exception that wraps the original failure as its cause, so callers must declare or
	 * catch it.
	 */
	public ImfClientInvalidServiceTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImfClientInvalidServiceTypeException(Throwable cause) {
		super(cause);
	}

}
