/*
 * Checked exception whose constructors only forward to Exception.
 */
package com.caltelix.aviation.esb.client.exception;

/**
 * <p>Title: ImfClientUsFailedException</p>
 * <p>Description: exception for client when syncUs failed</p>
 */
public class ImfClientUsFailedException extends Exception {

	/**
	 * serial
	 */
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

	/**
	 * Exception(Throwable) sets the message to cause.toString(), so a wrapped IOException("x")
	 * reads "java.io.IOException: x"; a null cause leaves the message null.
	 */
	public ImfClientUsFailedException(Throwable cause) {
		super(cause);
	}

}
