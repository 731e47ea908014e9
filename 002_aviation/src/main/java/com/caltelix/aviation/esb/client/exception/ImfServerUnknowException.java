/*
 * Checked exception carrying an optional message and cause, set only at construction.
 */
package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ImfServerUnknowException</p>
 * <p>Description: exception when server error</p>
 */
public class ImfServerUnknowException extends Exception {

	/**
	 * serial
	 */
	private static final long serialVersionUID = -3091275122005942392L;

	/**
	 * Leaves both message and cause null, so getMessage returns null and toString prints only the
	 * class name.
	 */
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
